/*
 * Keeps the database schema in step with the entity definitions and hands out blocks of sequence
 * ids. The check methods open a fresh connection from the factory's datasource and read the table
 * names once through JDBC metadata. They then pass each non-view definition to checkTable.
 * checkTable either runs the CREATE TABLE built by createTableSql, or compares the column metadata
 * with the definition's fields and adds each missing one with ALTER TABLE. reserveSequenceBank
 * reads and advances one row of the sequence table under a row lock, in its own committed
 * transaction. liquibaseInitChangelog describes the same tables as an MNode tree instead of
 * running SQL. Every database method here is synchronized on this instance, so checks and
 * reservations never run at the same time.
 */
package org.cyrono.impl.entity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.cyrono.BaseArtifactException;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Database meta data work: creating tables and missing columns, and the sequence table. */
public class EntityDbMeta {
    private static final Logger logger = LoggerFactory.getLogger(EntityDbMeta.class);
    /**
     * Matched against the names from existingTables by exact, case-sensitive string comparison.
     */
    static final String SEQUENCE_TABLE = "SEQUENCE_VALUE_ITEM";
    /**
     * The first id handed out for a sequence that has no row yet; the row then stores the next
     * free id.
     */
    static final long SEQUENCE_START = 100000;

    final EntityFacadeImpl efi;

    EntityDbMeta(EntityFacadeImpl efi) { this.efi = efi; }

    /**
     * Opens a new connection straight from the datasource, outside the transaction facade; every
     * caller closes it with try-with-resources.
     */
    private Connection connection() throws SQLException { return efi.ecfi.getDataSource().getConnection(); }

    /** Creates the sequence table and the table of every entity that has none; adds missing columns. */
    public synchronized void checkAllTables() {
        try (Connection con = connection()) {
            // Read once, before any table is created, so the loop makes no metadata query per
            // entity.
            Set<String> tables = existingTables(con);
            if (!tables.contains(SEQUENCE_TABLE)) {
                try (Statement st = con.createStatement()) {
                    st.executeUpdate("CREATE TABLE " + EntityJavaUtil.quote(SEQUENCE_TABLE)
                            + " (\"SEQ_NAME\" VARCHAR(255) NOT NULL, \"SEQ_NUM\" BIGINT, PRIMARY KEY (\"SEQ_NAME\"))");
                }
            }
            // Counts only new tables, since checkTable returns true only when it ran CREATE TABLE
            // and not when it added columns.
            int created = 0;
            for (EntityDefinition ed : efi.allDefinitions()) {
                // A view entity has no table of its own; its SQL is built from its members'
                // tables.
                if (ed.isViewEntity) continue;
                if (checkTable(con, ed, tables.contains(ed.tableName), true)) created++;
            }
            if (created > 0) logger.info("Created {} tables", created);
        } catch (SQLException e) {
            // The SQLException is wrapped in the unchecked BaseArtifactException, with its message
            // kept, so callers need no throws clause.
            throw new BaseArtifactException("Error checking tables: " + e.getMessage(), e);
        }
    }

    /** Creates the entity's table if missing, else adds its missing columns. */
    public synchronized void forceCheckTableRuntime(EntityDefinition ed) {
        // A null definition or a view entity returns before any connection is opened.
        if (ed == null || ed.isViewEntity) return;
        try (Connection con = connection()) {
            // Re-reads the whole table list for this one entity, so a table created after startup
            // is seen as existing.
            checkTable(con, ed, existingTables(con).contains(ed.tableName), true);
        } catch (SQLException e) {
            throw new BaseArtifactException("Error checking table of " + ed.fullEntityName + ": " + e.getMessage(), e);
        }
    }

