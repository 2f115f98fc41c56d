// Stand-in for the host platform (kd.bos): the type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String caption, String appId, String alias, String dbRouteKey) {
        super(name, caption, appId, alias, dbRouteKey);
    }
}
