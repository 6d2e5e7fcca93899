/*
 * Runs the EDR post-install data changes after an upgrade. handlePostInstall compares the build
 * number with fixed thresholds and calls each matching step in the order written. The steps are
 * promo status, checksum removal, exclusion migration and alert cleanup, user tour flags, addon
 * status, incident and metadata migration, and resource migration. Most steps act only when the
 * product name contains "DCEE". A step that throws stops handlePostInstall there, so later steps
 * are skipped, while the tour-flag step logs and absorbs its own errors.
 */
package com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import edr.core.com.me.edr.updatemanager.EDRSEComputerDataMigrationHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEEDRMigrationServicePlugin {

    private static Logger logger = Logger.getLogger(MEEDRMigrationServicePlugin.class.getName()); 

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static MEEDRMigrationServicePlugin edrMigrationServicePlugin = null;
    public static MEEDRMigrationServicePlugin getInstance() {

        if (edrMigrationServicePlugin == null) {
            edrMigrationServicePlugin = new MEEDRMigrationServicePlugin();
        }
        return edrMigrationServicePlugin;
    }

    /**
     * Example: from build 113240700 the first four build checks fail, so it runs incident and
     * metadata migration, the tour-flag update and resource migration, since 113240700 lies
     * between 113240605 and 113241601. From build 112233000 every step except resource migration
     * runs, and the tour-flag update runs twice. A null productName throws a NullPointerException
     * in the first step.
     */
    public void handlePostInstall(int buildNo,String productName) throws Exception {

        // EDR Add-on promo status change 
        modifyEDRAddonPromoLicense(productName);  
        
        if (buildNo < 112233001){
            removeOldEDRBinaryChecksum();
        }
        if (buildNo < 112233901){
            initiateExclusionMigration(productName);
        	cleanEDROldAlertsBeforeNGAV();
        }
        if (buildNo < 112234101){
            updateNGAVUserParamsForTour(productName);
        }
        if(buildNo < 113240401){
        	addonStatusDataMigration(productName);
        }
        if(buildNo < 113241201){
        	initiateIncidentMigration(productName);
            initiateMetaDataMigration(productName);
        }
        if(buildNo < 113241401){
        	updateNGAVUserParamsForTour(productName);
        }
         // Unlike the other checks, this one has a lower bound, so builds older than 113240605
         // never get resource migration here.
         if(buildNo >= 113240605 && buildNo < 113241601){
             migrateResources(productName);
         }

    }
    
	/**
	 * On DCEE, sets the EDR_NGEN_AV_INTRODUCED user parameter to true for all users; any failure
	 * is logged and not rethrown, so the upgrade continues.
	 */
	private void updateNGAVUserParamsForTour(String productName) {
		try{
			if (productName.contains("DCEE")) {
			        SyMUtil.updateUserParamForAllUsers("EDR_NGEN_AV_INTRODUCED", "true");
			    }
		} catch(Exception e){
		logger.log(Level.SEVERE, "Error while applying PPM for EDR(NGEN AV)", e);
		}
	}

    /**
     * On DCEE, sets EDR_PROMO_ADDON_STATUS to CHECK_PROMO_STATUS, also when the value is missing
     * or empty. For example, a stored "1" or any other value becomes "1", while "2" and "3" are
     * left as they are.
     */
    private void modifyEDRAddonPromoLicense(String productName) {
        final String EDR_PROMO_ADDON_STATUS = "EDR_PROMO_ADDON_STATUS"; // No I18N
        final String CHECK_PROMO_STATUS = "1"; // No I18N
        final String ENABLE_ON_START = "2"; // No I18N
        final String PROMO_UNAVAILABLE = "3"; // No I18N

        if (productName.contains("DCEE")) {
            try {
            	String currentPromoStatus = SyMUtil.getSyMParameter(EDR_PROMO_ADDON_STATUS);
            	if (currentPromoStatus != null && !currentPromoStatus.isEmpty()) {
            		// Keep the status when the promo is unavailable or set to enable on start.
		            if(!currentPromoStatus.equals(PROMO_UNAVAILABLE) && !currentPromoStatus.equals(ENABLE_ON_START))
		                SyMUtil.updateSyMParameter(EDR_PROMO_ADDON_STATUS,CHECK_PROMO_STATUS);
            	} else {
            		SyMUtil.updateSyMParameter(EDR_PROMO_ADDON_STATUS,CHECK_PROMO_STATUS);
				}
            } catch (Exception exp){
                // If reading or updating the parameter throws, the status is still forced to
                // CHECK_PROMO_STATUS; an exception from this call escapes to handlePostInstall.
                SyMUtil.updateSyMParameter(EDR_PROMO_ADDON_STATUS,CHECK_PROMO_STATUS);
            }
        }
    }

    /**
     * Runs the exclusion patch for the default customer on DCEE and lets its exceptions propagate
     * unwrapped.
     */
    private void initiateExclusionMigration(String productName)
			throws Exception {
		if (productName.contains("DCEE")) {
			logger.log(Level.INFO, "Starting EDR PPM ");
			EDRExclusionMigrationHandler exclusionMigrationHandler = new EDRExclusionMigrationHandler(
					CustomerInfoUtil.getInstance().getDefaultCustomer());
			exclusionMigrationHandler.executeEDRPatch();
		}
	}
    
    /**
     * Runs the addon status migration for the default customer on DCEE; its errors propagate
     * unwrapped.
     */
    protected void addonStatusDataMigration(String productName) throws Exception {
    	if (productName.contains("DCEE")) {
			logger.log(Level.INFO, "Starting EDR PPM");
			EDRAddonStatusMigrationHandler addonStatusMigrationHandler = new EDRAddonStatusMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
			addonStatusMigrationHandler.migrateAddonStatus();
		}
	}
    
    public void migrateResources(String productName) throws Exception{
    	if(productName.contains("DCEE")){
    		logger.log(Level.INFO, "Starting EDR PPM");
    		EDRSEComputerDataMigrationHandler computerDataMigrationHandler = new EDRSEComputerDataMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
    		computerDataMigrationHandler.migrateData();
    	}
    }
	
    /**
     * The incident table is migrated first because the ID map it returns is what lets the action
     * and alert steps link rows to the new incidents. Any failure is logged with its cause, then
     * rethrown as a plain Exception without that cause.
     */
    public void initiateIncidentMigration(String productName) throws Exception{
		try {
			if (productName.contains("DCEE")) {
				logger.log(Level.INFO, "Starting EDR PPM ");
				EDRMigrationHandler edrMigrationHandler = new EDRMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
				HashMap<Object,Object> incidentMap=edrMigrationHandler.migrateIncidentTable();
				edrMigrationHandler.migrateIncidentActionMapping(incidentMap);
				edrMigrationHandler.migrateAlertMapping(incidentMap);
			}
		} catch (Exception exception) {
				logger.log(Level.SEVERE, "Error while applying PPM for initiateIncidentMigration", exception);
				throw new Exception("Exception in EDR PPM Incident Migration");
			}
	}
	
	public void initiateMetaDataMigration(String productName) throws Exception{
		try {
            if (productName.contains("DCEE")) {
            	logger.log(Level.INFO, "Starting EDR PPM ");
            	// Uses its own handler instance, since the metadata copy needs no state from the
            	// incident migration.
            	EDRMigrationHandler edrMigrationHandler = new EDRMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
            	edrMigrationHandler.migrateMetaDataInfo();
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Error while applying PPM for initiateMetaDataMigration",exception);
            throw new Exception("Exception in EDR PPM InitiateMetaDataMigration");
        }
	}
	/**
	 * Deletes ChecksumValues rows whose DOWNLOAD_URL matches any one of the three criteria for
	 * edrComponent.zip, Standalone32.zip and Standalone64.zip; unlike most steps, it does not
	 * check the product name.
	 */
	private void removeOldEDRBinaryChecksum() throws Exception{

		logger.log(Level.INFO,"Entering into removeOldEDRBinaryChecksum() of SecurityAddonHandlerPlugin");
		Criteria edrComponentCriteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), "edrComponent.zip",
				12,false);
		Criteria standalone32Criteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), "Standalone32.zip",
				12,false);
		Criteria standalone64Criteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), "Standalone64.zip",
				12,false);
		DeleteQuery delQ = new DeleteQueryImpl("ChecksumValues");
		delQ.setCriteria(edrComponentCriteria.or(standalone32Criteria.or(standalone64Criteria)));
		SyMUtil.getPersistenceLite().delete(delQ);
		logger.log(Level.INFO,"Exiting into removeOldEDRBinaryChecksum() of SecurityAddonHandlerPlugin");
	}
	
	/**
	 * Deletes process events before incidents, with no product name check. If the first delete
	 * fails, the second is skipped, and the error is logged, then rethrown without its cause.
	 */
	public void cleanEDROldAlertsBeforeNGAV() throws Exception{
		try{
			cleanEDRProcessEvent();
			cleanEDRIncidents();
		}catch (Exception exception) {
			logger.log(Level.INFO, "Exception in cleaning old ML and Behaviour alerts before NGAV : {0}", exception);
			throw new Exception("Exception in  cleanEDROldAlertsBeforeNGAV");
		}
	}
	
	/**
	 * The three joins chain EDRProcessEvent to IncidentAlertMapping through ProcessEventToSusEvent
	 * and EDRSuspiciousEvent. Each process event is therefore deleted or kept according to the
	 * REASON of the alert mapping its suspicious event links to.
	 */
	public void cleanEDRProcessEvent() throws Exception{
		DeleteQuery deleteQuery = new DeleteQueryImpl("EDRProcessEvent");
		deleteQuery.addJoin(new Join("EDRProcessEvent","ProcessEventToSusEvent",
		new String[]{"PROCESS_EVENT_ID"},new String[]{"PROCESS_EVENT_ID"},2));
		deleteQuery.addJoin(new Join("ProcessEventToSusEvent","EDRSuspiciousEvent",
		new String[]{"SUP_EVENT_ID"},new String[]{"SUP_EVENT_ID"},2));
		deleteQuery.addJoin(new Join("EDRSuspiciousEvent","IncidentAlertMapping",
		new String[]{"SUP_EVENT_ID"},new String[]{"ALERT_ID"},2));
		Criteria notRansomwareCriteria = new Criteria(new Column("IncidentAlertMapping", "REASON"),
		Integer.valueOf(1),1);
		deleteQuery.setCriteria(notRansomwareCriteria);
		SyMUtil.getPersistence().delete(deleteQuery);
	}

	/**
	 * Deletes MEEDRIncident rows selected by comparing TYPE with 1. In handlePostInstall this runs
	 * before incident migration fills the table, so newly migrated incidents are not affected by
	 * it.
	 */
	public void cleanEDRIncidents() throws Exception{
		DeleteQuery deleteQuery = new DeleteQueryImpl("MEEDRIncident");
		Criteria notRansomwareCriteria = new Criteria(new Column("MEEDRIncident", "TYPE"),
		Integer.valueOf(1),1);
		deleteQuery.setCriteria(notRansomwareCriteria);
		SyMUtil.getPersistence().delete(deleteQuery);
	}
}
