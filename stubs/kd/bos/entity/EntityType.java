// Stand-in for the host platform (kd.bos): an entity type (a main entity or one of its entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType {
    private final String name;
    private final String caption;
    private final EntityType parent;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public EntityType(String name, String caption, EntityType parent) {
        this.name = name;
        this.caption = caption;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return caption;
    }

    public EntityType getParent() {
        return parent;
    }

    /** Own fields and entries, by name. */
    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    /** Finds a field or an entry of this entity or of any of its entries. */
    public IDataEntityProperty findProperty(String propName) {
        IDataEntityProperty prop = properties.get(propName);
        for (IDataEntityProperty own : properties.values()) {
            if (prop == null && own instanceof EntryProp) {
                prop = ((EntryProp) own).getItemType().findProperty(propName);
            }
        }
        return prop;
    }

    /** All fields of the entity and of its entries, entries themselves left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        properties.forEach((key, prop) -> {
            if (prop instanceof EntryProp) {
                fields.putAll(((EntryProp) prop).getItemType().getAllFields());
            } else {
                fields.put(key, prop);
            }
        });
        return fields;
    }

    /** This entity and all its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(name, this);
        properties.values().stream().filter(EntryProp.class::isInstance)
                .forEach(prop -> entities.putAll(((EntryProp) prop).getItemType().getAllEntities()));
        return entities;
    }
}
