// Stand-in for the host platform (kd.bos): a field of an entity, read from metadata JSON.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String caption;
    private final String type;
    private final EntityType parent;

    public FieldProp(String name, String caption, String type, EntityType parent) {
        this.name = name;
        this.caption = caption;
        this.type = type;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getParent() {
        return parent;
    }

    public String getDisplayName() {
        return caption;
    }

    /** text, long, boolean, date, decimal, price, amount, basedata or entry. */
    public String getType() {
        return type;
    }
}
