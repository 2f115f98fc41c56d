// Stand-in for the host platform (kd.bos): queries saved records into a data set.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * Projects "path alias" select items (paths go through references and at most one entry, whose
     * fields may be named alone); a path through an entry gives one row per entry row.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String[][] items = Arrays.stream(selectFields.split(",")).map(item -> item.trim().split("\\s+"))
                .toArray(String[][]::new);
        String entry = null;
        for (String[] item : items) {
            IDataEntityProperty prop = type.findProperty(item[0].split("\\.")[0]);
            if (prop == null || !pathExists(prop, item[0])) {
                throw new KDBizException(entityName + " has no field " + item[0]);
            }
            if (prop instanceof EntryProp || prop.getParent() != type) {
                entry = prop instanceof EntryProp ? prop.getName() : prop.getParent().getName();
            }
        }
        // orderBys is ignored here, so rows come in store and entry-row order; the platform's
        // query sorts by it.
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject head : BusinessDataServiceHelper.load(entityName, "id", new QFilter[0])) {
            List<DynamicObject> entryRows = entry == null ? null : head.getDynamicObjectCollection(entry);
            for (DynamicObject row : entryRows == null ? Arrays.asList((DynamicObject) null) : entryRows) {
                if (Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(path -> valueOf(head, row, path)))) {
                    rows.add(Arrays.stream(items).map(item -> valueOf(head, row, item[0])).toArray());
                }
            }
        }
        Field[] fields = new Field[items.length];
        for (int i = 0; i < items.length; i++) {
            int column = i;
            Object sample = rows.stream().map(values -> values[column]).filter(v -> v != null).findFirst().orElse(null);
            fields[i] = new Field(items[i][items[i].length - 1], DataType.of(sample));
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    /** Whether each name after the first on the path is a field of the entry or the referenced entity before it. */
    private static boolean pathExists(IDataEntityProperty prop, String path) {
        String[] names = path.split("\\.");
        for (int i = 1; i < names.length && prop != null; i++) {
            EntityType owner = prop instanceof EntryProp ? ((EntryProp) prop).getItemType()
                    : prop instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getRefEntity())
                    : null;
            prop = owner == null ? null : owner.getProperties().get(names[i]);
        }
        return prop != null;
    }

    /** The value of a field path on a record and one of its entry rows; a record gives its primary key. */
    static Object valueOf(DynamicObject head, DynamicObject entryRow, String path) {
        Object current = head;
        for (String name : path.split("\\.")) {
            if (current == head && entryRow != null && entryRow.getDataEntityType().getName().equals(name)) {
                current = entryRow;
                continue;
            }
            if (current == head && entryRow != null && entryRow.getDataEntityType().getProperties().containsKey(name)) {
                current = entryRow;
            }
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).get(name);
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }
}
