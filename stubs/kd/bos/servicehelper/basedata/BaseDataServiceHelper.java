// Stand-in for the host platform (kd.bos): base data services.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;

public class BaseDataServiceHelper {

    /** Registers each new record in its entity's use-range table (the entity's table + "_u") for its create org. */
    public static void baseDataAddnewHandler(DynamicObject[] records) {
        for (DynamicObject record : records) {
            MainEntityType type = (MainEntityType) record.getDataEntityType();
            DynamicObject org = record.getDynamicObject("createorg");
            DB.execute(DBRoute.of(type.getDBRouteKey()), "insert into " + type.getAlias() + "_u (fdataid, fuseorgid) values (?, ?)",
                    record.getPkValue(), org == null ? null : org.getPkValue());
        }
    }
}
