package org.cyrono.impl.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;

/** A find on one entity or view entity, run as one SQL statement with its values as parameters. */
public class EntityFindImpl implements EntityFind {
    final EntityFacadeImpl efi;
    final EntityDefinition ed;
    final List<EntityConditionImpl> conditions = new ArrayList<>();
    final List<String> selectFields = new ArrayList<>();
    final List<String> orderByFields = new ArrayList<>();
    Boolean useCache;
    boolean forUpdate, distinct;
    Integer offset, limit;
    int maxRows, fetchSize;

    EntityFindImpl(EntityFacadeImpl efi, EntityDefinition ed) {
        this.efi = efi;
        this.ed = ed;
    }

    // ---- conditions

    @Override
    public EntityFind condition(String fieldName, Object value) {
        conditions.add(new EntityConditionImpl.FieldValueCondition(fieldName, "=", value, false));
        return this;
    }

    @Override
    public EntityFind condition(String fieldName, EntityCondition.ComparisonOperator operator, Object value) {
        conditions.add((EntityConditionImpl) efi.getConditionFactory().makeCondition(fieldName, operator, value));
        return this;
    }

    @Override
    public EntityFind condition(String fieldName, String operator, Object value) {
        conditions.add(new EntityConditionImpl.FieldValueCondition(fieldName, EntityConditionImpl.sqlOperator(operator), value, false));
        return this;
    }

    /**
     * An equals condition on the primary key when the map holds the whole key of the entity;
     * otherwise one for each field of the entity that the map holds (null values included).
     */
    @Override
    public EntityFind condition(Map<String, Object> fields) {
        if (fields == null) return this;
        List<String> pks = ed.isViewEntity ? List.of() : ed.getPkFieldNames();
        boolean wholePk = !pks.isEmpty() && pks.stream().allMatch(pk -> fields.get(pk) != null);
        for (String fieldName : wholePk ? pks : ed.getAllFieldNames())
            if (fields.containsKey(fieldName)) condition(fieldName, fields.get(fieldName));
        return this;
    }

    @Override
    public EntityFind condition(EntityCondition condition) {
        if (condition != null) conditions.add((EntityConditionImpl) condition);
        return this;
    }

    @Override
    public EntityFind conditionDate(String fromFieldName, String thruFieldName, Timestamp compareStamp) {
        conditions.add(efi.getConditionFactoryImpl().makeConditionDate(fromFieldName, thruFieldName, compareStamp));
        return this;
    }

    // ---- options

    @Override
    public EntityFind selectField(String fieldToSelect) {
        if (fieldToSelect == null) return this;
        for (String name : fieldToSelect.split(",")) {
            name = name.trim();
            if (!name.isEmpty() && !selectFields.contains(name)) selectFields.add(name);
        }
        return this;
    }

    @Override
    public EntityFind selectFields(Collection<String> fieldsToSelect) {
        if (fieldsToSelect != null) for (String name : fieldsToSelect) selectField(name);
        return this;
    }

    @Override
    public EntityFind orderBy(String orderByFieldName) {
        if (orderByFieldName == null) return this;
        for (String name : orderByFieldName.split(",")) if (!name.trim().isEmpty()) orderByFields.add(name.trim());
        return this;
    }

    @Override
    public EntityFind orderBy(List<String> orderByFieldNames) {
        if (orderByFieldNames != null) for (String name : orderByFieldNames) orderBy(name);
        return this;
    }

    @Override
    public EntityFind useCache(Boolean useCache) { this.useCache = useCache; return this; }

    /** True when this find reads through the cache: asked for (or the entity has cache="true") and not for update. */
    @Override
    public boolean shouldCache() {
        if (forUpdate) return false;
        return useCache != null ? useCache : ed.entityInfo.cache;
    }

    @Override
    public EntityFind useClone(boolean useClone) { return this; }

    @Override
    public EntityFind forUpdate(boolean forUpdate) { this.forUpdate = forUpdate; return this; }

    @Override
    public EntityFind distinct(boolean distinct) { this.distinct = distinct; return this; }

    @Override
    public EntityFind disableAuthz() { return this; }

    @Override
    public EntityFind requireSearchFormParameters(boolean requireSearchFormParameters) { return this; }

    @Override
    public EntityFind offset(int offset) { this.offset = offset; return this; }

    @Override
    public EntityFind offset(int pageIndex, int pageSize) {
        this.offset = pageIndex * pageSize;
        this.limit = pageSize;
        return this;
    }

    @Override
    public EntityFind limit(int limit) { this.limit = limit; return this; }

