/*
 * JUnit 5 tests call the plugin's handlePostInstall with a build number and a product name, then
 * compare table contents rendered as text. Before each test, freshDatabase wipes the H2 in-memory
 * database, reloads schema.sql and seeds the rows that the steps look up. The helpers sql and rows
 * run statements through Persistence.prepare on the connection named by edr.db.url. The cases
 * cover which steps each build runs, exclusion grouping, alert cleanup, addon status, incident
 * paging with renumbering, and the cloud-only tasks called directly.
 */
package com.me.edr.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.Persistence;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.configuration.EDRCollectionConstant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the upgrade steps as the host server calls them, on an in-memory database made from
 * schema.sql, with customer 1 as the default customer and its EDR agent in status 3.
 */
class MEEDRMigrationServicePluginTest {
    static {
        // Set in a static block so that it is in place before the plugin field is initialised and
        // before any connection opens. With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database
        // alive even while no connection is open.
        System.setProperty("edr.db.url", "jdbc:h2:mem:edr;DB_CLOSE_DELAY=-1");
    }

    /**
     * One shared instance for all tests. Isolation comes from the database reset, not from a new
     * plugin per test.
     */
    private final MEEDRMigrationServicePlugin plugin = MEEDRMigrationServicePlugin.getInstance();

    @BeforeEach
    void freshDatabase() throws Exception {
        // System properties live for the whole JVM. Without this line, the value set by
        // cloudTasksMigrateFromEDRIncident would reach every test that runs after it.
        System.clearProperty("edr.sas");
        // Removing every table and then rerunning the schema script gives each test empty tables,
        // so counts and generated ids start fresh.
        sql("DROP ALL OBJECTS");
        sql("RUNSCRIPT FROM 'classpath:/schema.sql'");
        sql("INSERT INTO CustomerInfo VALUES (?, ?), (?, ?)", 1, "first", 2, "second");
        sql("INSERT INTO MeTenantDetails VALUES (?, ?)", 10, 1);
        // Agent 100 belongs to tenant 10, and tenant 10 belongs to customer 1. The addon-status
        // tests change or delete this row.
        sql("INSERT INTO MeApplicationAgent VALUES (?, ?, ?, ?)", 100, 10, "EDR", 3);
    }

    /**
     * Values bind to the placeholders in order. The statement is closed after it runs.
     */
    private static void sql(String sql, Object... params) throws Exception {
        try (PreparedStatement statement = Persistence.prepare(sql, params)) {
            statement.execute();
        }
    }

