// Stand-in for the host platform (kd.bos): saves records to the stand-in's in-memory store.
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    private static final AtomicLong IDS = new AtomicLong(100000);

    /** A record with no primary key gets a new long one. */
    public static DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (record.getPkValue() == null) {
                record.set("id", IDS.incrementAndGet());
            }
            BusinessDataServiceHelper.store(record.getDataEntityType().getName()).put(record.getPkValue(), record);
        }
        return records;
    }
}
