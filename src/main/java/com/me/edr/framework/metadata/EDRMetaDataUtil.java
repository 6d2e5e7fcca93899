/*
 * Finds the metadata file path recorded for a customer by reading its EDRMetaData rows, through
 * one lazily created instance that keeps no state.
 */
package com.me.edr.framework.metadata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class EDRMetaDataUtil {
    private static EDRMetaDataUtil edrMetaDataUtil = null;

    public static EDRMetaDataUtil getInstance() {
        if (edrMetaDataUtil == null) {
            edrMetaDataUtil = new EDRMetaDataUtil();
        }
        return edrMetaDataUtil;
    }

    /**
     * FILE_PATH of the customer's EDRMetaData row, or null when there is none.
     */
    public String getEdrMetaFilePath(Long customerId) throws DataAccessException {
        // Equality on CUSTOMER_ID. A null customerId is passed on to the criteria as it is.
        DataObject metaDataDO = SyMUtil.getPersistence().get("EDRMetaData", new Criteria(new Column("EDRMetaData", "CUSTOMER_ID"), customerId, 0));
        // An empty result means the customer has no metadata row, and the method then returns
        // null.
        return metaDataDO.isEmpty() ? null : metaDataDO.getRow("EDRMetaData").getString("FILE_PATH");
    }
}
