/*
 * Exposes employee and department create, read, update and delete operations over generic party
 * records, returning plain maps that carry either data or an error flag with a code and message.
 * Employees are Person-typed parties with an Employee role, and departments are Organization-typed
 * parties with a department role. An employee's current department, position and hire date live on
 * an employment relationship that runs from the employee to the department. Each public call takes
 * a fresh execution context, turns authorization off for the call, and destroys the context
 * afterwards. Writes go through runWriteOperation, which commits the transaction, or rolls it back
 * when the operation returns an error map or throws.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HrService {
    private static final Logger logger = LoggerFactory.getLogger(HrService.class);

    /**
     * Party columns are reused for HR fields: for employees, comments holds the employee number,
     * shippingInstructions the status, externalId the phone and gatewayCimId the email; for
     * departments, comments holds the department number, externalId the parent department id,
     * ownerPartyId the manager and shippingInstructions the description.
     */
    private static final String PARTY = "mantle.party.Party";
    private static final String PERSON = "mantle.party.Person";
    private static final String ORGANIZATION = "mantle.party.Organization";
    private static final String PARTY_ROLE = "mantle.party.PartyRole";
    private static final String PARTY_RELATIONSHIP = "mantle.party.PartyRelationship";
    private static final String ROLE_TYPE = "mantle.party.RoleType";

    private static final String EMPLOYEE_ROLE_TYPE = "Employee";
    private static final String DEPARTMENT_ROLE_TYPE = "Department";
    private static final String DEPARTMENT_FALLBACK_ROLE_TYPE = "OrgDepartment";
    private static final String EMPLOYMENT_RELATIONSHIP_TYPE = "PrtEmployee";

    private static final String PARTY_TYPE_PERSON = "PtyPerson";
    private static final String PARTY_TYPE_ORG = "PtyOrganization";
    private static final String DEFAULT_MANAGER_PARTY_ID = "_NA_";

    private static final String STATUS_ACTIVE = "EmActive";
    private static final String STATUS_RESIGNED = "EmResigned";
    private static final String STATUS_PROBATION = "EmProbation";

    /**
     * The only status codes stored on an employee; inputs are first mapped onto these by
     * normalizeEmployeeStatus and then checked against this list.
     */
    private static final List<String> VALID_STATUSES = List.of(
            STATUS_ACTIVE,
            STATUS_RESIGNED,
            STATUS_PROBATION
    );

    /**
     * Order matters: Department is tried before OrgDepartment both when recognising a department
     * and when picking the role type for a new one.
     */
    private static final List<String> DEPARTMENT_ROLE_CANDIDATES = List.of(
            DEPARTMENT_ROLE_TYPE,
            DEPARTMENT_FALLBACK_ROLE_TYPE
    );

    /**
     * Only source of execution contexts; every public method obtains its own context from it and
     * destroys it before returning.
     */
    private final ExecutionContextFactory ecf;

    public HrService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    // ==================== Employee CRUD ====================

    /**
     * 获取员工列表（支持分页）
     */
    public Map<String, Object> getEmployees(int pageIndex, int pageSize, String status, String departmentId) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether authorization was already off, so the finally block
        // re-enables it only when this call was the one that turned it off.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A negative page index becomes 0 and a non-positive size becomes 20, so paginate
            // never divides by zero.
            int index = Math.max(pageIndex, 0);
            int size = pageSize > 0 ? pageSize : 20;
            String statusId = normalizeEmployeeStatus(status);
            String deptId = asString(departmentId);

            // Only the raw argument is tested for blankness, because a non-blank value that maps
            // to no known code must be rejected. For example "active" becomes EmActive and passes,
            // while "retired" passes through unchanged and fails here.
            if (!isBlank(status) && !VALID_STATUSES.contains(statusId)) {
                return error("VALIDATION_ERROR", "Unsupported employee status: " + status);
            }

            // Every person party is loaded newest first and all filtering happens in memory, so
            // totalCount and totalPages describe the filtered rows, not the table.
            EntityList parties = ec.getEntity().find(PARTY)
                    .condition("partyTypeEnumId", PARTY_TYPE_PERSON)
                    .orderBy("-createdStamp")
                    .list();

            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue party : parties) {
                String employeeId = asString(party.getNoCheckSimple("partyId"));
                // Person parties without an Employee role, such as contacts, are skipped.
                if (!isEmployeeParty(ec, employeeId)) continue;

                // A blank stored status reads as EmActive, so filtering by active also matches
                // those rows.
                String employeeStatus = readEmployeeStatus(party);
                if (!isBlank(statusId) && !statusId.equals(employeeStatus)) {
                    continue;
                }

                // Looked up even without a department filter, so the relation can be handed to
                // toEmployeeMap and not fetched a second time.
                EntityValue relation = findActiveEmployeeDepartmentRelationship(ec, employeeId);
                if (!isBlank(deptId)) {
                    // With a department filter set, employees who have no active department are
                    // left out.
                    if (relation == null) continue;
                    String relationDepartmentId = asString(relation.getNoCheckSimple("toPartyId"));
                    if (!deptId.equals(relationDepartmentId)) continue;
                }
                rows.add(toEmployeeMap(ec, party, relation));
            }

            return paginate(rows, index, size);
        } catch (Exception e) {
            logger.error("Error listing employees", e);
            return error("INTERNAL_ERROR", "Failed to list employees: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * 根据ID获取员工
     */
    public Map<String, Object> getEmployeeById(String employeeId) {
        if (isBlank(employeeId)) {
            return error("VALIDATION_ERROR", "employeeId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Returns null both for a missing party and for a person party without the Employee
            // role, and both cases give the same not-found error.
            EntityValue party = findEmployeeParty(ec, employeeId);
            if (party == null) {
                return error("RESOURCE_NOT_FOUND", "Employee not found: " + employeeId);
            }
            // Passing null makes toEmployeeMap find the active department relationship itself.
            return toEmployeeMap(ec, party, null);
        } catch (Exception e) {
            logger.error("Error getting employee {}", employeeId, e);
            return error("INTERNAL_ERROR", "Failed to get employee: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * 创建员工
     */
    public Map<String, Object> createEmployee(Map<String, Object> data) {
        String firstName = asString(data.get("firstName"));
        String lastName = asString(data.get("lastName"));
        if (isBlank(firstName)) {
            return error("VALIDATION_ERROR", "firstName is required");
        }
        if (isBlank(lastName)) {
            return error("VALIDATION_ERROR", "lastName is required");
        }

        // status takes precedence over statusId; when both are blank the employee defaults to
        // EmActive.
        String status = normalizeEmployeeStatus(firstNonBlank(asString(data.get("status")), asString(data.get("statusId"))));
        if (isBlank(status)) status = STATUS_ACTIVE;
        if (!VALID_STATUSES.contains(status)) {
            return error("VALIDATION_ERROR", "Unsupported employee status: " + status);
        }

        Object hireDateRaw = data.get("hireDate");
        // A blank or missing hireDate is allowed and means absent; only a non-blank value that
        // cannot be parsed is rejected.
        if (isInvalidTimestamp(hireDateRaw)) {
            return error("VALIDATION_ERROR", "Invalid hireDate format");
        }
        Timestamp hireDate = toTimestamp(hireDateRaw);
        String departmentId = asString(data.get("departmentId"));
        String position = asString(data.get("position"));
        // Copied into an effectively final local so the lambda below can capture it.
        String employeeStatus = status;

        return runWriteOperation("Error creating employee", "Failed to create employee", ec -> {
            // The department check runs inside the transaction so it sees the same data that the
            // inserts will use.
            if (!isBlank(departmentId) && !isDepartmentParty(ec, departmentId)) {
                return error("RESOURCE_NOT_FOUND", "Department not found: " + departmentId);
            }

            EntityValue party = ec.getEntity().makeValue(PARTY);
            party.set("partyTypeEnumId", PARTY_TYPE_PERSON);
            // The number comes from existing numbers with today's prefix, so two concurrent
            // creates could compute the same sequence.
            party.set("comments", generateEmployeeNumber(ec));
            party.set("shippingInstructions", employeeStatus);
            if (data.containsKey("phone")) {
                party.set("externalId", asString(data.get("phone")));
            }
            if (data.containsKey("email")) {
                party.set("gatewayCimId", asString(data.get("email")));
            }
            // The primary key is assigned before create so partyId can be read back and used for
            // the Person, role and relationship rows.
            party.setSequencedIdPrimary();
            party.create();
            String employeeId = asString(party.getNoCheckSimple("partyId"));

            EntityValue person = ec.getEntity().makeValue(PERSON);
            person.set("partyId", employeeId);
            person.set("firstName", firstName);
            person.set("lastName", lastName);
            person.create();

            EntityValue role = ec.getEntity().makeValue(PARTY_ROLE);
            role.set("partyId", employeeId);
            role.set("roleTypeId", EMPLOYEE_ROLE_TYPE);
            role.create();

            // Without a department no employment relationship is written, and the employee then
            // has no position or hire date until one is assigned.
            if (!isBlank(departmentId)) {
                createEmployeeDepartmentRelationship(ec, employeeId, departmentId, hireDate, position);
            }

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("employeeId", employeeId);
            result.put("employeeNumber", asString(party.getNoCheckSimple("comments")));
            return result;
        });
    }

    /**
     * 更新员工
     */
    public Map<String, Object> updateEmployee(String employeeId, Map<String, Object> data) {
        if (isBlank(employeeId)) {
            return error("VALIDATION_ERROR", "employeeId is required");
        }

        Object hireDateRaw = data.get("hireDate");
        // hireDate is validated only when the key is present; an absent key leaves the stored hire
        // date alone.
        if (data.containsKey("hireDate") && isInvalidTimestamp(hireDateRaw)) {
            return error("VALIDATION_ERROR", "Invalid hireDate format");
        }
        Timestamp hireDate = data.containsKey("hireDate") ? toTimestamp(hireDateRaw) : null;

        // Every check from here on runs inside the transaction. An error returned after earlier
        // writes, such as a bad status after the person row was updated, rolls those writes back
        // through runWriteOperation.
        return runWriteOperation("Error updating employee " + employeeId, "Failed to update employee", ec -> {
            EntityValue party = findEmployeeParty(ec, employeeId);
            if (party == null) {
                return error("RESOURCE_NOT_FOUND", "Employee not found: " + employeeId);
            }

            EntityValue person = ec.getEntity().find(PERSON)
                    .condition("partyId", employeeId)
                    .one();
            // Name keys are applied only when a Person row exists; present keys must not be blank,
            // while absent keys leave the names unchanged.
            if (person != null) {
                if (data.containsKey("firstName")) {
                    String firstName = asString(data.get("firstName"));
                    if (isBlank(firstName)) {
                        return error("VALIDATION_ERROR", "firstName cannot be empty");
                    }
                    person.set("firstName", firstName);
                }
                if (data.containsKey("lastName")) {
                    String lastName = asString(data.get("lastName"));
                    if (isBlank(lastName)) {
                        return error("VALIDATION_ERROR", "lastName cannot be empty");
                    }
                    person.set("lastName", lastName);
                }
                person.update();
            }

            if (data.containsKey("status") || data.containsKey("statusId")) {
                // When status is present, statusId is used only if status is blank; an unknown
                // value or two blank values give a validation error.
                String status = normalizeEmployeeStatus(firstNonBlank(asString(data.get("status")), asString(data.get("statusId"))));
                if (status == null || !VALID_STATUSES.contains(status)) {
                    return error("VALIDATION_ERROR", "Unsupported employee status: " + status);
                }
                party.set("shippingInstructions", status);
            }

            if (data.containsKey("phone")) {
                // A blank phone or email becomes null through asString, which clears the stored
                // value.
                party.set("externalId", asString(data.get("phone")));
            }
            if (data.containsKey("email")) {
                party.set("gatewayCimId", asString(data.get("email")));
            }
            party.update();

            boolean hasDepartmentKey = data.containsKey("departmentId");
            boolean hasPositionKey = data.containsKey("position");
            boolean hasHireDateKey = data.containsKey("hireDate");
            // The employment relationship is touched only when one of these three keys is sent, so
            // updates to names or contact details never end or replace it.
            if (hasDepartmentKey || hasPositionKey || hasHireDateKey) {
                Timestamp now = new Timestamp(System.currentTimeMillis());
                String newDepartmentId = hasDepartmentKey ? asString(data.get("departmentId")) : null;
                String newPosition = hasPositionKey ? asString(data.get("position")) : null;

                EntityValue activeRel = findActiveEmployeeDepartmentRelationship(ec, employeeId);
                if (hasDepartmentKey) {
                    // Sending a blank departmentId ends the current assignment by setting its
                    // thruDate to now; the relationship itself is kept.
                    if (isBlank(newDepartmentId)) {
                        if (activeRel != null) {
                            activeRel.set("thruDate", now);
                            activeRel.update();
                        }
                    } else {
                        if (!isDepartmentParty(ec, newDepartmentId)) {
                            return error("RESOURCE_NOT_FOUND", "Department not found: " + newDepartmentId);
                        }
                        if (activeRel == null) {
                            createEmployeeDepartmentRelationship(ec, employeeId, newDepartmentId, hireDate, newPosition);
                        } else {
                            String currentDepartmentId = asString(activeRel.getNoCheckSimple("toPartyId"));
                            // Same department: position and hire date are edited in place.
                            // Different department: the old relationship is ended and a new one
                            // starts, taking only the position and hire date sent in this request,
                            // with fromDate defaulting to now.
                            if (newDepartmentId.equals(currentDepartmentId)) {
                                if (hasPositionKey) activeRel.set("comments", newPosition);
                                if (hasHireDateKey) activeRel.set("fromDate", hireDate);
                                activeRel.update();
                            } else {
                                activeRel.set("thruDate", now);
                                activeRel.update();
                                createEmployeeDepartmentRelationship(ec, employeeId, newDepartmentId, hireDate, newPosition);
                            }
                        }
                    }
                } else if (activeRel != null) {
                    // With no departmentId key, position and hire date change only the current
                    // active relationship; when there is none they are silently ignored.
                    if (hasPositionKey) activeRel.set("comments", newPosition);
                    if (hasHireDateKey) activeRel.set("fromDate", hireDate);
                    activeRel.update();
                }
            }

            // The response is re-read from the database, so it shows what was actually written,
            // including the department name.
            Map<String, Object> result = getEmployeeByIdInternal(ec, employeeId);
            result.put("success", true);
            return result;
        });
    }

    /**
     * 删除员工
     */
    public Map<String, Object> deleteEmployee(String employeeId) {
        if (isBlank(employeeId)) {
            return error("VALIDATION_ERROR", "employeeId is required");
        }
        return runWriteOperation("Error deleting employee " + employeeId, "Failed to delete employee", ec -> {
            EntityValue party = findEmployeeParty(ec, employeeId);
            if (party == null) {
                return error("RESOURCE_NOT_FOUND", "Employee not found: " + employeeId);
            }

            // Relationships, roles and the Person row are removed before the Party row they are
            // keyed on, and this happens whatever the employee's status.
            deleteAllPartyRelationships(ec, employeeId);
            EntityList roleList = ec.getEntity().find(PARTY_ROLE)
                    .condition("partyId", employeeId)
                    .list();
            for (EntityValue role : roleList) {
                role.delete();
            }

            EntityValue person = ec.getEntity().find(PERSON)
                    .condition("partyId", employeeId)
                    .one();
            if (person != null) {
                person.delete();
            }
            party.delete();
            return ok("employeeId", employeeId);
        });
    }

    // ==================== Department CRUD ====================

    /**
     * 获取部门列表（支持分页）
     */
    public Map<String, Object> getDepartments(int pageIndex, int pageSize) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int index = Math.max(pageIndex, 0);
            int size = pageSize > 0 ? pageSize : 20;

            // Organization parties are loaded and then filtered to those carrying a department
            // role, so other organizations do not appear.
            EntityList parties = ec.getEntity().find(PARTY)
                    .condition("partyTypeEnumId", PARTY_TYPE_ORG)
                    .orderBy("-createdStamp")
                    .list();

            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue party : parties) {
                String departmentId = asString(party.getNoCheckSimple("partyId"));
                if (!isDepartmentParty(ec, departmentId)) continue;
                rows.add(toDepartmentMap(ec, party));
            }
            return paginate(rows, index, size);
        } catch (Exception e) {
            logger.error("Error listing departments", e);
            return error("INTERNAL_ERROR", "Failed to list departments: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * 根据ID获取部门
     */
    public Map<String, Object> getDepartmentById(String departmentId) {
        if (isBlank(departmentId)) {
            return error("VALIDATION_ERROR", "departmentId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue party = findDepartmentParty(ec, departmentId);
            if (party == null) {
                return error("RESOURCE_NOT_FOUND", "Department not found: " + departmentId);
            }

            Map<String, Object> result = toDepartmentMap(ec, party);
            // Lists only employees whose relationship to this department is still active.
            result.put("employees", listDepartmentEmployees(ec, departmentId));
            return result;
        } catch (Exception e) {
            logger.error("Error getting department {}", departmentId, e);
            return error("INTERNAL_ERROR", "Failed to get department: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * 创建部门
     */
    public Map<String, Object> createDepartment(Map<String, Object> data) {
        String departmentName = asString(data.get("departmentName"));
        if (isBlank(departmentName)) {
            return error("VALIDATION_ERROR", "departmentName is required");
        }

        String parentDepartmentId = asString(data.get("parentDepartmentId"));
        String managerId = asString(data.get("managerId"));
        return runWriteOperation("Error creating department", "Failed to create department", ec -> {
            // Fails when neither candidate role type exists, because the department could not then
            // be recognised by isDepartmentParty.
            String roleTypeId = resolveDepartmentRoleType(ec);
            if (isBlank(roleTypeId)) {
                return error("VALIDATION_ERROR", "No available department role type");
            }

            if (!isBlank(parentDepartmentId) && !isDepartmentParty(ec, parentDepartmentId)) {
                return error("RESOURCE_NOT_FOUND", "Parent department not found: " + parentDepartmentId);
            }

            // A non-blank manager may be any party type, person or organization, as long as it
            // exists.
            if (!isBlank(managerId)
                    && ec.getEntity().find(PARTY).condition("partyId", managerId).one() == null) {
                return error("RESOURCE_NOT_FOUND", "Manager party not found: " + managerId);
            }

            EntityValue party = ec.getEntity().makeValue(PARTY);
            party.set("partyTypeEnumId", PARTY_TYPE_ORG);
            party.set("comments", generateDepartmentNumber(ec));
            // Fields are written only when their key is present. A present but blank managerId is
            // stored as DEFAULT_MANAGER_PARTY_ID, which toDepartmentMap reads back as null.
            if (data.containsKey("parentDepartmentId")) {
                party.set("externalId", parentDepartmentId);
            }
            if (data.containsKey("managerId")) {
                party.set("ownerPartyId", isBlank(managerId) ? DEFAULT_MANAGER_PARTY_ID : managerId);
            }
            if (data.containsKey("description")) {
                party.set("shippingInstructions", asString(data.get("description")));
            }
            party.setSequencedIdPrimary();
            party.create();
            String departmentId = asString(party.getNoCheckSimple("partyId"));

            EntityValue organization = ec.getEntity().makeValue(ORGANIZATION);
            organization.set("partyId", departmentId);
            organization.set("organizationName", departmentName);
            organization.create();

            EntityValue role = ec.getEntity().makeValue(PARTY_ROLE);
            role.set("partyId", departmentId);
            role.set("roleTypeId", roleTypeId);
            role.create();

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("departmentId", departmentId);
            result.put("departmentNumber", asString(party.getNoCheckSimple("comments")));
            return result;
        });
    }

    /**
     * 更新部门
     */
    public Map<String, Object> updateDepartment(String departmentId, Map<String, Object> data) {
        if (isBlank(departmentId)) {
            return error("VALIDATION_ERROR", "departmentId is required");
        }

        return runWriteOperation("Error updating department " + departmentId, "Failed to update department", ec -> {
            EntityValue party = findDepartmentParty(ec, departmentId);
            if (party == null) {
                return error("RESOURCE_NOT_FOUND", "Department not found: " + departmentId);
            }

            EntityValue organization = ec.getEntity().find(ORGANIZATION)
                    .condition("partyId", departmentId)
                    .one();
            if (organization == null) {
                return error("RESOURCE_NOT_FOUND", "Department organization not found: " + departmentId);
            }

            if (data.containsKey("departmentName")) {
                String departmentName = asString(data.get("departmentName"));
                if (isBlank(departmentName)) {
                    return error("VALIDATION_ERROR", "departmentName cannot be empty");
                }
                organization.set("organizationName", departmentName);
            }

            if (data.containsKey("parentDepartmentId")) {
                String parentDepartmentId = asString(data.get("parentDepartmentId"));
                // Only direct self-parenting is rejected. A blank parent passes both checks and
                // clears externalId, turning the department into a top-level one.
                if (departmentId.equals(parentDepartmentId)) {
                    return error("VALIDATION_ERROR", "parentDepartmentId cannot be self");
                }
                if (!isBlank(parentDepartmentId) && !isDepartmentParty(ec, parentDepartmentId)) {
                    return error("RESOURCE_NOT_FOUND", "Parent department not found: " + parentDepartmentId);
                }
                party.set("externalId", parentDepartmentId);
            }

            // Same rules as in createDepartment: blank stores the default marker and non-blank
            // must name an existing party.
            if (data.containsKey("managerId")) {
                String managerId = asString(data.get("managerId"));
                if (!isBlank(managerId)
                        && ec.getEntity().find(PARTY).condition("partyId", managerId).one() == null) {
                    return error("RESOURCE_NOT_FOUND", "Manager party not found: " + managerId);
                }
                party.set("ownerPartyId", isBlank(managerId) ? DEFAULT_MANAGER_PARTY_ID : managerId);
            }

            if (data.containsKey("description")) {
                party.set("shippingInstructions", asString(data.get("description")));
            }

            // Both rows are written even when only one changed; the transaction keeps the pair
            // consistent.
            organization.update();
            party.update();

            Map<String, Object> result = toDepartmentMap(ec, party);
            result.put("success", true);
            return result;
        });
    }

    /**
     * 删除部门
     */
    public Map<String, Object> deleteDepartment(String departmentId) {
        if (isBlank(departmentId)) {
            return error("VALIDATION_ERROR", "departmentId is required");
        }
        return runWriteOperation("Error deleting department " + departmentId, "Failed to delete department", ec -> {
            EntityValue party = findDepartmentParty(ec, departmentId);
            if (party == null) {
                return error("RESOURCE_NOT_FOUND", "Department not found: " + departmentId);
            }

            // Only active relationships to existing employees count, so a department holding only
            // ended assignments can be deleted.
            int employeeCount = countDepartmentEmployees(ec, departmentId);
            if (employeeCount > 0) {
                return error("FORBIDDEN", "Department has active employees and cannot be deleted");
            }

            // Ended employment relationships pointing at this department are removed here as well.
            deleteAllPartyRelationships(ec, departmentId);
            EntityList roleList = ec.getEntity().find(PARTY_ROLE)
                    .condition("partyId", departmentId)
                    .list();
            for (EntityValue role : roleList) {
                role.delete();
            }

            EntityValue organization = ec.getEntity().find(ORGANIZATION)
                    .condition("partyId", departmentId)
                    .one();
            if (organization != null) {
                organization.delete();
            }
            party.delete();
            return ok("departmentId", departmentId);
        });
    }

    // ==================== Number Generation ====================

    public String generateEmployeeNumber(ExecutionContext ec) {
        // Employee numbers restart each day under prefix EMP-yyyyMMdd-. The next sequence comes
        // from the matching person parties and is zero-padded to four digits, so 7 becomes prefix
        // plus 0007, while 12345 keeps all five digits.
        String prefix = "EMP-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = GeneratedNumberSupport.nextNumber(ec.getEntity().find(PARTY)
                .condition("partyTypeEnumId", PARTY_TYPE_PERSON)
                .condition("comments", "like", prefix + "%")
                .list(), "comments", prefix);
        return prefix + String.format("%04d", sequence);
    }

    /**
     * Department numbers share a single DEPT- prefix with no date and are padded the same way, so
     * sequence 42 yields DEPT-0042.
     */
    public String generateDepartmentNumber(ExecutionContext ec) {
        String prefix = "DEPT-";
        int sequence = GeneratedNumberSupport.nextNumber(ec.getEntity().find(PARTY)
                .condition("partyTypeEnumId", PARTY_TYPE_ORG)
                .condition("comments", "like", prefix + "%")
                .list(), "comments", prefix);
        return prefix + String.format("%04d", sequence);
    }

    // ==================== Internal Helpers ====================

    private Map<String, Object> getEmployeeByIdInternal(ExecutionContext ec, String employeeId) {
        // Runs on the caller's context, so it reads uncommitted writes made earlier in the same
        // transaction.
        EntityValue party = findEmployeeParty(ec, employeeId);
        if (party == null) {
            return error("RESOURCE_NOT_FOUND", "Employee not found: " + employeeId);
        }
        return toEmployeeMap(ec, party, null);
    }

    /**
     * Finds a party only when it is Person-typed and also has the Employee role; a blank id
     * short-circuits to null with no query.
     */
    private EntityValue findEmployeeParty(ExecutionContext ec, String employeeId) {
        if (isBlank(employeeId)) return null;
        EntityValue party = ec.getEntity().find(PARTY)
                .condition("partyId", employeeId)
                .condition("partyTypeEnumId", PARTY_TYPE_PERSON)
                .one();
        if (party == null) return null;
        return isEmployeeParty(ec, employeeId) ? party : null;
    }

    /**
     * Counterpart for departments: the party must be Organization-typed and carry one of the
     * department role types.
     */
    private EntityValue findDepartmentParty(ExecutionContext ec, String departmentId) {
        if (isBlank(departmentId)) return null;
        EntityValue party = ec.getEntity().find(PARTY)
                .condition("partyId", departmentId)
                .condition("partyTypeEnumId", PARTY_TYPE_ORG)
                .one();
        if (party == null) return null;
        return isDepartmentParty(ec, departmentId) ? party : null;
    }

    private boolean isEmployeeParty(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) return false;
        EntityValue role = ec.getEntity().find(PARTY_ROLE)
                .condition("partyId", partyId)
                .condition("roleTypeId", EMPLOYEE_ROLE_TYPE)
                .one();
        return role != null;
    }

    /**
     * Used by both the validation and the listing code; the type check comes first so that no role
     * queries are made for non-organization parties.
     */
    private boolean isDepartmentParty(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) return false;
        EntityValue party = ec.getEntity().find(PARTY)
                .condition("partyId", partyId)
                .condition("partyTypeEnumId", PARTY_TYPE_ORG)
                .one();
        if (party == null) return false;

        for (String roleTypeId : DEPARTMENT_ROLE_CANDIDATES) {
            EntityValue role = ec.getEntity().find(PARTY_ROLE)
                    .condition("partyId", partyId)
                    .condition("roleTypeId", roleTypeId)
                    .one();
            if (role != null) return true;
        }
        return false;
    }

    /**
     * Returns the first candidate that exists as a role type definition, or null when neither
     * does.
     */
    private String resolveDepartmentRoleType(ExecutionContext ec) {
        for (String roleTypeId : DEPARTMENT_ROLE_CANDIDATES) {
            EntityValue roleType = ec.getEntity().find(ROLE_TYPE)
                    .condition("roleTypeId", roleTypeId)
                    .one();
            if (roleType != null) {
                return roleTypeId;
            }
        }
        return null;
    }

    /**
     * Returns the newest active employment relationship, by fromDate descending, whose target is
     * still a department. Relationships pointing at deleted or re-roled parties are skipped, and
     * older ones are tried next.
     */
    private EntityValue findActiveEmployeeDepartmentRelationship(ExecutionContext ec, String employeeId) {
        if (isBlank(employeeId)) return null;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        EntityList relationList = ec.getEntity().find(PARTY_RELATIONSHIP)
                .condition("fromPartyId", employeeId)
                .condition("relationshipTypeEnumId", EMPLOYMENT_RELATIONSHIP_TYPE)
                .orderBy("-fromDate")
                .list();

        for (EntityValue relation : relationList) {
            if (!isRelationshipActive(relation, now)) continue;
            String departmentId = asString(relation.getNoCheckSimple("toPartyId"));
            if (isDepartmentParty(ec, departmentId)) {
                return relation;
            }
        }
        return null;
    }

    /**
     * Creates the employment relationship from the employee in the Employee role to the
     * department; callers must have checked beforehand that the department exists.
     */
    private EntityValue createEmployeeDepartmentRelationship(
            ExecutionContext ec,
            String employeeId,
            String departmentId,
            Timestamp hireDate,
            String position
    ) {
        // Falls back to OrgDepartment when neither role type is defined, so the relationship
        // always gets a to-role.
        String departmentRoleType = resolveDepartmentRoleType(ec);
        if (isBlank(departmentRoleType)) {
            departmentRoleType = DEPARTMENT_FALLBACK_ROLE_TYPE;
        }

        EntityValue relation = ec.getEntity().makeValue(PARTY_RELATIONSHIP);
        relation.set("relationshipTypeEnumId", EMPLOYMENT_RELATIONSHIP_TYPE);
        relation.set("fromPartyId", employeeId);
        relation.set("fromRoleTypeId", EMPLOYEE_ROLE_TYPE);
        relation.set("toPartyId", departmentId);
        relation.set("toRoleTypeId", departmentRoleType);
        // A missing hire date makes the assignment start now. The position is stored in the
        // relationship's comments.
        relation.set("fromDate", hireDate != null ? hireDate : new Timestamp(System.currentTimeMillis()));
        relation.set("comments", position);
        relation.setSequencedIdPrimary();
        relation.create();
        return relation;
    }

    /**
     * Builds a full employee map for each active relationship into the department, newest first.
     * Relationships whose source is no longer an employee are skipped.
     */
    private List<Map<String, Object>> listDepartmentEmployees(ExecutionContext ec, String departmentId) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        EntityList relationList = ec.getEntity().find(PARTY_RELATIONSHIP)
                .condition("toPartyId", departmentId)
                .condition("relationshipTypeEnumId", EMPLOYMENT_RELATIONSHIP_TYPE)
                .orderBy("-fromDate")
                .list();

        List<Map<String, Object>> employees = new ArrayList<>();
        for (EntityValue relation : relationList) {
            if (!isRelationshipActive(relation, now)) continue;
            String employeeId = asString(relation.getNoCheckSimple("fromPartyId"));
            EntityValue party = findEmployeeParty(ec, employeeId);
            if (party == null) continue;
            employees.add(toEmployeeMap(ec, party, relation));
        }
        return employees;
    }

    /**
     * Builds the full employee list and takes its size, so each call costs one employee lookup per
     * active relationship.
     */
    private int countDepartmentEmployees(ExecutionContext ec, String departmentId) {
        return listDepartmentEmployees(ec, departmentId).size();
    }

    /**
     * Deletes every relationship in which the party appears on either side, whatever its type or
     * whether it is active.
     */
    private void deleteAllPartyRelationships(ExecutionContext ec, String partyId) {
        EntityList fromList = ec.getEntity().find(PARTY_RELATIONSHIP)
                .condition("fromPartyId", partyId)
                .list();
        EntityList toList = ec.getEntity().find(PARTY_RELATIONSHIP)
                .condition("toPartyId", partyId)
                .list();

        // A relationship from the party to itself appears in both lists. The recorded ids keep it
        // from being deleted a second time in the loop below.
        Set<String> deletedIds = new HashSet<>();
        for (EntityValue relation : fromList) {
            String relationId = asString(relation.getNoCheckSimple("partyRelationshipId"));
            relation.delete();
            if (!isBlank(relationId)) deletedIds.add(relationId);
        }
        for (EntityValue relation : toList) {
            String relationId = asString(relation.getNoCheckSimple("partyRelationshipId"));
            if (!isBlank(relationId) && deletedIds.contains(relationId)) continue;
            relation.delete();
        }
    }

    /**
     * Runs a write inside a transaction on a fresh context and returns the operation's map
     * unchanged on success. On an error map or an exception it rolls back, and exceptions become
     * an INTERNAL_ERROR map carrying errorPrefix and the exception message.
     */
    private Map<String, Object> runWriteOperation(String logMessage, String errorPrefix, WriteOperation operation) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        boolean transactionFinished = false;
        try {
            // begin reports whether this call started the transaction, and that flag is passed to
            // commit and rollback so that only the call that began it completes it.
            beganTransaction = ec.getTransaction().begin(null);
            Map<String, Object> result = operation.run(ec);
            // Error maps are returned, not thrown, so they must be detected here to undo any rows
            // the operation already wrote.
            if (isErrorResult(result)) {
                ec.getTransaction().rollback(beganTransaction, logMessage, null);
                transactionFinished = true;
                return result;
            }
            ec.getTransaction().commit(beganTransaction);
            transactionFinished = true;
            return result;
        } catch (Exception e) {
            // Also covers a commit that throws. A failed rollback is only logged, and
            // transactionFinished stays false, so the finally block tries again.
            if (beganTransaction && !transactionFinished) {
                try {
                    ec.getTransaction().rollback(beganTransaction, logMessage, e);
                    transactionFinished = true;
                } catch (Exception rollbackError) {
                    logger.error("Failed to rollback transaction after " + logMessage, rollbackError);
                }
            }
            logger.error(logMessage, e);
            return error("INTERNAL_ERROR", errorPrefix + ": " + e.getMessage());
        } finally {
            // Reached with an open transaction when the rollback in the catch block failed, or
            // when a Throwable that is not an Exception skipped the catch block.
            if (beganTransaction && !transactionFinished) {
                try {
                    ec.getTransaction().rollback(beganTransaction, logMessage + " returned before transaction completion", null);
                } catch (Exception rollbackError) {
                    logger.error("Failed to close transaction after " + logMessage, rollbackError);
                }
            }
            // Authorization is restored and the context destroyed on every path, after the
            // transaction work is done.
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * A write step run by runWriteOperation: returning a map built by error triggers a rollback,
     * and throwing is also allowed.
     */
    @FunctionalInterface
    private interface WriteOperation {
        Map<String, Object> run(ExecutionContext ec) throws Exception;
    }

    /**
     * Flattens an employee into a response map. Name keys are omitted when there is no Person row,
     * and the department keys are omitted when there is no active assignment. A non-null relation
     * is used as given; otherwise the active one is looked up.
     */
    private Map<String, Object> toEmployeeMap(ExecutionContext ec, EntityValue party, EntityValue relation) {
        Map<String, Object> result = new HashMap<>();
        String employeeId = asString(party.getNoCheckSimple("partyId"));
        result.put("employeeId", employeeId);
        result.put("employeeNumber", asString(party.getNoCheckSimple("comments")));
        result.put("status", readEmployeeStatus(party));
        result.put("phone", asString(party.getNoCheckSimple("externalId")));
        result.put("email", asString(party.getNoCheckSimple("gatewayCimId")));
        result.put("createdDate", party.getNoCheckSimple("createdStamp"));
        result.put("lastUpdatedDate", party.getNoCheckSimple("lastUpdatedStamp"));

        EntityValue person = ec.getEntity().find(PERSON)
                .condition("partyId", employeeId)
                .one();
        if (person != null) {
            result.put("firstName", asString(person.getNoCheckSimple("firstName")));
            result.put("lastName", asString(person.getNoCheckSimple("lastName")));
        }

        // For example, when listDepartmentEmployees passes relation R, the department, position
        // and hire date shown are R's even if the employee has a newer assignment.
        EntityValue activeRelation = relation != null ? relation : findActiveEmployeeDepartmentRelationship(ec, employeeId);
        if (activeRelation != null) {
            String departmentId = asString(activeRelation.getNoCheckSimple("toPartyId"));
            result.put("departmentId", departmentId);
            result.put("departmentName", lookupDepartmentName(ec, departmentId));
            result.put("position", asString(activeRelation.getNoCheckSimple("comments")));
            result.put("hireDate", activeRelation.getNoCheckSimple("fromDate"));
        }
        return result;
    }

    /**
     * departmentName is added only when the Organization row exists. parentDepartmentName and
     * managerName are null when their ids are blank or cannot be resolved.
     */
    private Map<String, Object> toDepartmentMap(ExecutionContext ec, EntityValue party) {
        Map<String, Object> result = new HashMap<>();
        String departmentId = asString(party.getNoCheckSimple("partyId"));
        String parentDepartmentId = asString(party.getNoCheckSimple("externalId"));
        String managerIdRaw = asString(party.getNoCheckSimple("ownerPartyId"));
        // Turns the marker stored for an explicitly cleared manager back into null, so callers
        // never see it.
        String managerId = DEFAULT_MANAGER_PARTY_ID.equals(managerIdRaw) ? null : managerIdRaw;

        result.put("departmentId", departmentId);
        result.put("departmentNumber", asString(party.getNoCheckSimple("comments")));
        result.put("parentDepartmentId", parentDepartmentId);
        result.put("parentDepartmentName", lookupDepartmentName(ec, parentDepartmentId));
        result.put("managerId", managerId);
        result.put("managerName", lookupPartyName(ec, managerId));
        result.put("description", asString(party.getNoCheckSimple("shippingInstructions")));
        result.put("createdDate", party.getNoCheckSimple("createdStamp"));
        result.put("lastUpdatedDate", party.getNoCheckSimple("lastUpdatedStamp"));
        // employeeCount counts active assignments to existing employees, the same measure that
        // blocks deleteDepartment.
        result.put("employeeCount", countDepartmentEmployees(ec, departmentId));

        EntityValue organization = ec.getEntity().find(ORGANIZATION)
                .condition("partyId", departmentId)
                .one();
        if (organization != null) {
            result.put("departmentName", asString(organization.getNoCheckSimple("organizationName")));
        }
        return result;
    }

    /**
     * Returns null for a blank id or a missing Organization row; the department role is not
     * checked.
     */
    private String lookupDepartmentName(ExecutionContext ec, String departmentId) {
        if (isBlank(departmentId)) return null;
        EntityValue organization = ec.getEntity().find(ORGANIZATION)
                .condition("partyId", departmentId)
                .one();
        return organization == null ? null : asString(organization.getNoCheckSimple("organizationName"));
    }

    /**
     * Resolves a display name: the organization name for organizations, the person's names for
     * persons, and otherwise the party id itself.
     */
    private String lookupPartyName(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) return null;
        EntityValue party = ec.getEntity().find(PARTY)
                .condition("partyId", partyId)
                .one();
        if (party == null) return null;

        String partyTypeEnumId = asString(party.getNoCheckSimple("partyTypeEnumId"));
        if (PARTY_TYPE_ORG.equals(partyTypeEnumId)) {
            EntityValue organization = ec.getEntity().find(ORGANIZATION)
                    .condition("partyId", partyId)
                    .one();
            return organization == null ? partyId : asString(organization.getNoCheckSimple("organizationName"));
        }
        if (PARTY_TYPE_PERSON.equals(partyTypeEnumId)) {
            EntityValue person = ec.getEntity().find(PERSON)
                    .condition("partyId", partyId)
                    .one();
            if (person == null) return partyId;
            String firstName = asString(person.getNoCheckSimple("firstName"));
            String lastName = asString(person.getNoCheckSimple("lastName"));
            // The last name and first name are joined with no separator, so last "Li" and first
            // "Wei" give "LiWei". When both are blank the result is blank and the party id is
            // returned.
            String fullName = firstNonBlank(
                    ((lastName == null ? "" : lastName) + (firstName == null ? "" : firstName)).trim(),
                    ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim()
            );
            return isBlank(fullName) ? partyId : fullName;
        }
        return partyId;
    }

    /**
     * For example, 45 rows at size 20 give totalPages ceil(2.25) = 3. Page 2 covers offsets 40 to
     * 44 (five rows), and page 3 starts at offset 60, which is past the end, so it is an empty
     * list.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> rows, int pageIndex, int pageSize) {
        int totalCount = rows.size();
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        int offset = pageIndex * pageSize;
        int end = Math.min(offset + pageSize, totalCount);
        // subList returns a view backed by rows, not a copy.
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<>() : rows.subList(offset, end);

        Map<String, Object> result = new HashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Success result: success is true, plus one caller-named key.
     */
    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put(key, value);
        return result;
    }

    /**
     * Failure result: error is true, with errorCode and errorMessage. runWriteOperation recognises
     * this shape and rolls back.
     */
    private static Map<String, Object> error(String errorCode, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", message);
        return result;
    }

    /**
     * Only a Boolean TRUE under "error" counts; a null map or any other value is treated as
     * success.
     */
    private static boolean isErrorResult(Map<String, Object> result) {
        return result != null && Boolean.TRUE.equals(result.get("error"));
    }

    /**
     * Rows with no stored status read as EmActive, which matches the default that createEmployee
     * applies.
     */
    private static String readEmployeeStatus(EntityValue party) {
        String status = asString(party.getNoCheckSimple("shippingInstructions"));
        if (isBlank(status)) return STATUS_ACTIVE;
        return status;
    }

    /**
     * A null thruDate means open-ended. A set thruDate must be strictly after now, so a
     * relationship ended at exactly now, as update and delete do, is already inactive. An
     * unparseable thruDate counts as inactive.
     */
    private static boolean isRelationshipActive(EntityValue relation, Timestamp now) {
        Object thruDateObj = relation.getNoCheckSimple("thruDate");
        if (thruDateObj == null) return true;
        Timestamp thruDate = toTimestamp(thruDateObj);
        return thruDate != null && thruDate.after(now);
    }

    /**
     * Trims the input and maps English words, matched case-insensitively, or the Chinese terms,
     * matched exactly, onto status codes. Any other value is returned trimmed, so stored codes
     * such as EmResigned pass through and unknown text is left for the caller to reject.
     */
    private static String normalizeEmployeeStatus(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if ("active".equalsIgnoreCase(value) || "在职".equals(value)) return STATUS_ACTIVE;
        if ("resigned".equalsIgnoreCase(value) || "离职".equals(value)) return STATUS_RESIGNED;
        if ("probation".equalsIgnoreCase(value) || "试用期".equals(value)) return STATUS_PROBATION;
        return value;
    }

    /**
     * Accepts a Timestamp as is, or a string in JDBC timestamp form. Blank or unparseable input
     * returns null rather than throwing.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        // Every T is replaced, so an ISO form such as yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd
        // HH:mm:ss.
        value = value.replace("T", " ");
        // Padding is chosen by length: a 10-character date gets midnight, and a 16-character value
        // without seconds gets :00. A 19-character value, or one with fractional seconds, goes to
        // valueOf unchanged.
        if (value.length() == 10) value = value + " 00:00:00";
        if (value.length() == 16) value = value + ":00";
        try {
            return Timestamp.valueOf(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True only for a non-blank value that toTimestamp cannot parse; null and blank count as
     * absent, not invalid.
     */
    private static boolean isInvalidTimestamp(Object raw) {
        String value = asString(raw);
        return !isBlank(value) && toTimestamp(raw) == null;
    }

    /**
     * Trims the value and turns null or whitespace-only into null, so every field read or stored
     * through it is trimmed and never an empty string.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first argument that is non-null and not whitespace-only, unchanged; returns null
     * when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (!isBlank(v)) return v;
        }
        return null;
    }

    /**
     * Whitespace-only strings count as blank, matching how asString collapses them to null.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
