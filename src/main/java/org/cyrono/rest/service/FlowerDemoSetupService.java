/*
 * Prepares a fixed demonstration dataset of two organizations and four people in an isolated suite
 * database, and reports whether that preparation exists and is still intact. A JSON template
 * loaded from the classpath drives every step. status() looks for a stored preparation record:
 * without one it requires the database to be untouched, and with one it re-verifies the
 * organizations, accounts, permissions and employment links. initialize() runs status() first,
 * then inside one transaction creates a one-off preparation login, builds the organizations with
 * zeroed ledger balances and the actors with their group permissions, disables that login and
 * stores the record as a user preference. Both public methods are synchronized, open and destroy
 * their own execution context, and restore authorization only if it was enabled on entry.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class FlowerDemoSetupService {
    /**
     * Preference key under the "_NA_" user that holds the JSON preparation record; initialize()
     * writes it and state() reads it back.
     */
    static final String STATE_KEY = "magicball.flower-demo.preparation";
    /**
     * Joined to a random UUID with its dashes removed to name the throwaway login that
     * initialize() creates and disables.
     */
    static final String PREPARATION_USERNAME_PREFIX = "mb74.preparation.";
    /**
     * Schema tag written into the preparation record; state() rejects a record carrying any other
     * value instead of migrating it.
     */
    private static final String STATE_SCHEMA = "magicball.flower-demo-preparation/v1";
    /**
     * Hashes recorded by preparations whose slice version was 0.1.2-draft; the legacy check also
     * requires the current template's template and overlay hashes to equal these entries.
     */
    private static final Map<String, String> LEGACY_CASE_01_V012_HASHES = Map.of(
            "identity", "sha256:4e3442737694251a1ae9b2a98c1f47d0f697feaf0605a0b23e926bfc97056f04",
            "template", "sha256:82757fc8396575103caedada33ab493388987fa850531595a3d46ae8446ee6f3",
            "slice", "sha256:1b3b1a7a61771a2548abe2556d97e0ce0ce8c45b0a38c7f485953bb79df251f0",
            "overlay", "sha256:c14020bd92e31aac8fbf1f84c7b82d657d2152d07ad078e1e67f0890c2511421");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Six period-balance columns, each set to zero on every GlAccountOrgTimePeriod row that
     * prepareOrganizations creates.
     */
    private static final List<String> BALANCE_FIELDS = List.of("beginningBalance", "endingBalance",
            "postedDebits", "postedCredits", "postedDebitsNoClosing", "postedCreditsNoClosing");
    private final ExecutionContextFactory ecf;
    /**
     * Parsed template, shared by all calls and placed as-is in every status response under
     * "template".
     */
    private final Map<String, Object> template;
    private final CapabilityAuthorizationGovernanceService capabilities;

    /**
     * Loads the bundled template and builds its own capability service; a missing, unreadable or
     * invalid template throws IllegalStateException, so no instance is created.
     */
    public FlowerDemoSetupService(ExecutionContextFactory ecf) {
        this(ecf, readTemplate(), new CapabilityAuthorizationGovernanceService(ecf));
    }

    /**
     * Package-visible constructor: accepts only a case-01/v1 template in USD with Asia/Shanghai
     * business time and exactly 2 organizations, 4 actors and 3 GL account rows; rows() also
     * throws if any of those keys is absent or not a list.
     */
    FlowerDemoSetupService(ExecutionContextFactory ecf, Map<String, Object> template,
                           CapabilityAuthorizationGovernanceService capabilities) {
        this.ecf = ecf;
        this.template = template;
        this.capabilities = capabilities;
        if (!"flower-supply-chain.case-01/v1".equals(template.get("templateId"))
                || !"USD".equals(template.get("currencyUomId"))
                || !"Asia/Shanghai".equals(template.get("businessTimeZone"))
                || rows(template, "organizations").size() != 2
                || rows(template, "actors").size() != 4
                || rows(template, "case01GlAccounts").size() != 3) {
            throw new IllegalStateException("城市鲜花演示模板不完整。");
        }
    }

    /**
     * Read-only check: with no stored record the database must still be untouched, and with one
     * every prepared fact must still hold; any mismatch throws IllegalStateException instead of
     * reporting not-ready.
     */
    public synchronized Map<String, Object> status() {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz() reports whether authorization was already off, and the finally block
        // re-enables it only when this call turned it off.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The instance id returned here must match the suiteInstanceId stored in the record,
            // or state() rejects the record.
            String instanceId = SuiteDemoEnvironment.requireIsolatedDatabase(ecf, ec);
            Map<String, Object> prepared = state(ec, instanceId);
            if (prepared == null) {
                requireFresh(ec);
            } else {
                verifyPrepared(ec, prepared);
            }
            return response(ec, instanceId, prepared);
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns at once when already prepared, so the password is checked only on a real first run.
     * An 11-character password, or a 12-character one whose confirmation differs, is rejected
     * before anything is created.
     */
    public synchronized Map<String, Object> initialize(String password, String confirmation) {
        // status() uses and destroys its own context before the transaction below starts; its
        // businessDate, today's date in the template time zone, is carried into the record.
        Map<String, Object> current = status();
        if (Boolean.TRUE.equals(current.get("ready"))) return current;
        if (password == null || password.length() < 12 || password.length() > 128
                || !password.equals(confirmation)) {
            throw new IllegalArgumentException("演示财务密码需为 12–128 位，且两次输入一致。");
        }
        // Runs before this method opens its context and transaction, so both ledger permissions
        // are registered before any actor is granted them.
        ensureLedgerCapabilities();
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        boolean loggedIn = false;
        try {
            String instanceId = SuiteDemoEnvironment.requireIsolatedDatabase(ecf, ec);
            // Begins with a 300-second timeout; a false result is treated as not owning the
            // transaction, and preparation stops because commit and rollback here must cover the
            // whole unit.
            began = ec.getTransaction().begin(300);
            if (!began) throw new IllegalStateException("演示环境准备需要独立事务。");
            // Reads the record again inside the transaction; if one appeared after status() ran,
            // it is verified and returned instead of preparing twice.
            Map<String, Object> existing = state(ec, instanceId);
            if (existing != null) {
                verifyPrepared(ec, existing);
                ec.getTransaction().commit();
                return response(ec, instanceId, existing);
            }
            requireFresh(ec);
            // The random password is never returned; the login below makes the following service
            // calls run as this identity until it is disabled.
            String preparationPassword = randomPassword();
            String preparationUsername = PREPARATION_USERNAME_PREFIX + UUID.randomUUID().toString().replace("-", "");
            String preparationUserId = text(call(ec, "org.cyrono.impl.UserServices.create#UserAccount", map(
                    "username", preparationUsername,
                    "userFullName", "城市鲜花演示环境准备（完成后禁用）",
                    "newPassword", preparationPassword,
                    "newPasswordVerify", preparationPassword,
                    "requirePasswordChange", "N")).get("userId"));
            if (preparationUserId.isBlank() || !ec.getUser().loginUser(preparationUsername, preparationPassword)) {
                throw new IllegalStateException("演示环境准备身份创建失败。");
            }
            loggedIn = true;
            String businessDate = text(current.get("businessDate"));
            // One day before now.
            Timestamp effective = Timestamp.from(Instant.now().minusSeconds(24 * 60 * 60));
            // Organizations are created first because the actors' employment relationships point
            // at their party ids.
            prepareOrganizations(ec, businessDate);
            // The effective timestamp, a day in the past, becomes the fromDate of group
            // permissions, memberships and relationships, so verifyPrepared's from <= now test
            // passes at once.
            Map<String, Object> userIds = prepareActors(ec, effective, password);
            // The preparation identity is disabled before the record is written, because
            // verifyPrepared requires it to be disabled.
            call(ec, "update#cyrono.security.UserAccount", map(
                    "userId", preparationUserId, "disabled", "Y"));

            // Versions and source hashes are stored so that state() can later tell whether this
            // preparation still matches the bundled template.
            Map<String, Object> prepared = map("schemaVersion", STATE_SCHEMA,
                    "templateId", template.get("templateId"), "suiteInstanceId", instanceId,
                    "businessDate", businessDate, "preparedAt", Instant.now().toString(),
                    "userIds", userIds, "preparationUserId", preparationUserId,
                    "identityVersion", template.get("identityVersion"),
                    "templateVersion", template.get("templateVersion"),
                    "sliceVersion", template.get("sliceVersion"),
                    "sourceHashes", template.get("sourceHashes"));
            // Stored under "_NA_", which requireFresh excludes from its user count, so the record
            // is not tied to any real account.
            call(ec, "create#cyrono.security.UserPreference", map(
                    "userId", "_NA_", "preferenceKey", STATE_KEY,
                    "preferenceValue", JSON.writeValueAsString(prepared)));
            // Verifies inside the transaction before committing; a failed check throws and
            // everything created above is rolled back.
            verifyPrepared(ec, prepared);
            // Catches error messages left in the context by steps that do not go through call().
            if (ec.getMessage().hasError()) throw new IllegalStateException("演示环境基础数据准备未完成。");
            // Logs out before commit so the context keeps no session for the now-disabled
            // identity.
            ec.getUser().logoutUser();
            loggedIn = false;
            ec.getTransaction().commit();
            return response(ec, instanceId, prepared);
        } catch (Exception error) {
            try {
                if (loggedIn) {
                    ec.getUser().logoutUser();
                    loggedIn = false;
                }
            } finally {
                if (began) ec.getTransaction().rollback("Fixed flower demonstration preparation failed", error);
            }
            if (error instanceof IllegalArgumentException invalid) throw invalid;
            if (error instanceof IllegalStateException unavailable) throw unavailable;
            throw new IllegalStateException("演示环境准备失败，未保存部分数据，请重试。", error);
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Registers the read and governed ledger permissions that actors may receive; any result whose
     * status is not "active" aborts preparation before data is written.
     */
    private void ensureLedgerCapabilities() {
        CapabilityAuthorizationGovernanceService.CapabilityDefinition read = new CapabilityAuthorizationGovernanceService.CapabilityDefinition(
                "commercial.ledger-read", "COMMERCIAL_LEDGER_READ",
                "Read exact-organization accounting transactions, entries and fiscal balances",
                ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                "commercial-ledger-read");
        CapabilityAuthorizationGovernanceService.CapabilityDefinition write = new CapabilityAuthorizationGovernanceService.CapabilityDefinition(
                "commercial.ledger-governed", "COMMERCIAL_LEDGER_GOVERNED",
                "Record an explicitly approved organization capital investment through native ledger authority",
                ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                "commercial-capital-investment-receipt");
        for (CapabilityAuthorizationGovernanceService.CapabilityDefinition definition : List.of(read, write)) {
            if (!"active".equals(capabilities.ensureCapability(definition).get("status")))
                throw new IllegalStateException("演示财务能力配置未就绪，请重试。");
        }
    }

    /**
     * The database counts as fresh only if all five counts are zero: no user but "_NA_", no ADMIN
     * or ADMIN_ADV membership, no accounting transactions, and no internal-organization role or
     * accounting preference except on DefaultSettings. useCache(false) makes each count read the
     * database.
     */
    private void requireFresh(ExecutionContext ec) {
        if (ec.getEntity().find("cyrono.security.UserAccount")
                .condition("userId", EntityCondition.ComparisonOperator.NOT_EQUAL, "_NA_")
                .useCache(false).count() != 0
                || ec.getEntity().find("cyrono.security.UserGroupMember")
                .condition("userGroupId", EntityCondition.ComparisonOperator.IN, List.of("ADMIN", "ADMIN_ADV"))
                .useCache(false).count() != 0
                || ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").useCache(false).count() != 0
                || ec.getEntity().find("mantle.party.PartyRole").condition("roleTypeId", "OrgInternal")
                .condition("partyId", EntityCondition.ComparisonOperator.NOT_EQUAL, "DefaultSettings")
                .useCache(false).count() != 0
                || ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                .condition("organizationPartyId", EntityCondition.ComparisonOperator.NOT_EQUAL, "DefaultSettings")
                .useCache(false).count() != 0) {
            throw new IllegalStateException("此演示环境已有账户或业务数据，不能重新初始化或接管，请恢复原环境。");
        }
        // Collects the six template party ids, two organizations and four actors; if any already
        // exists, earlier data was left without a preparation record.
        List<String> partyIds = new ArrayList<>();
        for (Map<String, Object> organization : rows(template, "organizations")) partyIds.add(text(organization.get("partyId")));
        for (Map<String, Object> actor : rows(template, "actors")) partyIds.add(text(actor.get("partyId")));
        if (ec.getEntity().find("mantle.party.Party")
                .condition("partyId", EntityCondition.ComparisonOperator.IN, partyIds)
                .useCache(false).count() != 0) {
            throw new IllegalStateException("演示企业或人员已存在且缺少原准备记录，请恢复原环境。");
        }
    }

    /**
     * Checks preconditions before creating anything: the accounting time-zone setting type must
     * exist, and each account's mapping must be one of the three capital-investment types and
     * exist as an Enumeration.
     */
    private void prepareOrganizations(ExecutionContext ec, String businessDate) {
        if (ec.getEntity().find("mantle.party.PartySettingType")
                .condition("partySettingTypeId", "OrgAccountingTimeZone").one() == null) {
            throw new IllegalStateException("原生会计时区配置缺失。");
        }
        // Only the native capital investment mappings are accepted.
        for (Map<String, Object> account : rows(template, "case01GlAccounts")) {
            String mapping = text(account.get("mappingTypeEnumId"));
            if (!List.of("GatCapitalInvestmentBank", "GatCapitalInvestmentCapital",
                    "GatCapitalInvestmentPremium").contains(mapping)
                    || ec.getEntity().find("cyrono.basic.Enumeration")
                    .condition("enumId", mapping).one() == null) {
                throw new IllegalStateException("原生股东投资科目映射缺失。");
            }
        }
        for (Map<String, Object> organization : rows(template, "organizations")) {
            String id = text(organization.get("partyId"));
            call(ec, "mantle.party.PartyServices.create#Organization", map(
                    "partyId", id, "pseudoId", id,
                    "organizationName", organization.get("organizationName"),
                    "roleTypeId", "OrgInternal"));
            call(ec, "create#mantle.party.PartySetting", map(
                    "partyId", id, "partySettingTypeId", "OrgAccountingTimeZone",
                    "settingValue", template.get("businessTimeZone")));
            // Copies the accounting setup from DefaultSettings; startYear is the first four
            // characters, the year, of the yyyy-MM-dd business date.
            call(ec, "mantle.ledger.LedgerServices.init#PartyAccountingConfiguration", map(
                    "organizationPartyId", id, "sourcePartyId", "DefaultSettings",
                    "baseCurrencyUomId", template.get("currencyUomId"), "realTimeGlSummary", "Y",
                    "startYear", businessDate.substring(0, 4)));
            // Every GL account configuration copied for the organization must start with a zero
            // posted balance, not only the three template accounts.
            for (EntityValue configuration : ec.getEntity().find("mantle.ledger.account.GlAccountOrganization")
                    .condition("organizationPartyId", id).useCache(false).list()) {
                requireZero(configuration.get("postedBalance"));
            }
            // Fiscal periods are expected from the accounting initialization above; with none, no
            // period balances could be seeded.
            List<EntityValue> periods = ec.getEntity().find("mantle.party.time.TimePeriod")
                    .condition("partyId", id).useCache(false).list();
            if (periods.isEmpty()) throw new IllegalStateException("演示组织财政期间缺失。");
            for (Map<String, Object> account : rows(template, "case01GlAccounts")) {
                String accountId = text(account.get("glAccountId"));
                EntityValue configuration = ec.getEntity().find("mantle.ledger.account.GlAccountOrganization")
                        .condition("organizationPartyId", id).condition("glAccountId", accountId)
                        .useCache(false).one();
                if (configuration == null) throw new IllegalStateException("演示组织股东投资会计科目缺失。");
                requireZero(configuration.get("postedBalance"));
                // A null balance passes requireZero, and this write stores an explicit zero in its
                // place.
                configuration.set("postedBalance", BigDecimal.ZERO).update();
                // Maps this organization's capital-investment account type to the template
                // account.
                call(ec, "create#mantle.ledger.config.GlAccountTypeDefault", map(
                        "organizationPartyId", id,
                        "glAccountTypeEnumId", account.get("mappingTypeEnumId"),
                        "glAccountId", accountId));
                // Seeds one zeroed balance row per fiscal year, quarter or month period and skips
                // other period types; a closed fiscal period aborts preparation.
                for (EntityValue period : periods) {
                    if (!List.of("FiscalYear", "FiscalQuarter", "FiscalMonth")
                            .contains(period.getString("timePeriodTypeId"))) continue;
                    if ("Y".equals(period.getString("isClosed")))
                        throw new IllegalStateException("演示初始化不能使用关闭的财政期间。");
                    Map<String, Object> balance = map(
                            "organizationPartyId", id, "glAccountId", accountId,
                            "timePeriodId", period.get("timePeriodId"));
                    for (String field : BALANCE_FIELDS) balance.put(field, BigDecimal.ZERO);
                    call(ec, "create#mantle.ledger.account.GlAccountOrgTimePeriod", balance);
                }
            }
        }
    }

    /**
     * Returns username to userId in template order; initialize() stores the map in the record,
     * where verifyPrepared looks each actor up by username.
     */
    private Map<String, Object> prepareActors(ExecutionContext ec, Timestamp effective, String financePassword) {
        Map<String, Object> ids = new LinkedHashMap<>();
        for (Map<String, Object> actor : rows(template, "actors")) {
            String partyId = text(actor.get("partyId"));
            // At least one role is required; the first is passed when the person is created.
            List<String> roles = strings(actor, "nativeRoleTypeIds");
            call(ec, "mantle.party.PartyServices.create#Person", map(
                    "partyId", partyId, "pseudoId", partyId,
                    "lastName", actor.get("lastName"), "firstName", actor.get("firstName"),
                    "roleTypeId", roles.get(0)));
            // Each role is created only if missing, since the person may already hold the first
            // role and duplicates in the list must not create a second row.
            for (String role : roles) {
                if (ec.getEntity().find("mantle.party.PartyRole").condition("partyId", partyId)
                        .condition("roleTypeId", role).one() == null) {
                    call(ec, "create#mantle.party.PartyRole", map("partyId", partyId, "roleTypeId", role));
                }
            }
            // Only the finance operator gets the caller's password; every other actor gets a
            // random one that is never returned.
            String password = "financeOperatorAccount".equals(actor.get("alias"))
                    ? financePassword : randomPassword();
            String userId = text(call(ec, "org.cyrono.impl.UserServices.create#UserAccount", map(
                    "partyId", partyId, "username", actor.get("username"),
                    "userFullName", actor.get("displayName"), "newPassword", password,
                    "newPasswordVerify", password, "disabled", "N",
                    "requirePasswordChange", "N")).get("userId"));
            if (userId.isBlank()) throw new IllegalStateException("演示业务账户创建失败。");
            ids.put(text(actor.get("username")), userId);
            call(ec, "org.cyrono.impl.UserServices.update#UserAccount", map(
                    "userId", userId, "userFullName", actor.get("displayName")));
            String groupId = text(actor.get("groupId"));
            // Admin groups are refused here, and requireFresh and verifyPrepared also reject admin
            // membership.
            if ("ADMIN".equals(groupId) || "ADMIN_ADV".equals(groupId)) {
                throw new IllegalStateException("演示业务账户不能成为管理员。");
            }
            // A blank group means the actor gets no membership, and its permissions list is not
            // read.
            if (!groupId.isBlank()) {
                if (ec.getEntity().find("cyrono.security.UserGroup")
                        .condition("userGroupId", groupId).one() == null) {
                    call(ec, "create#cyrono.security.UserGroup", map(
                            "userGroupId", groupId, "description", "城市鲜花演示财务权限"));
                }
                for (String permission : strings(actor, "permissions")) {
                    // Only the two ledger permissions may be granted; any other entry aborts the
                    // whole preparation.
                    if (!List.of("COMMERCIAL_LEDGER_READ", "COMMERCIAL_LEDGER_GOVERNED").contains(permission))
                        throw new IllegalStateException("演示账户请求了范围以外的权限。");
                    // Permission and group-permission rows are created only when absent, since
                    // several actors can share a group.
                    if (ec.getEntity().find("cyrono.security.UserPermission")
                            .condition("userPermissionId", permission).one() == null) {
                        call(ec, "create#cyrono.security.UserPermission", map(
                                "userPermissionId", permission, "description", permission));
                    }
                    if (ec.getEntity().find("cyrono.security.UserGroupPermission")
                            .condition("userGroupId", groupId)
                            .condition("userPermissionId", permission).one() == null) {
                        call(ec, "create#cyrono.security.UserGroupPermission", map(
                                "userGroupId", groupId, "userPermissionId", permission,
                                "fromDate", effective));
                    }
                }
                call(ec, "create#cyrono.security.UserGroupMember", map(
                        "userGroupId", groupId, "userId", userId, "fromDate", effective));
            }
            // Links the person as Employee to each listed organization; verifyPrepared later
            // requires every one of these links to be active.
            for (String organizationId : strings(actor, "organizationPartyIds")) {
                call(ec, "create#mantle.party.PartyRelationship", map(
                        "relationshipTypeEnumId", "PrtEmployee", "fromPartyId", partyId,
                        "fromRoleTypeId", "Employee", "toPartyId", organizationId,
                        "toRoleTypeId", "OrgInternal", "fromDate", effective));
            }
        }
        return ids;
    }

    /**
     * Returns null only when no record exists. A record with the wrong schema, template, instance,
     * userIds shape, date formats or source hashes throws instead, so a damaged record never leads
     * to re-initialization.
     */
    private Map<String, Object> state(ExecutionContext ec, String instanceId) {
        EntityValue preference = ec.getEntity().find("cyrono.security.UserPreference")
                .condition("userId", "_NA_").condition("preferenceKey", STATE_KEY).useCache(false).one();
        if (preference == null) return null;
        try {
            Map<String, Object> prepared = JSON.readValue(preference.getString("preferenceValue"),
                    new TypeReference<>() {});
            if (!STATE_SCHEMA.equals(prepared.get("schemaVersion"))
                    || !"flower-supply-chain.case-01/v1".equals(prepared.get("templateId"))
                    || !instanceId.equals(prepared.get("suiteInstanceId"))
                    || !(prepared.get("userIds") instanceof Map<?, ?>)) {
                throw new IllegalStateException("原演示准备记录与环境不一致，请恢复原环境。");
            }
            // Both parses only validate format, and their DateTimeException is caught below;
            // preparedAt must be an ISO instant as written by Instant.toString().
            LocalDate.parse(text(prepared.get("businessDate")));
            Instant.parse(text(prepared.get("preparedAt")));
            if (!(prepared.get("sourceHashes") instanceof Map<?, ?> preparedHashes)
                    || !(template.get("sourceHashes") instanceof Map<?, ?> templateHashes)) {
                throw new IllegalStateException("原演示基础模板来源记录缺失，请恢复原环境。");
            }
            // The current baseline needs all three versions and all four hashes to be equal; a key
            // missing on both sides compares equal because Objects.equals(null, null) is true.
            boolean currentBaseline = Objects.equals(template.get("identityVersion"), prepared.get("identityVersion"))
                    && Objects.equals(template.get("templateVersion"), prepared.get("templateVersion"))
                    && Objects.equals(template.get("sliceVersion"), prepared.get("sliceVersion"))
                    && List.of("identity", "template", "slice", "overlay").stream().allMatch(source ->
                    Objects.equals(templateHashes.get(source), preparedHashes.get(source)));
            if (!currentBaseline && !isSupportedLegacyCase01Baseline(prepared, preparedHashes)) {
                throw new IllegalStateException("原演示基础模板来源不兼容，请恢复原环境；不能重新初始化或覆盖原数据。");
            }
            return prepared;
        } catch (IOException | DateTimeException error) {
            throw new IllegalStateException("原演示准备记录损坏，请恢复原环境。", error);
        }
    }

    /**
     * Accepts an older record only when the bundled template is exactly the 0.1.1 / 0.1.2 / 0.1.4
     * release with these hashes and the record shows identity 0.1.1 and template 0.1.2. Its slice
     * version picks the expected hash set: 0.1.2 or 0.1.3, while any other version yields an empty
     * set and false. One differing hash also gives false.
     */
    private boolean isSupportedLegacyCase01Baseline(Map<String, Object> prepared, Map<?, ?> preparedHashes) {
        // state() has already confirmed that the template's sourceHashes is a Map.
        Map<?, ?> target = (Map<?, ?>) template.get("sourceHashes");
        if (!"0.1.1-draft".equals(template.get("identityVersion"))
                || !"0.1.2-draft".equals(template.get("templateVersion"))
                || !"0.1.4-draft".equals(template.get("sliceVersion"))
                || !"sha256:92d9d2a2f633fdb7165fbf4a3d762d9533d3d297a7cec4d00012cc053c2a8fbc".equals(target.get("slice"))
                || !"sha256:c227dd0bd07f4bc4f476f8e85273c95c737c78a7c5cedf5547fb1c4ef1c5045b".equals(target.get("identity"))
                || !LEGACY_CASE_01_V012_HASHES.get("template").equals(target.get("template"))
                || !LEGACY_CASE_01_V012_HASHES.get("overlay").equals(target.get("overlay"))
                || !"0.1.1-draft".equals(prepared.get("identityVersion"))
                || !"0.1.2-draft".equals(prepared.get("templateVersion"))) return false;
        Map<String, String> known = "0.1.2-draft".equals(prepared.get("sliceVersion"))
                ? LEGACY_CASE_01_V012_HASHES
                : "0.1.3-draft".equals(prepared.get("sliceVersion"))
                ? Map.of("identity", "sha256:c227dd0bd07f4bc4f476f8e85273c95c737c78a7c5cedf5547fb1c4ef1c5045b",
                "slice", "sha256:ade6ab63464a9739238d308d9ad1313e2310357c296e976b29091411e1ba8314",
                "template", LEGACY_CASE_01_V012_HASHES.get("template"),
                "overlay", LEGACY_CASE_01_V012_HASHES.get("overlay"))
                : Map.of();
        return !known.isEmpty() && known.entrySet().stream().allMatch(
                entry -> Objects.equals(entry.getValue(), preparedHashes.get(entry.getKey())));
    }

    /**
     * Checks, from database reads, that each organization and its accounting preference exist,
     * that each actor's enabled account matches the recorded id, username and party, that its
     * ledger permissions and admin status are as expected, that its employment links are active,
     * and that the preparation login is disabled.
     */
    private void verifyPrepared(ExecutionContext ec, Map<String, Object> prepared) {
        Map<?, ?> userIds = (Map<?, ?>) prepared.get("userIds");
        for (Map<String, Object> organization : rows(template, "organizations")) {
            String id = text(organization.get("partyId"));
            if (ec.getEntity().find("mantle.party.Organization").condition("partyId", id)
                    .useCache(false).one() == null
                    || ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                    .condition("organizationPartyId", id).useCache(false).one() == null) {
                throw new IllegalStateException("原演示企业或会计配置缺失，请恢复原环境，不要重新初始化。");
            }
        }
        for (Map<String, Object> actor : rows(template, "actors")) {
            // A username missing from the map becomes "" through text() and fails the blank check
            // below.
            String userId = text(userIds.get(actor.get("username")));
            EntityValue account = ec.getEntity().find("cyrono.security.UserAccount")
                    .condition("userId", userId).condition("username", actor.get("username"))
                    .condition("partyId", actor.get("partyId"))
                    .selectFields(List.of("userId", "username", "partyId", "disabled")).useCache(false).one();
            if (userId.isBlank() || account == null || "Y".equals(account.getString("disabled"))) {
                throw new IllegalStateException("原演示业务账户缺失或停用，请恢复原环境，不要重新初始化。");
            }
            // Compares both ways: a permission held but not listed fails just like one listed but
            // not held.
            for (String permission : List.of("COMMERCIAL_LEDGER_READ", "COMMERCIAL_LEDGER_GOVERNED")) {
                if (strings(actor, "permissions").contains(permission)
                        != SuiteAccountAuthorization.hasPermission(ec, userId, permission, false))
                    throw new IllegalStateException("原演示业务账户的财务权限发生变化，请恢复原环境。");
            }
            if (ec.getEntity().find("cyrono.security.UserGroupMember").condition("userId", userId)
                    .condition("userGroupId", EntityCondition.ComparisonOperator.IN, List.of("ADMIN", "ADMIN_ADV"))
                    .useCache(false).count() != 0L) {
                throw new IllegalStateException("演示业务账户不能具有管理员权限。");
            }
            Timestamp now = Timestamp.from(Instant.now());
            for (String organizationId : strings(actor, "organizationPartyIds")) {
                EntityList relationships = ec.getEntity().find("mantle.party.PartyRelationship")
                        .condition("relationshipTypeEnumId", "PrtEmployee")
                        .condition("fromPartyId", actor.get("partyId")).condition("fromRoleTypeId", "Employee")
                        .condition("toPartyId", organizationId).condition("toRoleTypeId", "OrgInternal")
                        .useCache(false).list();
                // A relationship is active when fromDate <= now < thruDate, with a null end left
                // open; a thruDate equal to now already counts as ended.
                boolean active = relationships.stream().anyMatch(relationship -> {
                    Timestamp from = relationship.getTimestamp("fromDate");
                    Timestamp thru = relationship.getTimestamp("thruDate");
                    return (from == null || !now.before(from)) && (thru == null || now.before(thru));
                });
                if (!active) throw new IllegalStateException("原演示人员的组织范围失效，请恢复原环境。");
            }
        }
        // The preparation user id comes from the record, so a record with none finds no account
        // and fails the check.
        EntityValue preparation = ec.getEntity().find("cyrono.security.UserAccount")
                .condition("userId", prepared.get("preparationUserId"))
                .selectFields(List.of("userId", "disabled")).useCache(false).one();
        if (preparation == null || !"Y".equals(preparation.getString("disabled")))
            throw new IllegalStateException("演示准备身份未停用，请恢复原环境。");
    }

    /**
     * Unprepared responses carry today's date in the template time zone as businessDate; prepared
     * ones carry the recorded date plus preparedAt and a fresh observation. The principal is the
     * first actor aliased financeOperatorAccount.
     */
    private Map<String, Object> response(ExecutionContext ec, String instanceId, Map<String, Object> prepared) {
        Map<String, Object> principal = rows(template, "actors").stream()
                .filter(actor -> "financeOperatorAccount".equals(actor.get("alias"))).findFirst()
                .orElseThrow(() -> new IllegalStateException("演示财务身份缺失。"));
        Map<String, Object> result = map("schemaVersion", "magicball.flower-demo-setup/v1",
                "ready", prepared != null, "state", prepared == null ? "setup-required" : "ready",
                "suiteInstanceId", instanceId, "template", template,
                "businessDate", prepared == null ? today() : prepared.get("businessDate"),
                "principal", Map.of("username", principal.get("username"),
                "displayName", principal.get("displayName")));
        if (prepared != null) {
            result.put("preparedAt", prepared.get("preparedAt"));
            result.put("observation", observation(ec));
        }
        return result;
    }

    /**
     * Reads live ledger state for each template organization: its fiscal periods, the posted
     * balances of the three template accounts, and its count of accounting transactions.
     */
    private Map<String, Object> observation(ExecutionContext ec) {
        List<Map<String, Object>> organizations = new ArrayList<>();
        for (Map<String, Object> organization : rows(template, "organizations")) {
            String partyId = text(organization.get("partyId"));
            List<Map<String, Object>> periods = new ArrayList<>();
            List<Map<String, Object>> balances = new ArrayList<>();
            for (EntityValue period : ec.getEntity().find("mantle.party.time.TimePeriod")
                    .condition("partyId", partyId).useCache(false).list()) {
                if (!List.of("FiscalYear", "FiscalQuarter", "FiscalMonth")
                        .contains(period.getString("timePeriodTypeId"))) continue;
                // Dates are rendered with toString() of the stored value, and a null date becomes
                // "".
                periods.add(map("timePeriodId", period.get("timePeriodId"),
                        "timePeriodTypeId", period.get("timePeriodTypeId"),
                        "fromDate", text(period.get("fromDate")), "thruDate", text(period.get("thruDate")),
                        "isClosed", period.get("isClosed")));
            }
            for (Map<String, Object> account : rows(template, "case01GlAccounts")) {
                EntityValue configuration = ec.getEntity().find("mantle.ledger.account.GlAccountOrganization")
                        .condition("organizationPartyId", partyId).condition("glAccountId", account.get("glAccountId"))
                        .useCache(false).one();
                if (configuration == null) throw new IllegalStateException("原演示组织投资科目配置缺失，请恢复原环境。");
                balances.add(map("alias", account.get("alias"), "glAccountId", account.get("glAccountId"),
                        "postedBalance", configuration.get("postedBalance")));
            }
            organizations.add(map("partyId", partyId, "organizationName", organization.get("organizationName"),
                    "periods", periods, "glPostedBalances", balances,
                    "transactionCount", ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("organizationPartyId", partyId).useCache(false).count()));
        }
        return map("observedAt", Instant.now().toString(), "organizations", organizations);
    }

    /**
     * Reads the bundled JSON from the classpath root; a missing resource gives a null stream and
     * is reported separately from a parse failure.
     */
    private static Map<String, Object> readTemplate() {
        try (InputStream input = FlowerDemoSetupService.class.getResourceAsStream("/demo/flower-supply-chain-case-01.json")) {
            if (input == null) throw new IllegalStateException("城市鲜花演示模板缺失。");
            return JSON.readValue(input, new TypeReference<>() {});
        } catch (IOException error) {
            throw new IllegalStateException("城市鲜花演示模板无法读取。", error);
        }
    }

    /**
     * Throws on any error message in the context, including one left by an earlier step. A null
     * result becomes an empty map, so a missing "userId" turns into "" and fails the callers'
     * blank checks.
     */
    private static Map<String, Object> call(ExecutionContext ec, String service, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(service).parameters(parameters).call();
        if (ec.getMessage().hasError()) throw new IllegalStateException("演示基础数据原生服务执行失败。");
        return result == null ? Map.of() : result;
    }

    /**
     * Null counts as zero, and the sign test ignores scale, so a stored "0.00" passes while
     * "-0.01" throws.
     */
    private static void requireZero(Object balance) {
        if (balance != null && new BigDecimal(balance.toString()).signum() != 0) {
            throw new IllegalStateException("演示会计配置包含非零余额，已拒绝初始化。");
        }
    }

    /**
     * 24 random bytes encode to 32 unpadded URL-safe Base64 characters; the fixed prefix adds an
     * upper-case letter, a lower-case letter, a digit and a symbol, giving 36 characters.
     */
    private static String randomPassword() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return "Aa1!" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String today() {
        return LocalDate.now(ZoneId.of(text(template.get("businessTimeZone")))).toString();
    }

    /**
     * Null becomes "", so later equality and isBlank checks never see null.
     */
    private static String text(Object value) { return value == null ? "" : value.toString(); }

    /**
     * Casts without checking element types; a row that is not a map fails only when it is read.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> value, String key) {
        if (value.get(key) instanceof List<?> list) return (List<Map<String, Object>>) list;
        throw new IllegalStateException("演示模板字段缺失：" + key);
    }

    /**
     * Converts each element with text(), so null elements become "".
     */
    private static List<String> strings(Map<String, Object> value, String key) {
        if (value.get(key) instanceof List<?> list)
            return list.stream().map(FlowerDemoSetupService::text).toList();
        throw new IllegalStateException("演示模板字段缺失：" + key);
    }

    /**
     * Expects alternating keys and values in an even count; the map keeps insertion order and
     * stays mutable, so callers can add fields later.
     */
    private static Map<String, Object> map(Object... fields) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < fields.length; index += 2) result.put(fields[index].toString(), fields[index + 1]);
        return result;
    }
}