    /** Adds missing columns to every existing entity table. */
    public synchronized void forceCheckExistingTables() {
        try (Connection con = connection()) {
            Set<String> tables = existingTables(con);
            // Only entities whose table is already listed reach checkTable, and create is false,
            // so no table is ever created here.
            for (EntityDefinition ed : efi.allDefinitions())
                if (!ed.isViewEntity && tables.contains(ed.tableName)) checkTable(con, ed, true, false);
        } catch (SQLException e) {
            throw new BaseArtifactException("Error checking tables: " + e.getMessage(), e);
        }
    }

    /**
     * exists tells whether the table is there; create tells whether a missing table may be made.
     * Returns true only when a CREATE TABLE ran.
     */
    private boolean checkTable(Connection con, EntityDefinition ed, boolean exists, boolean create) throws SQLException {
        if (!exists) {
            if (!create) return false;
            try (Statement st = con.createStatement()) {
                st.executeUpdate(createTableSql(ed));
            }
            return true;
        }
        Set<String> columns = new HashSet<>();
        // Column names are gathered for this table name in any catalog and schema. The check below
        // is an exact string match, so a name that differs only in case counts as missing.
        try (ResultSet rs = con.getMetaData().getColumns(null, null, ed.tableName, null)) {
            while (rs.next()) columns.add(rs.getString("COLUMN_NAME"));
        }
        // Fields are walked in definition order and each missing one gets its own ALTER TABLE.
        // Existing columns are never changed or dropped.
        for (FieldInfo fi : ed.getFieldInfos()) {
            if (columns.contains(fi.columnName)) continue;
            try (Statement st = con.createStatement()) {
                st.executeUpdate("ALTER TABLE " + EntityJavaUtil.quote(ed.tableName) + " ADD COLUMN "
                        + EntityJavaUtil.quote(fi.columnName) + " " + EntityJavaUtil.sqlType(fi.type));
            }
            logger.info("Added column {} to table {}", fi.columnName, ed.tableName);
        }
        // Also false when columns were added, so callers count only created tables.
        return false;
    }

