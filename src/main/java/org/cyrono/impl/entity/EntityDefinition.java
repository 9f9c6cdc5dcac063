/*
 * Builds the in-memory model of one entity or view entity from its MNode and turns it into SQL
 * fragments. The constructor reads only what the node alone gives: fields (plus an added
 * lastUpdatedStamp), the primary key and the declared relationships. resolve fills in what needs
 * other definitions: view aliases taken from member entities, the view's primary key and
 * condition, and default key maps for relationships. It runs once at load for every definition and
 * lazily from each getter. getFromClause and getSelectAllSql build the FROM text and the nested
 * SELECT of a view, recursing into member views. The field map, pk list and relationship list are
 * mutable; the facade adds reverse relationships to them after resolve.
 */
package org.cyrono.impl.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityCondition;
import org.cyrono.impl.entity.EntityJavaUtil.EntityInfo;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.impl.entity.EntityJavaUtil.RelationshipInfo;
import org.cyrono.util.MNode;

/**
 * One entity or view-entity definition read from an {@code <entity>} or {@code <view-entity>} element
 * (format in runtime/component/README.md): fields, primary key, relationships and, for view entities,
 * the member entities joined and the aliased fields.
 */
public class EntityDefinition {
    final EntityFacadeImpl efi;
    final MNode node;
    public final String entityName;
    public final String fullEntityName;
    public final String packageName;
    public final boolean isViewEntity;
    /**
     * Flags read by other classes: cache comes from the node, needsEncrypt from the fields, and
     * hasFunctionAlias from the view aliases.
     */
    public final EntityInfo entityInfo = new EntityInfo();
    /** Table name in UPPER_SNAKE (entities only). */
    public final String tableName;

    /**
     * Insertion order is kept: XML field order, then lastUpdatedStamp if it was added, or alias
     * order for a view. That order sets the column order in DDL and in select lists.
     */
    final Map<String, FieldInfo> fieldInfoMap = new LinkedHashMap<>();
    /**
     * Entities fill this list in the constructor; views fill it in resolve.
     */
    final List<String> pkFieldNames = new ArrayList<>();
    final List<RelationshipInfo> relationships = new ArrayList<>();
    /** View entities: member alias to member element, in join order. */
    final Map<String, MNode> memberNodes = new LinkedHashMap<>();
    /** View entities: the condition of an {@code <entity-condition>} element, or null. */
    EntityCondition viewCondition;
    /**
     * Set at the start of resolve, not the end, so a call that comes back to this definition while
     * it is resolving returns at once.
     */
    private boolean viewResolved;

    EntityDefinition(EntityFacadeImpl efi, MNode node) {
        this.efi = efi;
        this.node = node;
        this.entityName = node.attribute("entity-name");
        String pkg = node.attribute("package");
        this.packageName = pkg == null ? "" : pkg;
        // Example: package "a.b" and entity-name "Foo" give "a.b.Foo"; with no package the full
        // name is just "Foo".
        this.fullEntityName = packageName.isEmpty() ? entityName : packageName + "." + entityName;
        this.isViewEntity = "view-entity".equals(node.getName());
        // Derived from the short entity name only; the package plays no part in the table name.
        this.tableName = EntityJavaUtil.camelToUpperSnake(entityName);
        this.entityInfo.cache = "true".equals(node.attribute("cache"));
        if (!isViewEntity) {
            for (MNode fieldNode : node.children("field")) {
                FieldInfo fi = new FieldInfo(fieldNode.attribute("name"), fieldNode.attribute("type"),
                        "true".equals(fieldNode.attribute("is-pk")));
                fi.enableLocalization = "true".equals(fieldNode.attribute("enable-localization"));
                fi.encrypt = "true".equals(fieldNode.attribute("encrypt"));
                fi.allowHtml = fieldNode.attribute("allow-html");
                if (fi.encrypt) entityInfo.needsEncrypt = true;
                fieldInfoMap.put(fi.name, fi);
                if (fi.isPk) pkFieldNames.add(fi.name);
            }
            // Every entity gets a non-pk date-time lastUpdatedStamp field unless it declares one,
            // so its table also gets that column.
            if (!fieldInfoMap.containsKey("lastUpdatedStamp"))
                fieldInfoMap.put("lastUpdatedStamp", new FieldInfo("lastUpdatedStamp", "date-time", false));
        }
        // Relationships are read for views as well as for entities.
        for (MNode relNode : node.children("relationship")) {
            Map<String, String> keyMap = new LinkedHashMap<>();
            for (MNode km : relNode.children("key-map")) {
                String related = km.attribute("related");
                // A key-map with no related attribute maps the field to a field of the same name.
                keyMap.put(km.attribute("field-name"), related == null ? km.attribute("field-name") : related);
            }
            String type = relNode.attribute("type");
            // The type defaults to "one". With no key-map children, null is passed here and
            // resolve fills in default keys.
            relationships.add(new RelationshipInfo(type == null ? "one" : type, relNode.attribute("title"),
                    relNode.attribute("related"), keyMap.isEmpty() ? null : keyMap));
            // short-alias is set on the entry just added, after construction.
            relationships.get(relationships.size() - 1).shortAlias = relNode.attribute("short-alias");
        }
    }

