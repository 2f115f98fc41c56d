// Stand-in for the host platform (kd.bos): the data of an open form over one record.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject data;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;

    public DataModel(DynamicObject data, Consumer<PropertyChangedArgs> changeListener) {
        this.type = (MainEntityType) data.getDataEntityType();
        this.data = data;
        this.changeListener = changeListener;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(property(key));
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(property(key), row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(property(key));
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = property(key);
        DynamicObject owner = owner(prop, row);
        if (owner == null) {
            throw new IndexOutOfBoundsException("No row " + row + " in " + entryOf(prop));
        }
        Object oldValue = owner.get(key);
        owner.set(key, value);
        dataChanged = true;
        if (!Objects.equals(oldValue, value)) {
            changeListener.accept(new PropertyChangedArgs(prop, new ChangeData(row, oldValue, value)));
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The row the user picked; the first row until then, -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int row = currentRows.getOrDefault(entryKey, 0);
        return row < getEntryRowCount(entryKey) ? row : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty prop = type.findProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        return prop;
    }

    /** The entry holding the field, null for a head field. */
    private static String entryOf(IDataEntityProperty prop) {
        return prop.getParent().getParent() == null ? null : prop.getParent().getName();
    }

    private DynamicObject owner(IDataEntityProperty prop, int row) {
        String entry = entryOf(prop);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }
}
