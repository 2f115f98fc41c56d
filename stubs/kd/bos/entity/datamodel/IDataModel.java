// Stand-in for the host platform (kd.bos): the data of an open form. An entry field's value without a
// row is that of the entry's current row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a value and, when it differs, reports the change to the form's plug-ins. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    boolean isDataChanged();

    void setDataChanged(boolean dataChanged);
}