    /** Completes view-entity aliases and default relationship key maps once all definitions are known. */
    synchronized void resolve() {
        if (viewResolved) return;
        viewResolved = true;
        if (isViewEntity) {
            // Member order in the XML is join order; the first member becomes the base of the FROM
            // clause.
            for (MNode member : node.children("member-entity")) memberNodes.put(member.attribute("entity-alias"), member);
            for (MNode alias : node.children("alias")) {
                String aliasName = alias.attribute("name");
                String entityAlias = alias.attribute("entity-alias");
                String field = alias.attribute("field");
                // When no field is given, the member field has the same name as the alias.
                addAlias(aliasName, entityAlias, field == null ? aliasName : field, alias.attribute("function"));
            }
            for (MNode aliasAll : node.children("alias-all")) {
                String entityAlias = aliasAll.attribute("entity-alias");
                String prefix = aliasAll.attribute("prefix");
                List<String> excludes = new ArrayList<>();
                for (MNode ex : aliasAll.children("exclude")) excludes.add(ex.attribute("field"));
                EntityDefinition memberEd = memberDefinition(entityAlias);
                for (FieldInfo mfi : memberEd.fieldInfoMap.values()) {
                    if (excludes.contains(mfi.name)) continue;
                    // Example: prefix "ord" and member field "orderId" give alias "ordOrderId";
                    // with no prefix the member field name is used unchanged.
                    String aliasName = prefix == null || prefix.isEmpty() ? mfi.name
                            : prefix + Character.toUpperCase(mfi.name.charAt(0)) + mfi.name.substring(1);
                    // A name already taken, by an explicit alias or an earlier alias-all, keeps
                    // its first definition.
                    if (fieldInfoMap.containsKey(aliasName)) continue;
                    addAlias(aliasName, entityAlias, mfi.name, null);
                }
            }
            // The primary key of a view is the aliased primary key fields of its first member.
            String firstAlias = memberNodes.keySet().iterator().next();
            for (FieldInfo fi : fieldInfoMap.values())
                if (fi.isPk && firstAlias.equals(fi.entityAlias)) pkFieldNames.add(fi.name);
            MNode conditionNode = node.first("entity-condition");
            if (conditionNode != null) viewCondition = efi.getConditionFactoryImpl().makeViewCondition(conditionNode);
        }
        // Relationships with declared key maps are left as they are; only empty ones get default
        // keys.
        for (int i = 0; i < relationships.size(); i++) {
            RelationshipInfo ri = relationships.get(i);
            if (!ri.keyMap.isEmpty()) continue;
            EntityDefinition relEd = efi.getEntityDefinition(ri.relatedEntityName);
            // For type one, the keys are the related entity's pk names, or none when that entity
            // is unknown; for other types they are this entity's own pk names. Example: a type-one
            // relationship to Customer with no key-map gets customerId → customerId.
            List<String> pks = ri.isTypeOne() ? (relEd == null ? List.of() : relEd.getPkFieldNames()) : getPkFieldNames();
            for (String pk : pks) ri.keyMap.put(pk, pk);
        }
    }

