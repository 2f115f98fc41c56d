// Stand-in for the host platform (kd.bos): an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class EntryProp extends FieldProp {
    private final EntityType itemType;

    public EntryProp(EntityType itemType, EntityType parent) {
        super(itemType.getName(), itemType.getDisplayName(), "entry", parent);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
