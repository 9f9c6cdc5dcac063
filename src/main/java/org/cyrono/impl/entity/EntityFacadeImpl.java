/*
 * The entity engine's registry and entry point. Construction order matters: entity files are read
 * from the framework base and then each component base in file-name order. Every definition is
 * then resolved, reverse relationships are added, and only then are ECA rules loaded, keyed by the
 * full names the definitions give. Lookups try the full name, then the short name, then a view
 * defined by DbViewEntityMember records. Finds go through EntityFindImpl. Writes go through
 * executeUpdate, which clears the cached rows of the entity and of all views; writeWithEecas wraps
 * a write with its rules in one transaction. Sequenced ids come from per-name banks kept in memory
 * and refilled through EntityDbMeta.
 */
package org.cyrono.impl.entity;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityDataLoader;
import org.cyrono.entity.EntityDataWriter;
import org.cyrono.entity.EntityFacade;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.entity.EntityJavaUtil.RelationshipInfo;
import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entity engine: reads the entity definitions ({@code entity/*.xml} of the framework and the
 * components), creates missing tables, and runs finds and writes over JDBC on the factory's
 * datasource, through the transaction facade's connection.
 */
public class EntityFacadeImpl implements EntityFacade {
    private static final Logger logger = LoggerFactory.getLogger(EntityFacadeImpl.class);
    /**
     * The entity whose records define views in the database; loadDbViewEntity does nothing unless
     * this entity is defined.
     */
    private static final String DB_VIEW_MEMBER = "cyrono.entity.view.DbViewEntityMember";

    public final ExecutionContextFactoryImpl ecfi;
    /** Entity ECA rules (entity/*.eecas.xml) by full entity name, in load order. */
    public final Map<String, List<EntityEcaRule>> eecaRulesByEntityName = new HashMap<>();
    private final Map<String, EntityDefinition> entityDefinitions = new ConcurrentHashMap<>();
    /**
     * Short name to the first full name registered with it; a later package with the same short
     * name does not replace it.
     */
    private final Map<String, String> fullNameByShortName = new ConcurrentHashMap<>();
    /**
     * Names of views built from database records, kept so clearEntityDefinitionFromCache can drop
     * them.
     */
    private final Map<String, Boolean> dbViewNames = new ConcurrentHashMap<>();
    private final EntityConditionFactoryImpl conditionFactory;
    private final EntityDbMeta dbMeta;
    /**
     * Full entity name, then a key chosen by the caller, then the cached rows.
     */
    private final Map<String, Map<String, List<Map<String, Object>>>> rowCache = new ConcurrentHashMap<>();
    /**
     * Sequence name to {next id, last id} of its reserved bank. The array is changed in place, and
     * only inside the synchronized sequencedIdPrimary.
     */
    private final Map<String, long[]> sequenceBanks = new HashMap<>();
    private EntityDataDocument entityDataDocument;
    private EntityDataFeed entityDataFeed;

    public EntityFacadeImpl(ExecutionContextFactoryImpl ecfi) {
        this.ecfi = ecfi;
        this.conditionFactory = new EntityConditionFactoryImpl(this);
        this.dbMeta = new EntityDbMeta(this);
        List<String> baseLocations = new ArrayList<>();
        baseLocations.add(ecfi.getFrameworkLocation());
        baseLocations.addAll(ecfi.getComponentBaseLocations().values());
        // A full name defined again in a later base replaces the earlier definition (see
        // addDefinition).
        for (String base : baseLocations) loadEntityFiles(base);
        // Iterates over a copy, because resolving may add database views to the live map.
        for (EntityDefinition ed : new ArrayList<>(entityDefinitions.values())) ed.resolve();
        // Must follow resolve, because the reverse keys come from the key maps that resolve fills
        // in.
        createAllAutoReverseManyRelationships();
        logger.info("Loaded {} entity definitions", entityDefinitions.size());
        // Rules are loaded after every definition, so a short name in a rule's entity attribute
        // can be turned into the full name.
        for (String base : baseLocations) loadEecaRules(base);
    }

    /** Reads the entity/*.eecas.xml files: root eecas, one eeca element per rule. */
    private void loadEecaRules(String baseLocation) {
        if (baseLocation == null) return;
        // A "file:" prefix is stripped so the rest can be used as a file path.
        if (baseLocation.startsWith("file:")) baseLocation = baseLocation.substring(5);
        File[] files = new File(baseLocation, "entity").listFiles((d, n) -> n.endsWith(".eecas.xml"));
        if (files == null) return;
        // Sorting by name fixes the load order and so the order in which an entity's rules run.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File file : files) {
            MNode root = MNode.parse(file);
            if (root == null || !"eecas".equals(root.getName())) continue;
            for (MNode eecaNode : root.children("eeca")) {
                EntityEcaRule rule = new EntityEcaRule(this, eecaNode, file.toString());
                EntityDefinition ed = getEntityDefinition(rule.entityName);
                // Keyed by the full name when the entity is known, else by the name as written in
                // the rule.
                eecaRulesByEntityName.computeIfAbsent(ed != null ? ed.fullEntityName : rule.entityName, name -> new ArrayList<>()).add(rule);
            }
        }
    }

    /**
     * Runs a write of the value, then the entity ECA rules on the operation (create, update or
     * delete) with the record's fields, eecaOperation and, when a rule asks, originalValue (the record
     * as read before the write), in the transaction in place or one begun here. The write returns
     * false when it wrote nothing; then no rule runs.
     */
    void writeWithEecas(EntityValueBase value, String operation, java.util.function.BooleanSupplier write) {
        List<EntityEcaRule> rules = new ArrayList<>();
        for (EntityEcaRule rule : eecaRulesByEntityName.getOrDefault(value.ed.fullEntityName, List.of()))
            if (rule.isOn(operation)) rules.add(rule);
        // With no matching rule the write runs directly and no transaction is begun here.
        if (rules.isEmpty()) {
            write.getAsBoolean();
            return;
        }
        ExecutionContextImpl eci = ecfi.getEci();
        org.cyrono.impl.context.TransactionFacadeImpl tf = ecfi.getTransactionFacade();
        // began is passed to commit and rollback, so they know whether this call started the
        // transaction.
        boolean began = tf.begin(null);
        try {
            EntityValue original = null;
            // The original record is read before the write, and only when some chosen rule asks
            // for it; a create has no earlier record to read.
            if (!"create".equals(operation) && rules.stream().anyMatch(EntityEcaRule::getOriginalValue))
                original = find(value.ed.fullEntityName).condition(value.getPrimaryKeys()).useCache(false).one();
            // When the write returns false, no rule runs and the transaction still commits.
            if (write.getAsBoolean()) {
                for (EntityEcaRule rule : rules) {
                    // Each rule gets its own map: the original fields go in first and the new
                    // values override them, so a field not set on the value shows its stored
                    // value.
                    Map<String, Object> context = new HashMap<>();
                    if (original != null) context.putAll(original.getMap());
                    context.putAll(value.valueMap);
                    context.put("eecaOperation", operation);
                    if (rule.getOriginalValue()) context.put("originalValue", original == null ? null : original.getMap());
                    rule.runIfMatches(context, eci);
                }
            }
        } catch (RuntimeException | Error t) {
            tf.rollback(began, "Error running entity ECA rules of " + value.ed.fullEntityName, t);
            throw t;
        }
        tf.commit(began);
    }

    private void loadEntityFiles(String baseLocation) {
        if (baseLocation == null) return;
        if (baseLocation.startsWith("file:")) baseLocation = baseLocation.substring(5);
        // Also lists .eecas.xml files; their children are eeca elements, so the element check
        // below skips them.
        File[] files = new File(baseLocation, "entity").listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) return;
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File file : files) {
            MNode root = MNode.parse(file);
            if (root == null) continue;
            for (MNode node : root.getChildren()) {
                if (!"entity".equals(node.getName()) && !"view-entity".equals(node.getName())) continue;
                addDefinition(new EntityDefinition(this, node));
            }
        }
    }

    private void addDefinition(EntityDefinition ed) {
        // A repeated full name replaces the earlier definition in the map.
        if (entityDefinitions.put(ed.fullEntityName, ed) != null)
            logger.warn("Entity {} defined more than once, the last definition is used", ed.fullEntityName);
        fullNameByShortName.putIfAbsent(ed.entityName, ed.fullEntityName);
    }

    /** Creates the tables (and the sequence table) that do not exist yet. */
    public void checkAllTables() { dbMeta.checkAllTables(); }

    // ---- definitions

    /** The definition by full or short name; null when unknown. */
    public EntityDefinition getEntityDefinition(String entityName) {
        if (entityName == null) return null;
        // Full name first, then short name. Only then is the database queried, and that happens
        // again on every lookup of a name that stays unknown.
        EntityDefinition ed = entityDefinitions.get(entityName);
        if (ed != null) return ed;
        String fullName = fullNameByShortName.get(entityName);
        if (fullName != null) return entityDefinitions.get(fullName);
        return loadDbViewEntity(entityName);
    }

    /** A view entity defined in the database (DbViewEntityMember, -KeyMap and -Alias records). */
    private EntityDefinition loadDbViewEntity(String name) {
        // Names containing "#" are never looked up in the database.
        if (!entityDefinitions.containsKey(DB_VIEW_MEMBER) || name.contains("#")) return null;
        // Cache is off so the definition is built from the current records.
        List<EntityValue> members = find(DB_VIEW_MEMBER).condition("dbViewEntityName", name).useCache(false).list();
        if (members.isEmpty()) return null;
        MNode node = new MNode("view-entity", new LinkedHashMap<>(Map.of("entity-name", name)));
        EntityDefinition firstMemberEd = null;
        for (EntityValue member : members) {
            Map<String, String> attrs = new LinkedHashMap<>();
            attrs.put("entity-alias", (String) member.get("entityAlias"));
            attrs.put("entity-name", (String) member.get("entityName"));
            if (member.get("joinFromAlias") != null) attrs.put("join-from-alias", (String) member.get("joinFromAlias"));
            // joinOptional "Y" maps to join-optional "true"; any other value gives an inner join.
            if ("Y".equals(member.get("joinOptional"))) attrs.put("join-optional", "true");
            MNode memberNode = node.append("member-entity", attrs);
            for (EntityValue km : find("cyrono.entity.view.DbViewEntityKeyMap").condition("dbViewEntityName", name)
                    .condition("entityAlias", member.get("entityAlias")).useCache(false).list()) {
                Map<String, String> kmAttrs = new LinkedHashMap<>();
                kmAttrs.put("field-name", (String) km.get("fieldName"));
                if (km.get("relatedFieldName") != null) kmAttrs.put("related", (String) km.get("relatedFieldName"));
                memberNode.append("key-map", kmAttrs);
            }
        }
        for (EntityValue alias : find("cyrono.entity.view.DbViewEntityAlias").condition("dbViewEntityName", name).useCache(false).list()) {
            Map<String, String> attrs = new LinkedHashMap<>();
            attrs.put("name", (String) alias.get("fieldAlias"));
            attrs.put("entity-alias", (String) alias.get("entityAlias"));
            if (alias.get("fieldName") != null) attrs.put("field", (String) alias.get("fieldName"));
            if (alias.get("functionName") != null) attrs.put("function", (String) alias.get("functionName"));
            node.append("alias", attrs);
        }
        // The first member is the one no other member joins from.
        List<MNode> memberNodes = new ArrayList<>(node.children("member-entity"));
        // The sort is stable, so members without a join-from-alias move to the front and the
        // others keep their order. Example: [b from a, a] becomes [a, b from a].
        memberNodes.sort((a, b) -> Boolean.compare(a.attribute("join-from-alias") != null, b.attribute("join-from-alias") != null));
        MNode ordered = new MNode("view-entity", new LinkedHashMap<>(Map.of("entity-name", name)));
        for (MNode m : memberNodes) ordered.append(m);
        for (MNode a : node.children("alias")) ordered.append(a);
        // The rebuilt node holds only members and aliases, so a database view has no relationships
        // and no condition.
        EntityDefinition ed = new EntityDefinition(this, ordered);
        ed.resolve();
        // Stored under the name as asked, not package-qualified, and marked so a cache clear can
        // drop it.
        entityDefinitions.put(name, ed);
        dbViewNames.put(name, Boolean.TRUE);
        return ed;
    }

    public boolean isEntityDefined(String entityName) { return getEntityDefinition(entityName) != null; }

    public Collection<String> getAllEntityNames() { return new TreeSet<>(entityDefinitions.keySet()); }

    public Collection<String> getAllNonViewEntityNames() {
        TreeSet<String> names = new TreeSet<>();
        for (EntityDefinition ed : entityDefinitions.values()) if (!ed.isViewEntity) names.add(ed.fullEntityName);
        return names;
    }

    /** Clears the cached rows of the entity; a database-defined view entity is read again on next use. */
    public void clearEntityDefinitionFromCache(String entityName) {
        if (entityName == null) return;
        // A database view is removed so the next lookup rebuilds it from the records; its rows are
        // then cleared under the given name.
        if (dbViewNames.remove(entityName) != null) entityDefinitions.remove(entityName);
        EntityDefinition ed = entityDefinitions.get(entityName);
        rowCache.remove(ed == null ? entityName : ed.fullEntityName);
    }

    /** Adds to each related entity the reverse (type many) of every type one relationship, unless it has one of that name. */
    public void createAllAutoReverseManyRelationships() {
        // Iterates over copies, since addReverseRelationship changes the lists and
        // getEntityDefinition can add database views.
        for (EntityDefinition ed : new ArrayList<>(entityDefinitions.values())) {
            for (RelationshipInfo ri : new ArrayList<>(ed.getRelationshipInfoList())) {
                if (!ri.isTypeOne()) continue;
                EntityDefinition relEd = getEntityDefinition(ri.relatedEntityName);
                if (relEd == null) continue;
                Map<String, String> reverseKeyMap = new LinkedHashMap<>();
                // Keys and values are swapped. Example: Order → Customer with customerId →
                // customerId gives Customer a type-many relationship to Order with the same title.
                for (Map.Entry<String, String> e : ri.keyMap.entrySet()) reverseKeyMap.put(e.getValue(), e.getKey());
                relEd.addReverseRelationship(new RelationshipInfo("many", ri.title, ed.fullEntityName, reverseKeyMap));
            }
        }
    }

    public EntityDbMeta getEntityDbMeta() { return dbMeta; }

    public EntityConditionFactoryImpl getConditionFactoryImpl() { return conditionFactory; }

    /** No query statistics are kept. */
    public void clearQueryStats() { }

    public synchronized EntityDataDocument getEntityDataDocument() {
        if (entityDataDocument == null) entityDataDocument = new EntityDataDocument(this);
        return entityDataDocument;
    }

    public synchronized EntityDataFeed getEntityDataFeed() {
        if (entityDataFeed == null) entityDataFeed = new EntityDataFeed(this);
        return entityDataFeed;
    }

    /**
     * Always the JVM default time zone.
     */
    public TimeZone getDatabaseTimeZone() { return TimeZone.getDefault(); }

    // ---- EntityFacade

    @Override
    public EntityFind find(String entityName) {
        EntityDefinition ed = getEntityDefinition(entityName);
        if (ed == null) throw new BaseArtifactException("Entity not found: " + entityName);
        return new EntityFindImpl(this, ed);
    }

    /**
     * A find from an XML-action element (entity-find, entity-find-one, entity-find-count): entity-name,
     * use-cache/cache, for-update, distinct, offset, limit, and the children select-field, order-by,
     * econdition, econditions, having-econditions, econdition-object, date-filter (left to the caller
     * for a cached find) and search-form-inputs. field-map children are left to the caller.
     */
    @Override
    public EntityFind find(MNode node) {
        ExecutionContextImpl eci = ecfi.getEci();
        Map<String, Object> context = eci.getContext();
        EntityFindImpl find = (EntityFindImpl) find(expand(node.attribute("entity-name")));
        // use-cache wins over cache; when both are absent the find keeps its default.
        String cache = node.attribute("use-cache") != null ? node.attribute("use-cache") : node.attribute("cache");
        if (cache != null) find.useCache("true".equals(cache));
        if (node.attribute("for-update") != null) find.forUpdate("true".equals(node.attribute("for-update")));
        if (node.attribute("distinct") != null) find.distinct("true".equals(node.attribute("distinct")));
        // Pure digits are parsed directly; anything else is evaluated as an expression in the
        // context.
        Integer offset = intValue(node.attribute("offset"), context), limit = intValue(node.attribute("limit"), context);
        if (offset != null) find.offset(offset);
        if (limit != null) find.limit(limit);
        for (MNode child : node.getChildren()) {
            switch (child.getName()) {
                case "select-field": find.selectField(expand(child.attribute("field-name"))); break;
                case "order-by": find.orderBy(expand(child.attribute("field-name"))); break;
                case "econdition": case "econditions": case "having-econditions": case "econdition-object":
                    find.condition(conditionFactory.makeActionCondition(child));
                    break;
                case "date-filter":
                    // A cached find skips date-filter, leaving it to the caller, because the
                    // cached rows are not limited by date.
                    if (!find.shouldCache()) find.condition(conditionFactory.makeActionCondition(child));
                    break;
                case "search-form-inputs": applySearchFormInputs(find, child, context); break;
                default: break;
            }
        }
        return find;
    }

    private String expand(String text) {
        if (text == null || !text.contains("${")) return text;
        return ecfi.getEci().getResource().expand(text, "");
    }

    private static Integer intValue(String text, Map<String, Object> context) {
        if (text == null || text.isBlank()) return null;
        // Example: "25" gives 25. An expression that yields "10 " is trimmed to 10; a non-numeric
        // result throws NumberFormatException.
        if (text.matches("\\d+")) return Integer.valueOf(text);
        Object value = EntityConditionFactoryImpl.evaluate(text, context);
        if (value == null) return null;
        return value instanceof Number n ? n.intValue() : Integer.valueOf(value.toString().trim());
    }

    /**
     * Conditions from search form parameters, for each field: name (with name_op equals, like,
     * contains, begins, empty or in; name_not and name_ic), name_from and name_thru; then orderByField
     * (else default-order-by) and, unless paginate="false", pageIndex/pageSize (default 20).
     */
    @SuppressWarnings("unchecked")
    private void applySearchFormInputs(EntityFindImpl find, MNode node, Map<String, Object> context) {
        // Uses the whole context unless input-fields-map evaluates to a Map.
        Map<String, Object> inputs = context;
        if (node.attribute("input-fields-map") != null) {
            Object value = EntityConditionFactoryImpl.evaluate(node.attribute("input-fields-map"), context);
            if (value instanceof Map<?, ?> m) inputs = (Map<String, Object>) m;
        }
        for (String fieldName : find.ed.getAllFieldNames()) {
            Object value = inputs.get(fieldName);
            // A missing _op means equals, and an unknown op also falls through to equals.
            String op = inputs.get(fieldName + "_op") == null ? "equals" : inputs.get(fieldName + "_op").toString();
            boolean not = isTrue(inputs.get(fieldName + "_not"));
            boolean ic = isTrue(inputs.get(fieldName + "_ic"));
            EntityCondition condition = null;
            // The empty op applies even when there is no value; every other op needs a non-empty
            // value.
            if ("empty".equals(op)) {
                condition = new EntityConditionImpl.FieldValueCondition(fieldName, not ? "IS NOT NULL" : "IS NULL", null, false);
            } else if (!EntityConditionFactoryImpl.isEmpty(value)) {
                switch (op) {
                    case "like": condition = new EntityConditionImpl.FieldValueCondition(fieldName, not ? "NOT LIKE" : "LIKE", value, false); break;
                    // Example: value "ab" with contains gives LIKE "%ab%", and with begins gives
                    // LIKE "ab%"; like passes the value as given.
                    case "contains": condition = new EntityConditionImpl.FieldValueCondition(fieldName, not ? "NOT LIKE" : "LIKE", "%" + value + "%", false); break;
                    case "begins": condition = new EntityConditionImpl.FieldValueCondition(fieldName, not ? "NOT LIKE" : "LIKE", value + "%", false); break;
                    case "in": condition = new EntityConditionImpl.FieldValueCondition(fieldName, not ? "NOT IN" : "IN", value, false); break;
                    default: condition = new EntityConditionImpl.FieldValueCondition(fieldName, not ? "<>" : "=", value, false);
                }
            }
            if (condition != null) find.condition(ic ? condition.ignoreCase() : condition);
            // _from is inclusive (>=) and _thru exclusive (<); both are added on top of the main
            // condition.
            Object from = inputs.get(fieldName + "_from"), thru = inputs.get(fieldName + "_thru");
            if (!EntityConditionFactoryImpl.isEmpty(from)) find.condition(new EntityConditionImpl.FieldValueCondition(fieldName, ">=", from, false));
            if (!EntityConditionFactoryImpl.isEmpty(thru)) find.condition(new EntityConditionImpl.FieldValueCondition(fieldName, "<", thru, false));
        }
        Object orderByField = inputs.get("orderByField");
        // orderByField from the inputs wins over the node's default-order-by.
        if (!EntityConditionFactoryImpl.isEmpty(orderByField)) find.orderBy(orderByField.toString());
        else if (node.attribute("default-order-by") != null) find.orderBy(expand(node.attribute("default-order-by")));
        if (!"false".equals(node.attribute("paginate"))) {
            Object pageIndex = inputs.get("pageIndex"), pageSize = inputs.get("pageSize");
            // Example: pageIndex 2 and pageSize 20 give offset(2, 20); the defaults are index 0
            // and size 20. A non-numeric value throws NumberFormatException.
            int index = EntityConditionFactoryImpl.isEmpty(pageIndex) ? 0 : Integer.parseInt(pageIndex.toString().trim());
            int size = EntityConditionFactoryImpl.isEmpty(pageSize) ? 20 : Integer.parseInt(pageSize.toString().trim());
            find.offset(index, size);
        }
    }

    private static boolean isTrue(Object value) {
        // Only the strings "Y" and "true" count as true.
        return value != null && ("Y".equals(value.toString()) || "true".equals(value.toString()));
    }

    @Override
    public EntityValue makeValue(String entityName) {
        EntityDefinition ed = getEntityDefinition(entityName);
        if (ed == null) throw new BaseArtifactException("Entity not found: " + entityName);
        return makeValueImpl(ed);
    }

    EntityValueBase makeValueImpl(EntityDefinition ed) { return new EntityValueImpl(this, ed); }

    @Override
    public EntityConditionFactory getConditionFactory() { return conditionFactory; }

    @Override
    public EntityDataLoader makeDataLoader() { return new EntityDataLoaderImpl(this); }

    @Override
    public EntityDataWriter makeDataWriter() { return new EntityDataWriterImpl(this); }

    /** A new connection of the datasource (there is one group); the caller closes it. */
    @Override
    public Connection getConnection(String groupName) {
        try {
            return ecfi.getDataSource().getConnection();
        } catch (SQLException e) {
            throw new BaseArtifactException("Could not get a database connection: " + e.getMessage(), e);
        }
    }

    /**
     * The next id of the named sequence, from a bank of ids reserved in the sequence table (bankSize,
     * default 50, at a time; the first id is 100000). With staggerMax above 1 a random 1..staggerMax
     * ids are skipped.
     */
    @Override
    public synchronized String sequencedIdPrimary(String seqName, Long staggerMax, Long bankSize) {
        // Example: staggerMax 10 gives a stagger of 1 to 10; null, or any value up to 1, gives 1,
        // which means the next id with no skip.
        long stagger = staggerMax != null && staggerMax > 1 ? 1 + ThreadLocalRandom.current().nextLong(staggerMax) : 1;
        // The bank is at least as large as the stagger, so one reservation always covers the skip;
        // with no bankSize it is 50.
        long size = Math.max(bankSize != null && bankSize > 0 ? bankSize : 50, stagger);
        long[] bank = sequenceBanks.get(seqName);
        // A new bank is reserved when the staggered id would pass the bank's last id, and the old
        // bank's leftover ids are dropped. Example: bank {100048, 100049} with stagger 3 needs
        // 100050, so a new bank is reserved.
        if (bank == null || bank[0] + stagger - 1 > bank[1]) {
            bank = dbMeta.reserveSequenceBank(seqName, size);
            sequenceBanks.put(seqName, bank);
        }
        // Example: bank {100000, 100049} with stagger 1 returns 100000 and leaves {100001,
        // 100049}; ids skipped by a stagger are never handed out.
        long id = bank[0] + stagger - 1;
        bank[0] = id + 1;
        return String.valueOf(id);
    }

    @Override
    public ArrayList<Map> getDataDocuments(String dataDocumentId, EntityCondition condition, Timestamp fromUpdateStamp,
                                           Timestamp thruUpdatedStamp) {
        return getEntityDataDocument().getDataDocuments(dataDocumentId, condition, fromUpdateStamp, thruUpdatedStamp);
    }

    // ---- engine internals

    Connection getConnection() { return ecfi.getTransactionFacade().getConnection(); }

    /**
     * Every connection taken through getConnection is handed back here.
     */
    void releaseConnection(Connection con) { ecfi.getTransactionFacade().releaseConnection(con); }

    boolean isTransactionInPlace() { return ecfi.getTransactionFacade().isTransactionInPlace(); }

    /**
     * Uses the user's now timestamp when one is set; when none is set or reading it throws, the
     * system time is used.
     */
    Timestamp nowTimestamp() {
        try {
            Timestamp now = ecfi.getEci().getUser().getNowTimestamp();
            if (now != null) return now;
        } catch (RuntimeException e) {
            logger.debug("No user time, using the system time", e);
        }
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Null when there is no user context or reading the locale throws.
     */
    Locale userLocale() {
        try {
            return ecfi.getEci().getUser().getLocale();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void setParameters(PreparedStatement ps, List<EntityConditionImpl.Param> params) throws SQLException {
        // JDBC parameter indexes start at 1, so parameter i goes to position i + 1.
        for (int i = 0; i < params.size(); i++)
            EntityJavaUtil.setParameter(ps, i + 1, params.get(i).value(), params.get(i).fieldInfo());
    }

    int executeUpdate(EntityDefinition ed, String sql, List<EntityConditionImpl.Param> params, String action) {
        Connection con = getConnection();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            setParameters(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new BaseArtifactException("Error " + action + " " + ed.fullEntityName + ": " + e.getMessage(), e);
        } finally {
            releaseConnection(con);
            clearCache(ed);
        }
    }

    /**
     * Null means nothing is cached for the key, unlike a cached empty list.
     */
    List<Map<String, Object>> getCachedRows(String fullEntityName, String key) {
        Map<String, List<Map<String, Object>>> entityCache = rowCache.get(fullEntityName);
        return entityCache == null ? null : entityCache.get(key);
    }

    void putCachedRows(EntityDefinition ed, String key, List<Map<String, Object>> rows) {
        rowCache.computeIfAbsent(ed.fullEntityName, k -> new ConcurrentHashMap<>()).put(key, rows);
    }

    /** Drops the cached rows of the entity and of every view entity. */
    void clearCache(EntityDefinition ed) {
        // Every view's rows are cleared too, since a view may read this entity's table.
        rowCache.remove(ed.fullEntityName);
        for (EntityDefinition other : entityDefinitions.values()) if (other.isViewEntity) rowCache.remove(other.fullEntityName);
    }

    /** Every definition, for the data writer and db meta. */
    Collection<EntityDefinition> allDefinitions() { return entityDefinitions.values(); }
}
