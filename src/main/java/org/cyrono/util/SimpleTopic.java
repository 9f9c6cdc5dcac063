/*
 * Contract for publishing one event of type E.
 */
package org.cyrono.util;

public interface SimpleTopic<E> {
    void publish(E event);
}
