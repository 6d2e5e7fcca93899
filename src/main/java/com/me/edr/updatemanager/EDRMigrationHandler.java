/*
 * Copies EDR incident data from the legacy tables into the MEEDR/EDR tables during an upgrade.
 * Incident rows are read in sorted pages of INCIDENT_THRESHOLD rows, and each page is inserted as
 * MEEDRIncident rows. While doing so it fills a map from each old INCIDENT_ID to the new row's
 * INCIDENT_ID value. That map must then be passed to the action and alert-mapping steps, which
 * copy only rows whose INCIDENT_ID is a key in it, so migrateIncidentTable has to run first.
 * Metadata rows are copied separately in a single read without paging, and the source incident
 * table name comes from EDRMigrationUtil.
 */
package com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRMigrationHandler {
	private static Logger logger=Logger.getLogger(EDRMigrationHandler.class.getName());
	/**
	 * Page size for every paged read in this class; with 250 source rows the loops fetch pages of
	 * 100, 100 and 50 rows, then stop on a fourth, empty page.
	 */
	public static final int INCIDENT_THRESHOLD=100;
	/**
	 * The constructor unboxes its Long argument into this primitive field, so passing null throws
	 * a NullPointerException.
	 */
	long customerID;
	
	public EDRMigrationHandler(Long customerID) throws DataAccessException{
		this.customerID=customerID;
	}
	
	/**
	 * Pages through the source incident table and returns the old-to-new incident ID map that
	 * migrateIncidentActionMapping and migrateAlertMapping need; an empty source table returns an
	 * empty map and inserts nothing.
	 */
	public HashMap<Object,Object> migrateIncidentTable() throws DataAccessException{
	    logger.log(Level.INFO,"Initiating INCIDENT Table Migration");
	    HashMap<Object,Object> incidentMap=new HashMap<Object,Object>();
	    // The first query asks for a range starting at 1, and each later one starts limit rows
	    // further on (1, 101, 201, ...).
	    int offset = 1;
    	int limit = INCIDENT_THRESHOLD ;
    	while(true){
    		// The query is rebuilt on each pass so the range and sort column go onto a fresh
    		// object instead of stacking another sort column onto the previous one.
    		SelectQuery query = getIncidentTableSQ();
    		query.setRange(new Range(offset,limit));
    		// Sorting by INCIDENT_ID gives every query the same row order, so consecutive ranges
    		// neither skip nor repeat rows.
    		query.addSortColumn(new SortColumn(EDRMigrationUtil.getInstance().getIncidentTableName(),"INCIDENT_ID",true));
    		DataObject incidentDO=SyMUtil.getPersistence().get(query);
    		Iterator incidentItr = incidentDO.getRows(EDRMigrationUtil.getInstance().getIncidentTableName());
    		// An empty page means all rows have been read; a short last page is still migrated,
    		// and the following query ends the loop.
    		if(!incidentItr.hasNext()){
    			return incidentMap;
    		}
    		offset += limit;
    		migrateIncidentData(incidentDO,incidentMap);
    	}
	}
	
	/**
	 * Converts one page of source incident rows into MEEDRIncident rows, copying the listed
	 * columns one to one, and records each source INCIDENT_ID in the map before the batch is
	 * stored.
	 */
	private void migrateIncidentData(DataObject incidentDO, HashMap<Object,Object> incidentMap) throws DataAccessException{
		logger.log(Level.INFO,"Migrating the INCIDENT to EDRINCIDENT");
		DataObject object = new WritableDataObject();
		Iterator<Row> incidentItr = incidentDO.getRows(EDRMigrationUtil.getInstance().getIncidentTableName());
		while(incidentItr.hasNext()){
			Row incidentRow = incidentItr.next();
			Row edrIncidentRow = new Row("MEEDRIncident");
			// The key is the source ID as a Long and the value is whatever INCIDENT_ID the freshly
			// built MEEDRIncident row holds at this point, before it is persisted; the later steps
			// look keys up with getLong, so the key types match.
			incidentMap.put(incidentRow.getLong("INCIDENT_ID"),edrIncidentRow.get("INCIDENT_ID"));
			edrIncidentRow.set("NAME",incidentRow.getString("NAME"));
			edrIncidentRow.set("REMARKS",incidentRow.getString("REMARKS"));
			edrIncidentRow.set("INCIDENT_STATUS",incidentRow.getInt("INCIDENT_STATUS"));
			edrIncidentRow.set("TICKET_STATUS",incidentRow.getInt("TICKET_STATUS"));	
			edrIncidentRow.set("TYPE",incidentRow.getInt("TYPE"));
			edrIncidentRow.set("MULTIPLE_DETECTION_SOURCE",incidentRow.getString("MULTIPLE_DETECTION_SOURCE"));
			edrIncidentRow.set("STORY_VIEW_COUNT",incidentRow.getInt("STORY_VIEW_COUNT"));
			edrIncidentRow.set("CUSTOMER_ID",incidentRow.getLong("CUSTOMER_ID"));
			edrIncidentRow.set("FIRST_COMPONENT_ID",incidentRow.getLong("FIRST_COMPONENT_ID"));	
			edrIncidentRow.set("PROCESS_ID",incidentRow.getLong("PROCESS_ID"));
			edrIncidentRow.set("FIRST_OCCURRENCE_TIME",incidentRow.getLong("FIRST_OCCURRENCE_TIME"));
			edrIncidentRow.set("LAST_OCCURRENCE_TIME",incidentRow.getLong("LAST_OCCURRENCE_TIME"));
			edrIncidentRow.set("LAST_UPDATED_TIME",incidentRow.getLong("LAST_UPDATED_TIME"));
			edrIncidentRow.set("LAST_MODIFIED_BY",incidentRow.getLong("LAST_MODIFIED_BY"));	
			edrIncidentRow.set("ALERT_RAISED_TIME",incidentRow.getLong("ALERT_RAISED_TIME"));
		    object.addRow(edrIncidentRow);
		}
		// The whole page is added in one persistence call, and an empty batch is not sent at all.
		if(!object.isEmpty()){
			SyMUtil.getPersistence().add(object);
		}
    }
	
	/**
	 * Selects every column of the incident table named by EDRMigrationUtil with no filter; the
	 * caller adds paging and ordering.
	 */
	private SelectQuery getIncidentTableSQ(){
		SelectQuery incidentQuery = new SelectQueryImpl(Table.getTable(EDRMigrationUtil.getInstance().getIncidentTableName()));
		incidentQuery.addSelectColumn(new Column(EDRMigrationUtil.getInstance().getIncidentTableName(), "*"));
		return incidentQuery;
	}
	
	private SelectQuery getIncidentActionTableSQ(){
		SelectQuery incidentActionQuery = new SelectQueryImpl(Table.getTable("EDRIncidentAction"));
		incidentActionQuery.addSelectColumn(new Column("EDRIncidentAction", "*"));
		return incidentActionQuery;
	}
	
	private SelectQuery getIncidentAlertMappingTableSQ(){
		SelectQuery incidentAlertQuery = new SelectQueryImpl(Table.getTable("IncidentAlertMapping"));
		incidentAlertQuery.addSelectColumn(new Column("IncidentAlertMapping", "*"));
		return incidentAlertQuery;
	}
	
	private SelectQuery getMetaDataTableSQ(){
		SelectQuery metaDataTableSQ = new SelectQueryImpl(Table.getTable("MetaData"));
		metaDataTableSQ.addSelectColumn(new Column("MetaData", "*"));
		return metaDataTableSQ;
	}
    /**
     * Same paging loop as migrateIncidentTable, run over EDRIncidentAction sorted by INCIDENT_ID;
     * it only reads the map, so it must receive the one returned from migrateIncidentTable.
     */
    public void migrateIncidentActionMapping(HashMap<Object,Object> incidentMap) throws DataAccessException{
    	int offset = 1;
    	int limit = INCIDENT_THRESHOLD ;
    	while(true){
    		SelectQuery query = getIncidentActionTableSQ();
    		query.setRange(new Range(offset,limit));
    		query.addSortColumn(new SortColumn("EDRIncidentAction","INCIDENT_ID",true));
    		DataObject incidentActionDO=SyMUtil.getPersistence().get(query);
    		Iterator incidentActionItr = incidentActionDO.getRows("EDRIncidentAction");
    		if(!incidentActionItr.hasNext()){
    			return;
    		}
    		offset += limit;
    		migrateIncidentActionData(incidentActionDO, incidentMap);  		
    	}
    }
    
    private void migrateIncidentActionData(DataObject incidentActionDO, HashMap<Object,Object> incidentMap) throws DataAccessException{
    	logger.log(Level.INFO,"Migrating the INCIDENT to EDRINCIDENTACTIONDATA");
    	DataObject object = new WritableDataObject();
    	Iterator<Row> incidentActionItr = incidentActionDO.getRows("EDRIncidentAction");
    	while(incidentActionItr.hasNext()){
    		Row incidentActionRow = incidentActionItr.next();
    		// Action rows whose incident was not migrated are dropped, and several action rows for
    		// one INCIDENT_ID yield one mitigation row each.
    		if(incidentMap.containsKey(incidentActionRow.getLong("INCIDENT_ID"))){
    			Row incidentMitigationRow = new Row("EDRIncidentMitigation");
    	    	// The mitigation row is linked to the new incident through the mapped value rather
    	    	// than the old ID.
    	    	incidentMitigationRow.set("INCIDENT_ID",incidentMap.get(incidentActionRow.getLong("INCIDENT_ID")));
    	    	incidentMitigationRow.set("KILL",incidentActionRow.getInt("KILL"));
    	    	incidentMitigationRow.set("CLEAN_UP",incidentActionRow.getInt("CLEAN_UP"));
    	    	incidentMitigationRow.set("RESTORE",incidentActionRow.getInt("RESTORE"));
    	    	incidentMitigationRow.set("QUARANTINE",incidentActionRow.getInt("QUARANTINE"));
    	    	object.addRow(incidentMitigationRow);
    		}
    	}
		if(!object.isEmpty()){
			SyMUtil.getPersistence().add(object);
		}
    }
    
    public void migrateAlertMapping(HashMap<Object,Object> incidentMap) throws DataAccessException{
    	int offset = 1;
    	int limit = INCIDENT_THRESHOLD ;
    	while(true){
    		SelectQuery query = getIncidentAlertMappingTableSQ();
    		// Here the pages are ordered by ALERT_UNIQUE_VALUE_ID, which keeps page boundaries
    		// stable across queries.
    		query.addSortColumn(new SortColumn("IncidentAlertMapping","ALERT_UNIQUE_VALUE_ID",true));
    		query.setRange(new Range(offset,limit));
    		DataObject incidentAlertDO=SyMUtil.getPersistence().get(query);
    		Iterator incidentAlertItr=incidentAlertDO.getRows("IncidentAlertMapping");
    		if(!incidentAlertItr.hasNext()){
    			return;
    		}
    		offset += limit;
    		migrateIncidentAlertData(incidentAlertDO,incidentMap);
    	}
    }
    
    private void migrateIncidentAlertData(DataObject incidentAlertDO, HashMap<Object,Object> incidentMap) throws DataAccessException{
    	logger.log(Level.INFO,"Migrating the INCIDENT to EDRINCIDENTALERTDATA");
    	DataObject object=new WritableDataObject();
    	Iterator<Row> incidentAlertItr=incidentAlertDO.getRows("IncidentAlertMapping");
    	while(incidentAlertItr.hasNext()){
    		Row incidentAlertRow = incidentAlertItr.next();
    		// Only alert mappings whose INCIDENT_ID appears in the map are copied; ALERT_ID and
    		// REASON are carried over unchanged.
    		if(incidentMap.containsKey(incidentAlertRow.getLong("INCIDENT_ID"))){
    			Row edrIncidentAlertRow = new Row("EDRIncidentAlertMapping");
    			edrIncidentAlertRow.set("INCIDENT_ID",incidentMap.get(incidentAlertRow.getLong("INCIDENT_ID")));
    			edrIncidentAlertRow.set("ALERT_ID",incidentAlertRow.getLong("ALERT_ID"));
    			edrIncidentAlertRow.set("REASON",incidentAlertRow.getInt("REASON"));
    			object.addRow(edrIncidentAlertRow);
    		}
    	}
    	if(!object.isEmpty()){
			SyMUtil.getPersistence().add(object);
		}
    }
    
    /**
     * Copies every MetaData row to EDRMetaData in one read and one insert, without paging, sorting
     * or the incident map, so it does not depend on the incident steps.
     */
    public void migrateMetaDataInfo() throws DataAccessException{
    	logger.log(Level.INFO,"Migrating the METADATA to EDRMETADATA");
    	DataObject object = new WritableDataObject();
    	DataObject metaDataDO=SyMUtil.getPersistence().get(getMetaDataTableSQ());
    	Iterator<Row>metaDataDOItr=metaDataDO.getRows("MetaData");
    	while(metaDataDOItr.hasNext()){
    		Row metaDataRow = metaDataDOItr.next();
    		Row edrMetaDataRow = new Row("EDRMetaData");
    		edrMetaDataRow.set("FILE_KEY",metaDataRow.getString("FILE_KEY"));
    		edrMetaDataRow.set("FILE_NAME",metaDataRow.getString("FILE_NAME"));
    		edrMetaDataRow.set("FILE_PATH",metaDataRow.getString("FILE_PATH"));
    		edrMetaDataRow.set("MODIFIED_TIME",metaDataRow.getLong("MODIFIED_TIME"));
    		edrMetaDataRow.set("CUSTOMER_ID",metaDataRow.getLong("CUSTOMER_ID"));
    		object.addRow(edrMetaDataRow);
    	}
    	if(!object.isEmpty()){
			SyMUtil.getPersistence().add(object);
		}
    }
}
