// Stand-in for the host platform (kd.bos): the type of base data.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String caption, String appId, String alias, String dbRouteKey) {
        super(name, caption, appId, alias, dbRouteKey);
    }
}
