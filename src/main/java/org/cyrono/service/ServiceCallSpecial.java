package org.cyrono.service;

/**
 * Builder for special service calls, such as calls registered to run on transaction commit or
 * rollback.
 */
public interface ServiceCallSpecial extends ServiceCall {
}
