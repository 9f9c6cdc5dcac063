/*
 * Keeps the per-context switches that turn authorization and entity ECA rules off, plus a stack
 * naming the artifacts running now, and writes hit statistics. recordHit stores one ArtifactHit
 * record per call. It then adds the same hit to the ArtifactHitBin record covering its quarter
 * hour, creating that bin first when it is missing. Every push needs a matching pop, or stale
 * names stay on the stack that getStackNameString reports. All writes in recordHit go through the
 * owning context's entity facade.
 */
package org.cyrono.impl.context;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.cyrono.context.ArtifactExecutionFacade;
import org.cyrono.entity.EntityValue;

/**
 * The artifact state of one execution context: whether authorization and entity ECA rules are
 * switched off, and the stack of artifacts (services, screens, ...) running now.
 */
public class ArtifactExecutionFacadeImpl implements ArtifactExecutionFacade {
    /**
     * Bins are 15 minutes long and start on multiples of this length counted from the epoch, so
     * all hits in the same quarter hour fall into one bin.
     */
    private static final long BIN_LENGTH_MILLIS = 15 * 60 * 1000L;
    /**
     * The owning context, used by recordHit to reach the entity facade.
     */
    private final ExecutionContextImpl eci;
    /**
     * Used as a stack: push adds at the head, so iteration runs from the innermost artifact
     * outward.
     */
    private final Deque<String> artifactStack = new ArrayDeque<>();
    /**
     * Both flags start false and belong to this context only, so switching them here has no effect
     * on another context's thread.
     */
    private boolean authzDisabled = false;
    private boolean entityEcaDisabled = false;

    public ArtifactExecutionFacadeImpl(ExecutionContextImpl eci) { this.eci = eci; }

    /** Switches authorization off; returns true when it was already off. */
    @Override
    public boolean disableAuthz() {
        // Example: boolean was = disableAuthz(); try { work } finally { if (!was) enableAuthz(); }
        // leaves an outer disable in place.
        boolean was = authzDisabled;
        authzDisabled = true;
        return was;
    }

    @Override
    public void enableAuthz() { authzDisabled = false; }

    public boolean getAuthzDisabled() { return authzDisabled; }

    /** Switches entity ECA rules off; returns true when they were already off. */
    @Override
    public boolean disableEntityEca() {
        boolean was = entityEcaDisabled;
        entityEcaDisabled = true;
        return was;
    }

    @Override
    public void enableEntityEca() { entityEcaDisabled = false; }

    public boolean entityEcaDisabled() { return entityEcaDisabled; }

    /** Records that an artifact of the given type (service, screen, entity ...) starts running. */
    public void push(String name, String typeEnumId) {
        // Entries read type:name; for example push("create#Order", "AT_SERVICE") stores
        // "AT_SERVICE:create#Order", and a null type stores the name alone.
        artifactStack.push((typeEnumId != null ? typeEnumId + ":" : "") + name);
    }

    /** Records that the innermost running artifact ended. */
    public void pop() {
        // A pop on an empty stack does nothing instead of throwing.
        if (!artifactStack.isEmpty()) artifactStack.pop();
    }

    /**
     * Records one hit of an artifact (a REST request: its method as sub type, its route as name)
     * as a cyrono.server.ArtifactHit record; an error message makes it an error hit, and 1500 ms
     * or more a slow hit.
     */
    public void recordHit(String artifactType, String artifactSubType, String artifactName, String requestUrl, String userId,
                          Timestamp startDateTime, long runningTimeMillis, String errorMessage) {
        // The hit gets its own sequenced primary key before its fields are set.
        EntityValue hit = eci.getEntity().makeValue("cyrono.server.ArtifactHit").setSequencedIdPrimary();
        // The slow threshold is 1500 ms, so 1499 ms gives isSlowHit N and 1500 ms gives Y;
        // wasError is Y exactly when errorMessage is not null.
        hit.set("artifactType", artifactType).set("artifactSubType", artifactSubType).set("artifactName", artifactName)
                .set("requestUrl", requestUrl).set("userId", userId).set("startDateTime", startDateTime)
                .set("runningTimeMillis", runningTimeMillis).set("isSlowHit", runningTimeMillis >= 1500 ? "Y" : "N")
                .set("wasError", errorMessage != null ? "Y" : "N").set("errorMessage", errorMessage);
        hit.create();

        // The hit also counts in its artifact's cyrono.server.ArtifactHitBin of the quarter hour it started in.
        long binStart = startDateTime.getTime() - startDateTime.getTime() % BIN_LENGTH_MILLIS;
        // Worked binStart: a start of 1,000,000,000 ms minus (1,000,000,000 mod 900,000 = 100,000)
        // gives 999,900,000. That bin runs to 1,000,800,000 and is looked up by type, sub type,
        // name and that start.
        EntityValue bin = eci.getEntity().find("cyrono.server.ArtifactHitBin").condition("artifactType", artifactType)
                .condition("artifactSubType", artifactSubType).condition("artifactName", artifactName)
                .condition("binStartDateTime", new Timestamp(binStart)).one();
        // When no bin exists yet, a new one is created with every counter at zero, so the update
        // below adds to it the same way as to an existing bin.
        if (bin == null) {
            bin = eci.getEntity().makeValue("cyrono.server.ArtifactHitBin").setSequencedIdPrimary()
                    .set("artifactType", artifactType).set("artifactSubType", artifactSubType).set("artifactName", artifactName)
                    .set("binStartDateTime", new Timestamp(binStart)).set("binEndDateTime", new Timestamp(binStart + BIN_LENGTH_MILLIS))
                    .set("hitCount", 0L).set("totalTimeMillis", 0L).set("maxTimeMillis", 0L).set("slowHitCount", 0L);
            bin.create();
        }
        // Counters are read as Number and widened to long, so Integer or Long values both add
        // correctly. Example: a bin with hitCount 3, totalTimeMillis 900 and maxTimeMillis 500,
        // plus a 1600 ms hit, becomes 4, 2500 and 1600, and slowHitCount rises by one.
        bin.set("hitCount", ((Number) bin.get("hitCount")).longValue() + 1)
                .set("totalTimeMillis", ((Number) bin.get("totalTimeMillis")).longValue() + runningTimeMillis)
                .set("maxTimeMillis", Math.max(((Number) bin.get("maxTimeMillis")).longValue(), runningTimeMillis))
                .set("slowHitCount", ((Number) bin.get("slowHitCount")).longValue() + ("Y".equals(hit.get("isSlowHit")) ? 1 : 0));
        // A bin that was just created is written once by create and again here with the counts of
        // this hit.
        bin.update();
    }

    /** The running artifacts, innermost first, as one readable line. */
    public String getStackNameString() {
        // Example: after push("A", "T") and then push("B", null), the result is "B, T:A".
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = artifactStack.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * The find filters that apply to the current user on this entity. No filter sets are defined
     * in this runtime, so the list is always empty.
     */
    public List<Object> getFindFiltersForUser(String entityName) { return new ArrayList<>(); }
}