    /**
     * Renders the result as nested lists. For example, two rows of two columns give "[[1, a], [2,
     * b]]", no rows give "[]", and SQL NULL shows as null. Values come from getObject, so numbers
     * print without quotes.
     */
    private static String rows(String sql) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = Persistence.prepare(sql); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows.toString();
    }

    /** Exclusions 1..count in one group of customer 1. */
    private static void addExclusions(int count) throws Exception {
        // Group 7 is owned by customer 1, and each exclusion id from 1 to count is linked to it.
        sql("INSERT INTO ExclusionGroup VALUES (?, ?)", 7, 1);
        for (int id = 1; id <= count; id++) {
            sql("INSERT INTO Exclusion VALUES (?)", id);
            sql("INSERT INTO ExclusionGroupToExclusion VALUES (?, ?)", 7, id);
        }
    }

    /**
     * In CsvSource, '' yields an empty string. The expectation is that an empty or 0 status
     * becomes 1, while 2 and 3 stay as stored.
     */
    @ParameterizedTest
    @CsvSource({"'', 1", "0, 1", "2, 2", "3, 3"})
    void promoStatusTwoOrThreeIsKeptAndAnyOtherSetToCheck(String stored, String expected) throws Exception {
        sql("INSERT INTO SyMParameter VALUES (?, ?)", "EDR_PROMO_ADDON_STATUS", stored);
        plugin.handlePostInstall(113241601, "DCEE");
        assertEquals("[[EDR_PROMO_ADDON_STATUS, " + expected + "]]", rows("SELECT * FROM SyMParameter"));
    }

    /**
     * Counts after the run: SyMParameter, ChecksumValues left, EDRParams (exclusion migration),
     * UserParams, EDRAddonStatus, EDRMetaData, EDRSEComputerData.
     */
    @ParameterizedTest
    @CsvSource({
            "112233000, DCPE, '[[0, 0, 0, 0, 0, 0, 0]]'",
            "112233001, DCEE, '[[1, 1, 1, 1, 1, 1, 0]]'",
            "112233901, DCEE, '[[1, 1, 0, 1, 1, 1, 0]]'",
            "113240401, DCEE, '[[1, 1, 0, 1, 0, 1, 0]]'",
            "113240605, DCEE, '[[1, 1, 0, 1, 0, 1, 1]]'",
            "113241201, DCEE, '[[1, 1, 0, 1, 0, 0, 1]]'",
            "113241401, DCEE, '[[1, 1, 0, 0, 0, 0, 1]]'",
            "113241601, DCEE, '[[1, 1, 0, 0, 0, 0, 0]]'"})
    void stepsRunBelowTheirBuildThresholdAndMostOnlyForDCEE(int buildNo, String productName, String expected) throws Exception {
        // Each source table gets one row, so each column of the result reads 0 or 1 for its step.
        // Under DCPE at 112233000 every count is expected to be 0, and the checksum row is
        // removed. Under DCEE that row stays from 112233001 on. Each step's column drops to 0 once
        // the build passes its limit: EDRParams is 1 at 112233001 and 0 at 112233901.
        // EDRSEComputerData is 1 only from 113240605 through 113241401.
        sql("INSERT INTO ChecksumValues VALUES (?)", "http://x/edrComponent.zip");
        sql("INSERT INTO Users VALUES (?, ?)", 1, "admin");
        sql("INSERT INTO MetaData VALUES (?, ?, ?, ?, ?)", "key", "file", "/meta", 5, 1);
        sql("INSERT INTO Resource VALUES (?, ?, ?, ?)", 20, "pc", "WORKGROUP", 1);
        plugin.handlePostInstall(buildNo, productName);
        assertEquals(expected, rows("SELECT (SELECT COUNT(*) FROM SyMParameter), (SELECT COUNT(*) FROM ChecksumValues), "
                + "(SELECT COUNT(*) FROM EDRParams), (SELECT COUNT(*) FROM UserParams), (SELECT COUNT(*) FROM EDRAddonStatus), "
                + "(SELECT COUNT(*) FROM EDRMetaData), (SELECT COUNT(*) FROM EDRSEComputerData)"));
    }

    @Test
    void oldEDRBinaryChecksumsAreRemovedInAnyCase() throws Exception {
        // The mixed-case names expect the match on these file names to ignore case. Only other.zip
        // must survive.
        sql("INSERT INTO ChecksumValues VALUES (?), (?), (?), (?)",
                "http://x/EDRCOMPONENT.ZIP", "http://x/standalone32.zip", "http://x/Standalone64.Zip", "http://x/other.zip");
        plugin.handlePostInstall(112233000, "DCEE");
        assertEquals("[[http://x/other.zip]]", rows("SELECT * FROM ChecksumValues"));
    }

    @Test
    void exclusionsMoveIntoGroupsOfFiftyAndTrashedCollectionsIntoDeletedConfigs() throws Exception {
        // 120 exclusions split into 50, 50 and 20, which gives three groups, each with its own
        // non-deleted config.
        addExclusions(120);
        // /meta is expected to become the FILEPATH of every new group config.
        sql("INSERT INTO EDRMetaData (FILE_PATH, CUSTOMER_ID) VALUES (?, ?)", "/meta", 1);
        // Trashed exclusion collections: 5 of customer 1, 6 of customer 2.
        for (int id = 5; id <= 6; id++) {
            // The final 42 reappears as MODIFIED_TIME of the deleted config.
            sql("INSERT INTO Collection VALUES (?, ?, ?, ?)", id, EDRCollectionConstant.TRASH_COLL_STATE, true, 42);
            sql("INSERT INTO CollectionMetaData VALUES (?, ?, ?)", id, "WORKGROUP", "/collection" + id);
            sql("INSERT INTO CollectionStatus VALUES (?)", id);
            sql("INSERT INTO CollnToCustomerRel VALUES (?, ?)", id, id - 4);
            sql("INSERT INTO CfgDataToCollection VALUES (?, ?)", id, id);
            sql("INSERT INTO ConfigData VALUES (?, ?)", id, EDRExclusionConstant.EXCLUSION_CONFIG_ID);
        }
        plugin.handlePostInstall(112233900, "DCEE");
        assertEquals("[[1, 1, /meta, 50], [2, 2, /meta, 50], [3, 3, /meta, 20]]", rows("SELECT g.EXCLUSION_GROUP_ID, c.EDR_CONFIG_ID, "
                + "c.FILEPATH, COUNT(*) FROM EdrExclusionGroup g JOIN EdrConfig c ON c.EDR_CONFIG_ID = g.EDR_CONFIG_ID "
                + "JOIN EdrExclusionGroupToExclusion m ON m.EXCLUSION_GROUP_ID = g.EXCLUSION_GROUP_ID "
                + "WHERE NOT c.IS_DELETED GROUP BY g.EXCLUSION_GROUP_ID, c.EDR_CONFIG_ID ORDER BY 1"));
        // Only customer 1's trashed collection (5) is expected to become a deleted config.
        // Collection 6 of customer 2 produces nothing.
        assertEquals("[[1, /collection5, 42]]", rows("SELECT CUSTOMER_ID, FILEPATH, MODIFIED_TIME FROM EdrConfig WHERE IS_DELETED"));
        // A successful run records 1 under EXCLUSION_MIGRATION.
        assertEquals("[[EXCLUSION_MIGRATION, 1]]", rows("SELECT * FROM EDRParams"));
    }

    @Test
    void exclusionCountThatIsAMultipleOfFiftyLeavesNoEmptyGroup() throws Exception {
        // With exactly 100 exclusions, the expected result is two groups and two configs, with no
        // empty third group.
        addExclusions(100);
        plugin.handlePostInstall(112233900, "DCEE");
        assertEquals("[[2, 2]]", rows("SELECT (SELECT COUNT(*) FROM EdrExclusionGroup), (SELECT COUNT(*) FROM EdrConfig)"));
    }

    @Test
    void failingExclusionMigrationRecordsFailureAndStopsTheSteps() throws Exception {
        addExclusions(1);
        // With the mapping table gone, writing the exclusion links must fail partway through.
        sql("DROP TABLE EdrExclusionGroupToExclusion");
        Exception exception = assertThrows(Exception.class, () -> plugin.handlePostInstall(112233900, "DCEE"));
        assertEquals("Exception in migrateEDRExclusion", exception.getMessage());
        // A failed run records 5 instead of 1.
        assertEquals("[[EXCLUSION_MIGRATION, 5]]", rows("SELECT * FROM EDRParams"));
        // Build 112233900 would normally also write the addon status. An empty EDRAddonStatus
        // shows that the steps after the failure did not run.
        assertEquals("[]", rows("SELECT * FROM EDRAddonStatus"));
    }

    @Test
    void oldAlertsButRansomwareOnesAreCleanedBeforeNGAV() throws Exception {
        // Process event 1 leads to an alert of reason 2, event 2 to a ransomware alert (reason 1), event 3 to none.
        sql("INSERT INTO EDRProcessEvent VALUES (?), (?), (?)", 1, 2, 3);
        // Events 1 and 2 map to suspicious events 11 and 12. The alert mappings give 11 reason 2
        // and 12 reason 1, both under incident 900.
        sql("INSERT INTO ProcessEventToSusEvent VALUES (?, ?), (?, ?)", 1, 11, 2, 12);
        sql("INSERT INTO EDRSuspiciousEvent VALUES (?), (?)", 11, 12);
        sql("INSERT INTO IncidentAlertMapping VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, 900, 11, 2, 2, 900, 12, 1);
        sql("INSERT INTO MEEDRIncident (NAME, TYPE) VALUES (?, ?), (?, ?)", "ransomware", 1, "behaviour", 2);
        plugin.handlePostInstall(112233900, "DCEE");
        // Event 1, whose alert has reason 2, is expected to be deleted. Event 2 (reason 1) and
        // event 3 (no alert) stay.
        assertEquals("[[2], [3]]", rows("SELECT * FROM EDRProcessEvent ORDER BY 1"));
        // The incident of type 2 is expected to be removed and the one of type 1 kept.
        assertEquals("[[ransomware]]", rows("SELECT NAME FROM MEEDRIncident"));
    }

    @Test
    void ngavTourIsIntroducedToEveryUser() throws Exception {
        sql("INSERT INTO Users VALUES (?, ?), (?, ?)", 1, "admin", 2, "guest");
        plugin.handlePostInstall(113241400, "DCEE");
        // Each user id gets its own EDR_NGEN_AV_INTRODUCED row set to true.
        assertEquals("[[1, EDR_NGEN_AV_INTRODUCED, true], [2, EDR_NGEN_AV_INTRODUCED, true]]", rows("SELECT * FROM UserParams ORDER BY 1"));
    }

    @Test
    void addonStatusIsMigratedWithTheDisableRemark() throws Exception {
        // Agent status 0 together with a stored edr_disable_remarks value: both are expected to
        // end up in the customer's EDRAddonStatus row.
        sql("UPDATE MeApplicationAgent SET STATUS = ?", 0);
        sql("INSERT INTO EDRParams VALUES (?, ?)", "edr_disable_remarks", "disabled by admin");
        sql("INSERT INTO EDRAddonInfo VALUES (?), (?)", 1, 2);
        plugin.handlePostInstall(113240400, "DCEE");
        assertEquals("[[1, 0, disabled by admin]]", rows("SELECT * FROM EDRAddonStatus"));
        // The EDRAddonInfo row keyed 1 is expected to be removed and the row keyed 2 left as it
        // was.
        assertEquals("[[2]]", rows("SELECT * FROM EDRAddonInfo"));
    }

    @Test
    void addonInfoIsClearedWhenTheDefaultCustomerHasNoEDRAgent() throws Exception {
        // With no agent row, no status row is created, but EDRAddonInfo is still expected to be
        // cleared.
        sql("DELETE FROM MeApplicationAgent");
        sql("INSERT INTO EDRAddonInfo VALUES (?)", 1);
        plugin.handlePostInstall(113240400, "DCEE");
        assertEquals("[]", rows("SELECT * FROM EDRAddonStatus"));
        assertEquals("[]", rows("SELECT * FROM EDRAddonInfo"));
    }

    @Test
    void addonStatusAboveZeroClearsAnOldRemark() throws Exception {
        sql("INSERT INTO EDRAddonStatus VALUES (?, ?, ?)", 1, 0, "old remark");
        plugin.handlePostInstall(113240400, "DCEE");
        // Agent status 3 replaces the stored 0, and the old remark becomes null.
        assertEquals("[[1, 3, null]]", rows("SELECT * FROM EDRAddonStatus"));
    }

    @Test
    void incidentsMoveUnderNewIdsAndUnmigratedActionsAndAlertsAreDropped() throws Exception {
        sql("INSERT INTO Incident (INCIDENT_ID, NAME, TYPE) VALUES (?, ?, ?), (?, ?, ?)", 501, "a", 2, 502, "b", 1);
        // The action of incident 501 should follow that incident. The action of 999, which has no
        // Incident row, should be dropped.
        sql("INSERT INTO EDRIncidentAction VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", 501, 1, 0, 1, 0, 999, 1, 1, 1, 1);
        sql("INSERT INTO IncidentAlertMapping VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, 502, 77, 2, 2, 999, 78, 2);
        plugin.handlePostInstall(113241200, "DCEE");
        // New ids are numbered from 1 in the order of the old ids, so 501 becomes 1 and 502
        // becomes 2.
        assertEquals("[[1, a, 2], [2, b, 1]]", rows("SELECT INCIDENT_ID, NAME, TYPE FROM MEEDRIncident ORDER BY 1"));
        assertEquals("[[1, 1, 0, 1, 0]]", rows("SELECT * FROM EDRIncidentMitigation"));
        // The mapping of 502 (alert 77) moves to new incident 2. The mapping of 999 disappears.
        assertEquals("[[2, 77, 2]]", rows("SELECT * FROM EDRIncidentAlertMapping"));
    }

    @Test
    void incidentsBeyondTheFirstPageOfHundredAreMigrated() throws Exception {
        // 150 incidents run past a page of 100, so the second page must be read as well.
        for (int id = 1; id <= 150; id++) {
            sql("INSERT INTO Incident (INCIDENT_ID) VALUES (?)", id);
        }
        sql("INSERT INTO EDRIncidentAction (INCIDENT_ID, KILL) VALUES (?, ?)", 150, 1);
        plugin.handlePostInstall(113241200, "DCEE");
        assertEquals("[[150, 150]]", rows("SELECT COUNT(*), MAX(INCIDENT_ID) FROM MEEDRIncident"));
        // Ids 1 to 150 map onto new ids 1 to 150, so the action on old 150 lands on new 150 with
        // KILL 1.
        assertEquals("[[150, 1]]", rows("SELECT INCIDENT_ID, KILL FROM EDRIncidentMitigation"));
    }

    @Test
    void metaDataIsMigrated() throws Exception {
        sql("INSERT INTO MetaData VALUES (?, ?, ?, ?, ?)", "key", "file", "/meta", 5, 1);
        plugin.handlePostInstall(113241200, "DCEE");
        // All five MetaData columns are expected to be copied unchanged.
        assertEquals("[[key, file, /meta, 5, 1]]", rows("SELECT * FROM EDRMetaData"));
    }

    @Test
    void defaultCustomersResourcesAreMigrated() throws Exception {
        sql("INSERT INTO Resource VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 20, "pc", "WORKGROUP", 1, 21, "other", "WORKGROUP", 2);
        plugin.handlePostInstall(113241600, "DCEE");
        // Resource 21 belongs to customer 2 and must not be copied.
        assertEquals("[[20, pc, WORKGROUP, 1]]", rows("SELECT * FROM EDRSEComputerData"));
    }

    @Test
    void cloudTasksMigrateFromEDRIncident() throws Exception {
        // Cleared again by freshDatabase before the next test.
        System.setProperty("edr.sas", "true");
        sql("INSERT INTO EDRIncident (INCIDENT_ID, NAME) VALUES (?, ?)", 7, "cloud");
        sql("INSERT INTO Incident (INCIDENT_ID, NAME) VALUES (?, ?)", 8, "on premises");
        sql("INSERT INTO MetaData VALUES (?, ?, ?, ?, ?)", "key", "file", "/meta", 5, 1);
        // Called directly, without handlePostInstall. This step is expected to create the addon
        // status and copy incidents from EDRIncident rather than Incident, but to leave metadata
        // alone.
        EDRCloudDataMigrationUtil.getInstance().nonEmptySpaceISUTasks();
        assertEquals("[[1, 3, null]]", rows("SELECT * FROM EDRAddonStatus"));
        assertEquals("[[cloud]]", rows("SELECT NAME FROM MEEDRIncident"));
        assertEquals("[]", rows("SELECT * FROM EDRMetaData"));
        // The metadata copy is expected only from this second call.
        EDRCloudDataMigrationUtil.getInstance().enabledCustomersISUTasks();
        assertEquals("[[key, file, /meta, 5, 1]]", rows("SELECT * FROM EDRMetaData"));
    }
}