    /**
     * Example: pk field id and field name give CREATE TABLE <table> (<id> <type> NOT NULL, <name>
     * <type>, PRIMARY KEY (<id>)), with every name passed through EntityJavaUtil.quote.
     */
    String createTableSql(EntityDefinition ed) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(EntityJavaUtil.quote(ed.tableName)).append(" (");
        List<String> pkColumns = new ArrayList<>();
        boolean first = true;
        for (FieldInfo fi : ed.getFieldInfos()) {
            if (!first) sql.append(", ");
            first = false;
            sql.append(EntityJavaUtil.quote(fi.columnName)).append(' ').append(EntityJavaUtil.sqlType(fi.type));
            // Primary key columns are collected in field order, which becomes the column order of
            // a composite key.
            if (fi.isPk) {
                sql.append(" NOT NULL");
                pkColumns.add(EntityJavaUtil.quote(fi.columnName));
            }
        }
        // An entity with no pk fields gets no PRIMARY KEY clause at all.
        if (!pkColumns.isEmpty()) sql.append(", PRIMARY KEY (").append(String.join(", ", pkColumns)).append(')');
        return sql.append(')').toString();
    }

    private static Set<String> existingTables(Connection con) throws SQLException {
        Set<String> tables = new HashSet<>();
        DatabaseMetaData meta = con.getMetaData();
        // The "%" pattern matches every name; asking only for type TABLE leaves out views and
        // other object types.
        try (ResultSet rs = meta.getTables(null, null, "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                // Rows of the INFORMATION_SCHEMA schema are skipped, so a metadata table there is
                // not taken for an entity table of the same name.
                if ("INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) continue;
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    /**
     * Reserves the next bankSize ids of a sequence in its own committed transaction, so a rollback of
     * the caller's transaction never gives an id out twice. Returns {first, last}.
     */
    synchronized long[] reserveSequenceBank(String seqName, long bankSize) {
        try (Connection con = connection()) {
            // With autocommit off, the select, the insert or update, and the commit form one
            // transaction on this separate connection.
            con.setAutoCommit(false);
            try {
                Long current = null;
                // FOR UPDATE locks the sequence row until commit, so a concurrent reservation of
                // the same sequence waits and then reads the advanced value.
                try (PreparedStatement ps = con.prepareStatement("SELECT \"SEQ_NUM\" FROM " + EntityJavaUtil.quote(SEQUENCE_TABLE)
                        + " WHERE \"SEQ_NAME\" = ? FOR UPDATE")) {
                    ps.setString(1, seqName);
                    try (ResultSet rs = ps.executeQuery()) { if (rs.next()) current = rs.getLong(1); }
                }
                // SEQ_NUM always holds the next id not yet reserved, so that value is the first id
                // of the new bank.
                long first = current == null ? SEQUENCE_START : current;
                // Both statements take SEQ_NUM first and SEQ_NAME second, so the same two setters
                // below fill either one.
                String sql = current == null
                        ? "INSERT INTO " + EntityJavaUtil.quote(SEQUENCE_TABLE) + " (\"SEQ_NUM\", \"SEQ_NAME\") VALUES (?, ?)"
                        : "UPDATE " + EntityJavaUtil.quote(SEQUENCE_TABLE) + " SET \"SEQ_NUM\" = ? WHERE \"SEQ_NAME\" = ?";
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    // Example: stored 100050 and bankSize 50 store 100100 and return {100050,
                    // 100099}.
                    ps.setLong(1, first + bankSize);
                    ps.setString(2, seqName);
                    ps.executeUpdate();
                }
                con.commit();
                return new long[] { first, first + bankSize - 1 };
            } catch (SQLException e) {
                // Rolls back a partial write and releases the row lock before the exception goes
                // to the outer handler.
                con.rollback();
                throw e;
            } finally {
                // Autocommit is restored before the outer try closes the connection, on success
                // and on failure.
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new BaseArtifactException("Error getting sequenced id for " + seqName + ": " + e.getMessage(), e);
        }
    }

    /** A Liquibase changelog creating the tables of the entities whose full name matches the expression (all when empty). */
    public MNode liquibaseInitChangelog(String filterRegexp) {
        // A null or blank filter gives no pattern, so every non-view entity is included; matches()
        // needs the whole full name to match.
        Pattern pattern = filterRegexp == null || filterRegexp.isBlank() ? null : Pattern.compile(filterRegexp);
        Map<String, String> rootAttrs = new LinkedHashMap<>();
        rootAttrs.put("xmlns", "http://www.liquibase.org/xml/ns/dbchangelog");
        MNode root = new MNode("databaseChangeLog", rootAttrs);
        // Changeset ids are consecutive numbers starting at the current time in milliseconds, so
        // each run gives different ids.
        long id = System.currentTimeMillis();
        for (EntityDefinition ed : efi.allDefinitions()) {
            if (ed.isViewEntity || (pattern != null && !pattern.matcher(ed.fullEntityName).matches())) continue;
            Map<String, String> csAttrs = new LinkedHashMap<>();
            csAttrs.put("author", "cyrono");
            csAttrs.put("id", String.valueOf(id++));
            MNode changeSet = root.append("changeSet", csAttrs);
            // One changeSet per entity, holding one column per field; each pk column gets a
            // constraints child with primaryKey and nullable false.
            MNode createTable = changeSet.append("createTable", new LinkedHashMap<>(Map.of("tableName", ed.tableName)));
            for (FieldInfo fi : ed.getFieldInfos()) {
                Map<String, String> colAttrs = new LinkedHashMap<>();
                colAttrs.put("name", fi.columnName);
                colAttrs.put("type", EntityJavaUtil.sqlType(fi.type));
                MNode column = createTable.append("column", colAttrs);
                if (fi.isPk) {
                    Map<String, String> cAttrs = new LinkedHashMap<>();
                    cAttrs.put("primaryKey", "true");
                    cAttrs.put("nullable", "false");
                    column.append("constraints", cAttrs);
                }
            }
        }
        return root;
    }
}