    @Override
    public int getPageIndex() { return offset == null || limit == null || limit == 0 ? 0 : offset / limit; }

    @Override
    public int getPageSize() { return limit != null ? limit : 20; }

    @Override
    public EntityFind maxRows(int maxRows) { this.maxRows = maxRows; return this; }

    @Override
    public EntityFind fetchSize(int fetchSize) { this.fetchSize = fetchSize; return this; }

    // ---- SQL

    private List<FieldInfo> selectedFieldInfos() {
        List<FieldInfo> fields = new ArrayList<>();
        if (selectFields.isEmpty()) fields.addAll(ed.getFieldInfos());
        else for (String name : selectFields) fields.add(EntityConditionImpl.field(ed, name));
        return fields;
    }

    /** SELECT ... FROM ... WHERE ... [GROUP BY ... HAVING ...]; order, offset and limit when asked. */
    String makeSelectSql(List<FieldInfo> fields, List<EntityConditionImpl.Param> params, boolean full) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) sql.append("DISTINCT ");
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append(fields.get(i).sqlExpression);
        }
        sql.append(" FROM ").append(ed.getFromClause());
        List<EntityConditionImpl> where = new ArrayList<>(), having = new ArrayList<>();
        if (ed.viewCondition != null) where.add((EntityConditionImpl) ed.viewCondition);
        for (EntityConditionImpl c : conditions) {
            if (c instanceof EntityConditionImpl.ListCondition lc && lc.isEmpty()) continue;
            (usesFunctionField(c) ? having : where).add(c);
        }
        appendConditions(sql, " WHERE ", where, params);
        if (ed.entityInfo.hasFunctionAlias) {
            List<String> groupBy = new ArrayList<>();
            for (FieldInfo fi : fields) if (fi.function == null) groupBy.add(fi.sqlExpression);
            if (!groupBy.isEmpty()) sql.append(" GROUP BY ").append(String.join(", ", groupBy));
            appendConditions(sql, " HAVING ", having, params);
        }
        if (!full) return sql.toString();
        if (!orderByFields.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < orderByFields.size(); i++) {
                if (i > 0) sql.append(", ");
                sql.append(orderByExpression(orderByFields.get(i)));
            }
        }
        if (limit != null) sql.append(" LIMIT ").append(limit.intValue());
        if (offset != null && offset > 0) sql.append(" OFFSET ").append(offset.intValue());
        if (forUpdate && !ed.isViewEntity && !distinct) sql.append(" FOR UPDATE");
        return sql.toString();
    }

    private boolean usesFunctionField(EntityConditionImpl c) {
        if (!ed.entityInfo.hasFunctionAlias) return false;
        Set<String> names = new HashSet<>();
        c.collectFields(names);
        for (String name : names) {
            FieldInfo fi = ed.getFieldInfo(name);
            if (fi != null && fi.function != null) return true;
        }
        return false;
    }

    private void appendConditions(StringBuilder sql, String keyword, List<EntityConditionImpl> list, List<EntityConditionImpl.Param> params) {
        if (list.isEmpty()) return;
        sql.append(keyword);
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sql.append(" AND ");
            list.get(i).makeSql(sql, params, ed);
        }
    }

    private String orderByExpression(String spec) {
        String name = spec.trim();
        boolean descending = false, ignoreCase = false;
        while (!name.isEmpty() && "-+^".indexOf(name.charAt(0)) >= 0) {
            if (name.charAt(0) == '-') descending = true;
            if (name.charAt(0) == '^') ignoreCase = true;
            name = name.substring(1);
        }
        String upper = name.toUpperCase();
        if (upper.endsWith(" DESC")) { descending = true; name = name.substring(0, name.length() - 5).trim(); }
        else if (upper.endsWith(" ASC")) name = name.substring(0, name.length() - 4).trim();
        String column = EntityConditionImpl.field(ed, name).sqlExpression;
        if (ignoreCase) column = "UPPER(" + column + ")";
        return column + (descending ? " DESC NULLS LAST" : " ASC NULLS FIRST");
    }

    // ---- running

    @Override
    public EntityValue one() {
        EntityList list = runList(true);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public EntityList list() { return runList(false); }

    private EntityList runList(boolean one) {
        List<FieldInfo> fields = selectedFieldInfos();
        List<EntityConditionImpl.Param> params = new ArrayList<>();
        String sql = makeSelectSql(fields, params, true);
        boolean cached = shouldCache() && !efi.isTransactionInPlace();
        String cacheKey = null;
        if (cached) {
            cacheKey = (one ? "one:" : "list:") + sql + paramKey(params);
            List<Map<String, Object>> rows = efi.getCachedRows(ed.fullEntityName, cacheKey);
            if (rows != null) return makeList(rows);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        Connection con = efi.getConnection();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            EntityFacadeImpl.setParameters(ps, params);
            if (one) ps.setMaxRows(1);
            else if (maxRows > 0) ps.setMaxRows(maxRows);
            if (fetchSize > 0) ps.setFetchSize(fetchSize);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 0; i < fields.size(); i++)
                        row.put(fields.get(i).name, EntityJavaUtil.getResultValue(rs, i + 1, fields.get(i)));
                    rows.add(row);
                    if (one) break;
                }
            }
        } catch (SQLException e) {
            throw new BaseArtifactException("Error finding " + ed.fullEntityName + ": " + e.getMessage() + " [" + sql + "]", e);
        } finally {
            efi.releaseConnection(con);
        }
        if (cached) efi.putCachedRows(ed, cacheKey, rows);
        return makeList(rows);
    }

    private EntityList makeList(List<Map<String, Object>> rows) {
        EntityListImpl list = new EntityListImpl(efi);
        for (Map<String, Object> row : rows) {
            EntityValueBase value = efi.makeValueImpl(ed);
            value.setFromDb(row);
            list.add(value);
        }
        return list;
    }

    private static String paramKey(List<EntityConditionImpl.Param> params) {
        StringBuilder sb = new StringBuilder();
        for (EntityConditionImpl.Param p : params) {
            Object v = p.fieldInfo() == null ? p.value() : EntityJavaUtil.convert(p.fieldInfo(), p.value());
            sb.append('|').append(v == null ? "\u0000" : v.getClass().getSimpleName() + ":" + v);
        }
        return sb.toString();
    }

    @Override
    public long count() {
        List<EntityConditionImpl.Param> params = new ArrayList<>();
        String sql;
        if (distinct || ed.entityInfo.hasFunctionAlias) {
            sql = "SELECT COUNT(*) FROM (" + makeSelectSql(selectedFieldInfos(), params, false) + ") CNT";
        } else {
            StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ").append(ed.getFromClause());
            List<EntityConditionImpl> where = new ArrayList<>(conditions);
            if (ed.viewCondition != null) where.add(0, (EntityConditionImpl) ed.viewCondition);
            appendConditions(sb, " WHERE ", where, params);
            sql = sb.toString();
        }
        Connection con = efi.getConnection();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            EntityFacadeImpl.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new BaseArtifactException("Error counting " + ed.fullEntityName + ": " + e.getMessage() + " [" + sql + "]", e);
        } finally {
            efi.releaseConnection(con);
        }
    }

    private String whereForWrite(List<EntityConditionImpl.Param> params) {
        if (ed.isViewEntity) throw new BaseArtifactException("Cannot write to view entity " + ed.fullEntityName);
        StringBuilder sb = new StringBuilder();
        appendConditions(sb, " WHERE ", conditions, params);
        return sb.toString();
    }

    /** Sets the fields (and lastUpdatedStamp) on every matching record; returns the count updated. */
    @Override
    public long updateAll(Map<String, Object> fieldsToSet) {
        if (ed.isViewEntity) throw new BaseArtifactException("Cannot write to view entity " + ed.fullEntityName);
        StringBuilder sql = new StringBuilder("UPDATE ").append(EntityJavaUtil.quote(ed.tableName)).append(" SET ");
        List<EntityConditionImpl.Param> params = new ArrayList<>();
        Map<String, Object> toSet = new LinkedHashMap<>(fieldsToSet);
        toSet.put("lastUpdatedStamp", efi.nowTimestamp());
        boolean first = true;
        for (Map.Entry<String, Object> e : toSet.entrySet()) {
            FieldInfo fi = EntityConditionImpl.field(ed, e.getKey());
            if (!first) sql.append(", ");
            first = false;
            sql.append(fi.sqlExpression).append(" = ?");
            params.add(new EntityConditionImpl.Param(e.getValue(), fi));
        }
        sql.append(whereForWrite(params));
        return efi.executeUpdate(ed, sql.toString(), params, "updating");
    }

    @Override
    public long deleteAll() {
        List<EntityConditionImpl.Param> params = new ArrayList<>();
        String sql = "DELETE FROM " + EntityJavaUtil.quote(ed.tableName) + whereForWrite(params);
        return efi.executeUpdate(ed, sql, params, "deleting");
    }
}
