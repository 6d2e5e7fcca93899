/* Stand-in for the server framework: the application agents in MeApplicationAgent and their tenants. */
package com.manageengine.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEAgentHandler {
    private static final MEAgentHandler meAgentHandler = new MEAgentHandler();

    public static MEAgentHandler getInstance() {
        return meAgentHandler;
    }

    /** Each agent that both criteria match, joined to its tenant, as a JSONObject of its columns. */
    public JSONArray getMeApplicationAgents(Criteria agentCriteria, Criteria tenantCriteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MeApplicationAgent"));
        query.addSelectColumn(new Column("MeApplicationAgent", "*"));
        query.addJoin(new Join("MeApplicationAgent", "MeTenantDetails", new String[]{"TENANT_ID"}, new String[]{"TENANT_ID"}, 2));
        query.setCriteria(agentCriteria.and(tenantCriteria));
        JSONArray agents = new JSONArray();
        try {
            Iterator<Row> agentRows = SyMUtil.getPersistence().get(query).getRows("MeApplicationAgent");
            while (agentRows.hasNext()) {
                agents.put(new JSONObject(agentRows.next().getValues()));
            }
        } catch (DataAccessException exception) {
            throw new IllegalStateException(exception);
        }
        return agents;
    }
}
