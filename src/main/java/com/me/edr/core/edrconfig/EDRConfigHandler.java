package com.me.edr.core.edrconfig;

import com.adventnet.persistence.Row;

public class EDRConfigHandler {
    private static EDRConfigHandler edrConfigHandler = null;

    public static EDRConfigHandler getInstance() {
        if (edrConfigHandler == null) {
            edrConfigHandler = new EDRConfigHandler();
        }
        return edrConfigHandler;
    }

    /**
     * Returns a new, unsaved EdrConfig row; the caller adds it. EDR_CONFIG_ID is generated when the
     * row is stored, and a null modifiedTime means now.
     */
    public Row createConfig(int configTypeId, Long customerId, String filePath, Long modifiedTime) {
        Row edrConfigRow = new Row("EdrConfig");
        edrConfigRow.set("CONFIG_TYPE_ID", configTypeId);
        edrConfigRow.set("CUSTOMER_ID", customerId);
        edrConfigRow.set("FILEPATH", filePath);
        edrConfigRow.set("MODIFIED_TIME", modifiedTime != null ? modifiedTime : Long.valueOf(System.currentTimeMillis()));
        edrConfigRow.set("IS_DELETED", Boolean.FALSE);
        return edrConfigRow;
    }
}
