// Stand-in for the host platform (kd.bos): a record of an entity (or a row of one of its entries).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * Keeps values in a map and checks each name against the type's properties; entries start as empty
 * collections, boolean fields as false and others as null, while getPkValue reads "id" unchecked.
 */
public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
        for (IDataEntityProperty prop : type.getProperties().values()) {
            if (prop instanceof EntryProp) {
                values.put(prop.getName(), new DynamicObjectCollection(((EntryProp) prop).getItemType()));
            } else if ("boolean".equals(((FieldProp) prop).getType())) {
                values.put(prop.getName(), Boolean.FALSE);
            }
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        check(name);
        return values.get(name);
    }

    public void set(String name, Object value) {
        check(name);
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    private void check(String name) {
        if (!type.getProperties().containsKey(name)) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
