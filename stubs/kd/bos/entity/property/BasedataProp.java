// Stand-in for the host platform (kd.bos): a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class BasedataProp extends FieldProp {
    private final String refEntity;

    public BasedataProp(String name, String caption, String refEntity, EntityType parent) {
        super(name, caption, "basedata", parent);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }
}
