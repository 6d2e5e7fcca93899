/*
 * Migrates one customer's EDR addon state from the application-agent records into the
 * EDRAddonStatus table, then clears that customer's EDRAddonInfo rows. migrateAddonStatus drives
 * the flow: it reads the EDR agent status, inserts or updates the status row, writes the disable
 * remark onto that row when the addon is not enabled, and deletes the info rows last. For example,
 * status 0 with a stored remark ends as ADDON_STATUS 0 with INFO_VALUE set to the remark, while
 * status 2 ends with INFO_VALUE null.
 */
package com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.service.MEAgentHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRParamHandler;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRAddonStatusMigrationHandler {
    private static Logger logger = Logger.getLogger(MEEDRMigrationServicePlugin.class.getName());
    long customerID ;

    /**
     * The Long argument is unboxed into the long field, so a null customer id throws
     * NullPointerException here.
     */
    public EDRAddonStatusMigrationHandler(Long customerID) {
        this.customerID = customerID;
    }

    public void migrateAddonStatus() throws DataAccessException {
        Integer addonStatus = getMEEDRAddonStatus(customerID);
        // With no EDR agent there is no status to migrate; the addon info is still cleared.
        if (addonStatus != null) {
            addOrUpdateEDRAddonStatus(customerID, addonStatus);
        }
        // Runs after addOrUpdateEDRAddonStatus because updateEDRDisableReason only changes an
        // existing row. A null param, or a positive (enabled) status, leaves INFO_VALUE as the
        // status step left it.
        String reason = EDRParamHandler.getInstance().getEDRParam("edr_disable_remarks");
        if (reason != null && (addonStatus == null || addonStatus <= 0)) {
            updateEDRDisableReason(reason, customerID);
        }
        // EDR ADDON INFO CLEAR. NO HARMS IN REDOING IT EVEN IF THE MIGRATION FAILS.
        clearAddonInfo(customerID);
    }

    /**
     * Returns the STATUS of the EDR agent rows for the tenant, or null when none match; if several
     * match, the loop keeps the last one's value. STATUS must hold an Integer or the cast fails.
     */
    public Integer getMEEDRAddonStatus(Long customerId){
        Integer status = null;
        Criteria targetIdCriteria = new Criteria(Column.getColumn("MeTenantDetails", "TENANT_REF_ID"), customerId, 0);
        Criteria addonNameCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), "EDR", 0);
        JSONArray meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgents(addonNameCriteria, targetIdCriteria);
        for (int i = 0; i < meAgentArray.length(); i++) {
            JSONObject addonObj = meAgentArray.getJSONObject(i);
            status = (Integer) addonObj.get("STATUS");
        }
        return status;
    }

    /**
     * Selects every column of the customer's EDRAddonStatus rows; used for the read step of
     * addOrUpdateEDRAddonStatus.
     */
    public SelectQuery getEDRAddonStatusSQ(long customerID){
        SelectQuery query = new SelectQueryImpl(new Table("EDRAddonStatus"));
        query.addSelectColumn(new Column("EDRAddonStatus", "*"));
        query.setCriteria(new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, 0));
        return query;
    }

    /**
     * Upserts the customer's status row through one read and one update call. A positive status
     * clears INFO_VALUE; a zero or negative status leaves an existing remark in place.
     */
    public void addOrUpdateEDRAddonStatus(long customerID, int status) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().get(getEDRAddonStatusSQ(customerID));
        if (dataObject.isEmpty()) {
            Row addonStatusRow = new Row("EDRAddonStatus");
            addonStatusRow.set("CUSTOMER_ID", customerID);
            addonStatusRow.set("ADDON_STATUS",status);
            if(status > 0){
                addonStatusRow.set("INFO_VALUE" , null);
            }
            dataObject.addRow(addonStatusRow);
        } else {
            Row addonStatusRow = dataObject.getRow("EDRAddonStatus");
            addonStatusRow.set("ADDON_STATUS",status);
            if(status > 0){
                addonStatusRow.set("INFO_VALUE" , null);
            }
            dataObject.updateRow(addonStatusRow);
        }
        // The single update call stores either the new row or the changed one, as tracked by the
        // DataObject.
        SyMUtil.getPersistence().update(dataObject);
    }

    /**
     * Sets INFO_VALUE only on an existing row; when the customer has no status row nothing is
     * written.
     */
    public void updateEDRDisableReason(String reason, Long customerID) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, 0);
        DataObject dataObject = SyMUtil.getPersistence().get("EDRAddonStatus", criteria);
        if(!dataObject.isEmpty()){
            Row addonInfoRow = dataObject.getRow("EDRAddonStatus");
            addonInfoRow.set("INFO_VALUE",reason);
            dataObject.updateRow(addonInfoRow);
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Deletes all of the customer's EDRAddonInfo rows in one query, without reading them first.
     */
    public void clearAddonInfo(long customerID) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("EDRAddonInfo");
        deleteQuery.setCriteria(new Criteria(new Column("EDRAddonInfo","CUSTOMER_ID"),customerID, 0));
        SyMUtil.getPersistence().delete(deleteQuery);
    }
}
