// Stand-in for the host platform (kd.bos): an amount field.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class AmountProp extends FieldProp {
    public AmountProp(String name, String caption, EntityType parent) {
        super(name, caption, "amount", parent);
    }
}
