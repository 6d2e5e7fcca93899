/*
 * Stand-in for the host server's part and no more: with <buildNo> <productName> it runs the
 * post-install steps; with one argument, the EDRCloudDataMigrationUtil task of that name.
 */
package com.me.devicemanagement.framework.server;

import com.me.edr.updatemanager.EDRCloudDataMigrationUtil;
import com.me.edr.updatemanager.MEEDRMigrationServicePlugin;

public class HostServer {
    public static void main(String[] args) throws Exception {
        if (args.length == 2) {
            MEEDRMigrationServicePlugin.getInstance().handlePostInstall(Integer.parseInt(args[0]), args[1]);
        } else {
            EDRCloudDataMigrationUtil.class.getMethod(args[0]).invoke(EDRCloudDataMigrationUtil.getInstance());
        }
    }
}
