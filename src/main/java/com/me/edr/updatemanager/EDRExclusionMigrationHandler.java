/*
 * Migrates a customer's exclusions into EDR config records and records the outcome in the
 * EXCLUSION_MIGRATION param. updateExclusions reads the customer's exclusion ids and
 * groupExclusions packs them into EdrExclusionGroup rows of up to 50, each backed by a new
 * EdrConfig row; generateTrash adds deleted EdrConfig rows for trashed exclusion collections. Both
 * only fill the shared exclusionDO, which migrateEDRExclusion stores in one add afterwards.
 */
package com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.configuration.EDRCollectionConstant;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRExclusionMigrationHandler {

    /**
     * Accumulates every row this handler creates; rows are never removed, so calling
     * migrateEDRExclusion twice on one instance would submit the first run's rows again.
     */
    DataObject exclusionDO = SyMUtil.getPersistence().constructDataObject();
    /**
     * Values written to the EXCLUSION_MIGRATION param: "1" after a successful add, "5" after any
     * failure.
     */
    static final  String EXCLUSION_MIGRATION = "EXCLUSION_MIGRATION";
    static final  String EXCLUSION_MIGRATION_YET_TO_START = "1";
    static final  String EXCLUSION_MIGRATION_PPM_FAILURE = "5";
    private static Logger logger = Logger.getLogger(MEEDRMigrationServicePlugin.class.getName());
    long customerID ;

    public Boolean executeEDRPatch() throws Exception {
        logger.log(Level.INFO, "Starting EDR Migration");
        return migrateEDRExclusion();
    }

    public EDRExclusionMigrationHandler(Long customerID) throws DataAccessException {
        this.customerID = customerID;
    }

    /**
     * Either returns TRUE or throws; it never returns FALSE. Any exception is logged, the param is
     * set to the failure value, and a new Exception with a fixed message is thrown, so the cause
     * appears only in the log.
     */
    public Boolean migrateEDRExclusion() throws Exception {
        try {
            updateExclusions();
            generateTrash();
            // Runs after both builders because they only fill exclusionDO; the param is set only
            // once this add returns.
            SyMUtil.getPersistence().add(exclusionDO);
            EDRParamHandler.getInstance().addOrUpdateEDRParams(EXCLUSION_MIGRATION,EXCLUSION_MIGRATION_YET_TO_START);
            return Boolean.TRUE;
        } catch (Exception exception) {
            logger.log(Level.INFO,"Exception in Migrating exclusion : {0}", exception);
            EDRParamHandler.getInstance().addOrUpdateEDRParams(EXCLUSION_MIGRATION,EXCLUSION_MIGRATION_PPM_FAILURE);
        }
        throw new Exception("Exception in migrateEDRExclusion");
    }

    public void updateExclusions() throws Exception {
        SelectQuery exclusionQuery = getExclusionQuery();
        DataObject allExclusionsDO = SyMUtil.getPersistence().get(exclusionQuery);
        groupExclusions(allExclusionsDO);
    }

    /**
     * Selects only EXCLUSION_ID, reaching the customer through ExclusionGroupToExclusion and
     * ExclusionGroup, so exclusions not linked to one of this customer's groups are not migrated.
     */
    public SelectQuery getExclusionQuery(){
        SelectQuery exclusionQuery = new SelectQueryImpl(Table.getTable("Exclusion"));
        exclusionQuery.addSelectColumn(new Column("Exclusion", "EXCLUSION_ID"));
        exclusionQuery.addJoin(new Join("Exclusion", "ExclusionGroupToExclusion", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, 2));
        exclusionQuery.addJoin(new Join("ExclusionGroupToExclusion", "ExclusionGroup", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, 2));
        Criteria customerIdCriteria = new Criteria(new Column("ExclusionGroup","CUSTOMER_ID"),this.customerID, 0);
        exclusionQuery.setCriteria(customerIdCriteria);
        return exclusionQuery;
    }

    /**
     * Assigns exclusions to groups of at most 50, each group with its own EdrConfig row from
     * createConfig. For 120 exclusions, groups are flushed at counts 50 and 100 and the remaining
     * 20 after the loop, giving three groups. With zero exclusions, or a count that is an exact
     * multiple of 50, the last config and group built are not added.
     */
    public  void groupExclusions(DataObject allExclusionsDO) throws Exception{
        Iterator<Row> iterator = allExclusionsDO.getRows("Exclusion");
        Row edrConfigData = EDRConfigHandler.getInstance().createConfig(EDRExclusionConstant.EXCLUSION_CONFIG_ID, customerID, EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID),null);
        Object edrCfgID = edrConfigData.get("EDR_CONFIG_ID");
        Row exclusionGroupRow = new Row("EdrExclusionGroup");
        // The group id is taken from the row before it is stored, and each mapping row carries
        // that value to link to its group.
        Object groupId = exclusionGroupRow.get("EXCLUSION_GROUP_ID");
        exclusionGroupRow.set("EDR_CONFIG_ID",edrCfgID);
        exclusionGroupRow.set("CUSTOMER_ID",customerID);
        int exclusionCount = 0;
        while (iterator.hasNext()) {
            exclusionCount++;
            Row exclusionRow = iterator.next();
            Object exclusionId = exclusionRow.get("EXCLUSION_ID");
            // Mapping rows go into exclusionDO at once, before their group row, which is added
            // only when the batch closes.
            mapExclusionToGroupId(exclusionId,groupId,exclusionDO);//Bulk update
            // On every 50th exclusion the current config and group are added and a fresh pair
            // starts, so the next exclusion links to the new group id.
            if( exclusionCount % 50 == 0){
                exclusionDO.addRow(edrConfigData);
                exclusionDO.addRow(exclusionGroupRow);

                //New row after 50 exclusions
                edrConfigData =  EDRConfigHandler.getInstance().createConfig(EDRExclusionConstant.EXCLUSION_CONFIG_ID, customerID, EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID),null);
                edrCfgID = edrConfigData.get("EDR_CONFIG_ID");
                exclusionGroupRow = new Row("EdrExclusionGroup");
                exclusionGroupRow.set("EDR_CONFIG_ID",edrCfgID);
                exclusionGroupRow.set("CUSTOMER_ID",customerID);
                groupId = exclusionGroupRow.get("EXCLUSION_GROUP_ID");
            }
        }
        // Adds the partly filled final batch; a remainder of zero means the last group was already
        // flushed in the loop or none was filled.
        if(exclusionCount % 50 > 0) {
            exclusionDO.addRow(edrConfigData);
            exclusionDO.addRow(exclusionGroupRow);
        }
    }

    /**
     * Finds the customer's exclusion collections that are in the trash state and marked deleted,
     * and converts them only when at least one is found.
     */
    public void generateTrash() throws DataAccessException, SQLException {
        SelectQuery query = generateTrashSelectQuery();
        Criteria collStateCri = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), EDRCollectionConstant.TRASH_COLL_STATE, 0);
        Criteria isDeleteCri = new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.TRUE, 0);
        Criteria customerIDCri = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, 0);
        Criteria cfgIDCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), EDRExclusionConstant.EXCLUSION_CONFIG_ID, 0);
        query.setCriteria(collStateCri.and(isDeleteCri).and(customerIDCri).and(cfgIDCri));
        DataObject trashDO = SyMUtil.getPersistence().get(query);
        if(trashDO.getRows("Collection").hasNext()){
            createTrashConfig(trashDO,exclusionDO);
        }
    }

    /**
     * For each trashed collection, looks up its customer row and metadata row inside trashDO by
     * COLLECTION_ID and builds a deleted EdrConfig keeping the collection's modified time and file
     * path. These rows are built directly rather than through createConfig and get no exclusion
     * group.
     */
    public void createTrashConfig(DataObject trashDO, DataObject exclusionDO) throws DataAccessException, SQLException {
        Iterator<Row> collectionItr = trashDO.getRows("Collection");
        while (collectionItr.hasNext()) {
            Row collectionRow = collectionItr.next();
            Criteria collToCustCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionRow.getLong("COLLECTION_ID"),0);
            Criteria collMetaCriteria = new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionRow.getLong("COLLECTION_ID"),0);
            Row collToCustRow = trashDO.getRow("CollnToCustomerRel",collToCustCriteria);
            Row collMetaRow = trashDO.getRow("CollectionMetaData",collMetaCriteria);

            Row edrConfigData = new Row("EdrConfig");
            edrConfigData.set("MODIFIED_TIME",collectionRow.getLong("MODIFIED_TIME"));
            edrConfigData.set("CUSTOMER_ID",collToCustRow.getLong("CUSTOMER_ID"));
            edrConfigData.set("CONFIG_TYPE_ID",EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            edrConfigData.set("IS_DELETED",Boolean.TRUE);
            edrConfigData.set("FILEPATH",collMetaRow.getString("COLLECTION_FILE_PATH"));

            exclusionDO.addRow(edrConfigData);
        }
    }

    /**
     * Joins collection metadata, status, customer relation and config data so generateTrash can
     * filter by state, deletion flag, customer and config id, and createTrashConfig can read the
     * customer and file path from the same result.
     */
    public SelectQuery generateTrashSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
        query.addSelectColumn(new Column("Collection", "MODIFIED_TIME"));
        query.addSelectColumn(new Column("Collection", "IS_DELETED"));
        query.addSelectColumn(new Column("CollnToCustomerRel", "COLLECTION_ID"));
        query.addSelectColumn(new Column("CollnToCustomerRel", "CUSTOMER_ID"));
        query.addSelectColumn(new Column("CollectionMetaData", "COLLECTION_ID"));
        query.addSelectColumn(new Column("CollectionMetaData", "DOMAIN_NETBIOS_NAME"));
        query.addSelectColumn(new Column("CollectionMetaData", "COLLECTION_FILE_PATH"));
        query.addJoin(new Join("Collection", "CollectionMetaData", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
        return  query;
    }
    /**
     * Only adds the link row to finalDO; it reaches the database when that DataObject is stored.
     */
    public  void mapExclusionToGroupId(Object exclusionID , Object groupID , DataObject finalDO) throws DataAccessException {
        Row exclusionGroupToExclusionRow = new Row("EdrExclusionGroupToExclusion");
        exclusionGroupToExclusionRow.set("EXCLUSION_ID",exclusionID);
        exclusionGroupToExclusionRow.set("EXCLUSION_GROUP_ID",groupID);
        finalDO.addRow(exclusionGroupToExclusionRow);
    }
}