    private void addAlias(String aliasName, String entityAlias, String memberField, String function) {
        EntityDefinition memberEd = memberDefinition(entityAlias);
        FieldInfo mfi = memberEd.fieldInfoMap.get(memberField);
        if (mfi == null) throw new BaseArtifactException("Field " + memberField + " not found in member " + entityAlias
                + " (" + memberEd.fullEntityName + ") of view entity " + fullEntityName);
        // Any function starting with "count" gives an integer alias; every other function keeps
        // the member field's type.
        boolean counting = function != null && function.startsWith("count");
        // An aggregate alias is never part of the primary key, even over a pk field.
        FieldInfo fi = new FieldInfo(aliasName, counting ? "number-integer" : mfi.type, function == null && mfi.isPk);
        fi.entityAlias = entityAlias;
        fi.memberFieldName = memberField;
        fi.function = function;
        fi.enableLocalization = mfi.enableLocalization;
        // A member view exposes its aliases under their own names (see getSelectAllSql), so the
        // name is used for it; for an entity the field's own SQL expression is used. Both are
        // qualified by the member alias.
        String column = EntityJavaUtil.quote(entityAlias) + "."
                + (memberEd.isViewEntity ? EntityJavaUtil.quote(mfi.name) : mfi.sqlExpression);
        if (function == null) fi.sqlExpression = column;
        else {
            entityInfo.hasFunctionAlias = true;
            // Example: function "max" gives MAX(<alias>.<column>), and "count-distinct" gives
            // COUNT(DISTINCT ...). Any other function name throws.
            switch (function) {
                case "count-distinct": fi.sqlExpression = "COUNT(DISTINCT " + column + ")"; break;
                case "sum": case "count": case "min": case "max": case "avg":
                    fi.sqlExpression = function.toUpperCase() + "(" + column + ")"; break;
                default: throw new BaseArtifactException("Unknown alias function " + function + " in " + fullEntityName);
            }
        }
        fieldInfoMap.put(aliasName, fi);
    }

    /**
     * Throws when the alias or its entity is unknown, and resolves a member view before its fields
     * are read.
     */
    EntityDefinition memberDefinition(String entityAlias) {
        MNode member = memberNodes.get(entityAlias);
        if (member == null) throw new BaseArtifactException("No member-entity with alias " + entityAlias + " in view entity " + fullEntityName);
        EntityDefinition memberEd = efi.getEntityDefinition(member.attribute("entity-name"));
        if (memberEd == null) throw new BaseArtifactException("Member entity " + member.attribute("entity-name")
                + " of view entity " + fullEntityName + " not found");
        if (memberEd.isViewEntity) memberEd.resolve();
        return memberEd;
    }

    /** The FROM clause: the table, or for a view entity the members joined on their key maps. */
    String getFromClause() {
        // resolve must run first, because memberNodes is empty until it does.
        resolve();
        if (!isViewEntity) return EntityJavaUtil.quote(tableName);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (MNode member : memberNodes.values()) {
            String alias = member.attribute("entity-alias");
            EntityDefinition memberEd = memberDefinition(alias);
            // A member view is inlined as a parenthesized subquery of all its aliases.
            String table = memberEd.isViewEntity ? "(" + memberEd.getSelectAllSql() + ")" : EntityJavaUtil.quote(memberEd.tableName);
            // The first member is the base of the FROM clause and has no ON clause. Every later
            // member needs a join-from-alias, and memberDefinition throws when that alias is
            // absent or unknown.
            if (first) {
                sb.append(table).append(' ').append(EntityJavaUtil.quote(alias));
                first = false;
                continue;
            }
            String joinFrom = member.attribute("join-from-alias");
            EntityDefinition fromEd = memberDefinition(joinFrom);
            // join-optional "true" gives LEFT OUTER JOIN; anything else gives INNER JOIN.
            sb.append("true".equals(member.attribute("join-optional")) ? " LEFT OUTER JOIN " : " INNER JOIN ")
                    .append(table).append(' ').append(EntityJavaUtil.quote(alias)).append(" ON ");
            List<MNode> keyMaps = member.children("key-map");
            if (keyMaps.isEmpty()) throw new BaseArtifactException("member-entity " + alias + " of " + fullEntityName + " has no key-map");
            boolean firstKey = true;
            // Several key maps are joined with AND, and related defaults to field-name. Example:
            // <a>.<customerId col> = <b>.<customerId col>.
            for (MNode km : keyMaps) {
                String fieldName = km.attribute("field-name");
                String related = km.attribute("related");
                if (related == null) related = fieldName;
                if (!firstKey) sb.append(" AND ");
                firstKey = false;
                sb.append(EntityJavaUtil.quote(joinFrom)).append('.').append(columnOf(fromEd, fieldName))
                        .append(" = ").append(EntityJavaUtil.quote(alias)).append('.').append(columnOf(memberEd, related));
            }
        }
        return sb.toString();
    }

