/*
 * Builds EDRSEComputerData rows for one customer from its Resource rows. The constructor fixes the
 * customer. migrateData then reads every Resource row with that CUSTOMER_ID, maps four columns of
 * each onto a new row, collects the new rows in one writable DataObject and stores them with a
 * single add, or skips the write when there is nothing to copy.
 */
package edr.core.com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies one customer's computers from Resource into EDRSEComputerData.
 */
public class EDRSEComputerDataMigrationHandler {
    private static Logger logger = Logger.getLogger(EDRSEComputerDataMigrationHandler.class.getName());
    /**
     * A primitive long, so passing a null Long to the constructor throws NullPointerException when
     * it is unboxed.
     */
    long customerID;

    public EDRSEComputerDataMigrationHandler(Long customerID) {
        this.customerID = customerID;
    }

    /**
     * Reads the customer's Resource rows in one query and writes them all in one add call.
     */
    public void migrateData() throws DataAccessException {
        logger.log(Level.INFO, "Migrating the RESOURCE to EDRSECOMPUTERDATA");
        // Starts empty and collects only the new rows, so add receives nothing but
        // EDRSEComputerData rows.
        DataObject object = new WritableDataObject();
        DataObject resourceDO = SyMUtil.getPersistence().get("Resource", new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, 0));
        Iterator<Row> resourceItr = resourceDO.getRows("Resource");
        while (resourceItr.hasNext()) {
            Row resourceRow = resourceItr.next();
            Row computerDataRow = new Row("EDRSEComputerData");
            // Only RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME and CUSTOMER_ID are copied. CUSTOMER_ID
            // always equals customerID here because of the query criteria.
            computerDataRow.set("RESOURCE_ID", resourceRow.getLong("RESOURCE_ID"));
            computerDataRow.set("NAME", resourceRow.getString("NAME"));
            computerDataRow.set("DOMAIN_NETBIOS_NAME", resourceRow.getString("DOMAIN_NETBIOS_NAME"));
            computerDataRow.set("CUSTOMER_ID", resourceRow.getLong("CUSTOMER_ID"));
            object.addRow(computerDataRow);
        }
        // A customer with no Resource rows gets no add call at all. The
        // defaultCustomersResourcesAreMigrated test shows that a second customer's resource is
        // left uncopied.
        if (!object.isEmpty()) {
            SyMUtil.getPersistence().add(object);
        }
    }
}
