/*
 * Adds no behaviour of its own: only the inherited service name and parameters.
 */
package org.cyrono.impl.service;

import org.cyrono.service.ServiceCallSpecial;

/** A special call; nothing registers special calls in this runtime, so it carries only the name and parameters. */
public class ServiceCallSpecialImpl extends ServiceCallImpl implements ServiceCallSpecial {
    public ServiceCallSpecialImpl(ServiceFacadeImpl sfi) { super(sfi); }
}
