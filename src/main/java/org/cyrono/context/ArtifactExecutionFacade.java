/*
 * Lets code run with authorization or entity ECA rules suspended and then restore the earlier
 * state.
 */
package org.cyrono.context;

/**
 * Switches authorization and entity ECA rules off and on for the current thread. The disable
 * methods return true when the flag was already disabled, so the caller re-enables only what it
 * disabled.
 */
public interface ArtifactExecutionFacade {
    boolean disableAuthz();
    void enableAuthz();
    boolean disableEntityEca();
    void enableEntityEca();
}
