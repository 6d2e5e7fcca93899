/*
 * Lazily created single instance that groups EDR migration steps by customer scope; each step
 * delegates to MEEDRMigrationServicePlugin with "DCEE", and the all-customer group runs nothing.
 */
package com.me.edr.updatemanager;

public class EDRCloudDataMigrationUtil {
    private static EDRCloudDataMigrationUtil instance = null;

    public static EDRCloudDataMigrationUtil getInstance() {
        if (instance == null) {
            instance = new EDRCloudDataMigrationUtil();
        }
        return instance;
    }

    public void allCustomerISUTasks() throws Exception{

    }

    public void nonEmptySpaceISUTasks() throws Exception{
        // Addon status is migrated before incident data.
        MEEDRMigrationServicePlugin.getInstance().addonStatusDataMigration("DCEE");

        MEEDRMigrationServicePlugin.getInstance().initiateIncidentMigration("DCEE");
    }

    public void enabledCustomersISUTasks() throws Exception{
        MEEDRMigrationServicePlugin.getInstance().initiateMetaDataMigration("DCEE");
    }

}
