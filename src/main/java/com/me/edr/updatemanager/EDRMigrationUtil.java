/*
 * Lazily creates one shared instance on the first getInstance call and reports which table holds
 * the source incidents: EDRIncident when CustomerInfoUtil.isSAS() is true, otherwise Incident,
 * checked again on each call.
 */
package com.me.edr.updatemanager;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Logger;

public class EDRMigrationUtil {
	private static Logger logger=Logger.getLogger(EDRMigrationUtil.class.getName());
	private static EDRMigrationUtil edrMigrationUtil=null;
	public static EDRMigrationUtil getInstance() {
		if (edrMigrationUtil == null) {
			edrMigrationUtil = new EDRMigrationUtil();
		}
		return edrMigrationUtil;
	}
	public String getIncidentTableName(){
		if(CustomerInfoUtil.isSAS())
			return "EDRIncident";
		return "Incident";
	}
}
