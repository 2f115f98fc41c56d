// Stand-in for the host platform (kd.bos): the type of a form's or a list's main entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private final String appId;
    private final String alias;
    private final String dbRouteKey;

    public MainEntityType(String name, String caption, String appId, String alias, String dbRouteKey) {
        super(name, caption, null);
        this.appId = appId;
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
    }

    public String getAppId() {
        return appId;
    }

    /** The entity's table. */
    public String getAlias() {
        return alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }
}