    /**
     * Throws naming both the entity and the view whose key-map asked for the field.
     */
    private String columnOf(EntityDefinition ed, String fieldName) {
        FieldInfo fi = ed.fieldInfoMap.get(fieldName);
        if (fi == null) throw new BaseArtifactException("Field " + fieldName + " not found in " + ed.fullEntityName
                + " (key-map of view entity " + fullEntityName + ")");
        return ed.isViewEntity ? EntityJavaUtil.quote(fi.name) : fi.sqlExpression;
    }

    /** For a view used as a member of another view: every alias selected under its own name. */
    private String getSelectAllSql() {
        StringBuilder sb = new StringBuilder("SELECT ");
        boolean first = true;
        for (FieldInfo fi : getFieldInfos()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(fi.sqlExpression).append(" AS ").append(EntityJavaUtil.quote(fi.name));
        }
        sb.append(" FROM ").append(getFromClause());
        if (entityInfo.hasFunctionAlias) {
            List<String> groupBy = new ArrayList<>();
            for (FieldInfo fi : getFieldInfos()) if (fi.function == null) groupBy.add(fi.sqlExpression);
            // When every alias is an aggregate, no GROUP BY clause is added.
            if (!groupBy.isEmpty()) sb.append(" GROUP BY ").append(String.join(", ", groupBy));
        }
        return sb.toString();
    }

    public FieldInfo getFieldInfo(String fieldName) {
        resolve();
        return fieldInfoMap.get(fieldName);
    }

    public boolean isField(String fieldName) { return getFieldInfo(fieldName) != null; }

    public List<FieldInfo> getFieldInfos() {
        resolve();
        // Returns a copy, so callers may change the list without touching the definition.
        return new ArrayList<>(fieldInfoMap.values());
    }

    public List<String> getAllFieldNames() {
        resolve();
        return new ArrayList<>(fieldInfoMap.keySet());
    }

    public List<String> getPkFieldNames() {
        resolve();
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(pkFieldNames);
    }

    public List<RelationshipInfo> getRelationshipInfoList() {
        resolve();
        return Collections.unmodifiableList(relationships);
    }

    /**
     * Finds a relationship by its name (title + short related name), by title#related-name, or by the
     * full or short related entity name when the relationship has no title. Null when there is none.
     */
    public RelationshipInfo getRelationshipInfo(String relationshipName) {
        if (relationshipName == null) return null;
        resolve();
        for (RelationshipInfo ri : relationships) if (ri.relationshipName.equals(relationshipName)) return ri;
        for (RelationshipInfo ri : relationships) if (relationshipName.equals(ri.shortAlias)) return ri;
        for (RelationshipInfo ri : relationships) {
            if (relationshipName.equals(ri.title + "#" + ri.relatedEntityName)) return ri;
            if (ri.title.isEmpty() && relationshipName.equals(ri.relatedEntityName)) return ri;
        }
        return null;
    }

    /**
     * Called by the facade after resolve. When a relationship of the same name already exists,
     * declared or reverse, it is kept and the new one is dropped.
     */
    void addReverseRelationship(RelationshipInfo ri) {
        resolve();
        for (RelationshipInfo existing : relationships)
            if (existing.relationshipName.equals(ri.relationshipName)) return;
        relationships.add(ri);
    }

    /** Getter for the reflective property {@code entityName}. */
    public String getEntityName() { return entityName; }
    /** Getter for the reflective property {@code fullEntityName}. */
    public String getFullEntityName() { return fullEntityName; }

    @Override
    public String toString() { return fullEntityName; }
}
