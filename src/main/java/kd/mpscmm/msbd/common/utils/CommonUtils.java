/*
 * Decides whether a field change carries a real value change.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {

    /**
     * 值是否真正变化：null 与 "" 视为相同，基础资料按主键比较
     */
    public static boolean isRealChanged(ChangeData changeData) {
        // Both sides pass through comparableValue first; old "" and new null count as unchanged,
        // as do two base data objects with the same primary key.
        return !Objects.equals(comparableValue(changeData.getOldValue()), comparableValue(changeData.getNewValue()));
    }

    private static Object comparableValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return "".equals(value) ? null : value;
    }
}
