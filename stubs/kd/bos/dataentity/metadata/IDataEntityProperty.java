// Stand-in for the host platform (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.entity.EntityType;

public interface IDataEntityProperty {
    String getName();

    /** The entity (main entity or entry) that holds this property. */
    EntityType getParent();
}
