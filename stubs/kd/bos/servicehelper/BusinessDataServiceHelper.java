// Stand-in for the host platform (kd.bos): loads records from the stand-in's in-memory store of saved records.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    /** The saved records of an entity, by primary key; the save and delete services change it. */
    public static synchronized Map<Object, DynamicObject> store(String entityName) {
        return STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The saved records that meet every filter; all properties are loaded. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return store(entityName).values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(
                        filter -> filter == null || filter.test(path -> QueryServiceHelper.valueOf(record, null, path))))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return store(entityName).get(pk);
    }
}
