/*
 * Concrete entity value class that adds nothing and passes its facade and definition to
 * EntityValueBase.
 */
package org.cyrono.impl.entity;

/** The entity value class the engine makes for every entity and view entity. */
public class EntityValueImpl extends EntityValueBase {
    EntityValueImpl(EntityFacadeImpl efi, EntityDefinition ed) { super(efi, ed); }
}
