/*
 * Keeps EDR settings as name/value rows in the EDRParams table, shared through one lazily created
 * instance. Both the getter and the upsert start from the same lookup by exact PARAM_NAME. The
 * upsert either adds a fresh row or changes the value on the row it read, and then hands that same
 * DataObject to one update call, which writes whichever change was made.
 */
package com.me.edr.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Reads and writes the EDR module's parameters, one EDRParams row per PARAM_NAME.
 */
public class EDRParamHandler {
    private static EDRParamHandler edrParamHandler = null;

    public static EDRParamHandler getInstance() {
        // Created on the first call. Every later call returns that same object, and it holds no
        // state of its own.
        if (edrParamHandler == null) {
            edrParamHandler = new EDRParamHandler();
        }
        return edrParamHandler;
    }

    private DataObject getEDRParamDO(String paramName) throws DataAccessException {
        // Comparator 0 keeps only the rows whose PARAM_NAME equals paramName, so a name matching
        // nothing gives an empty DataObject rather than an exception.
        return SyMUtil.getPersistence().get("EDRParams", new Criteria(new Column("EDRParams", "PARAM_NAME"), paramName, 0));
    }

    /**
     * Returns null when the param is absent.
     */
    public String getEDRParam(String paramName) throws DataAccessException {
        DataObject paramDO = getEDRParamDO(paramName);
        // When several rows share the name, getRow returns just one of them.
        return paramDO.isEmpty() ? null : paramDO.getRow("EDRParams").getString("PARAM_VALUE");
    }

    public void addOrUpdateEDRParams(String paramName, String paramValue) throws DataAccessException {
        DataObject paramDO = getEDRParamDO(paramName);
        // No row yet: a new row joins the DataObject as an addition. Otherwise the row that was
        // read is changed in place and marked with updateRow so that update writes it back.
        if (paramDO.isEmpty()) {
            Row paramRow = new Row("EDRParams");
            paramRow.set("PARAM_NAME", paramName);
            paramRow.set("PARAM_VALUE", paramValue);
            paramDO.addRow(paramRow);
        } else {
            Row paramRow = paramDO.getRow("EDRParams");
            paramRow.set("PARAM_VALUE", paramValue);
            paramDO.updateRow(paramRow);
        }
        // This one call stores the new row or the changed one, whichever branch ran. A null
        // paramValue is written as it is.
        SyMUtil.getPersistence().update(paramDO);
    }
}
