// Stand-in for the host platform (kd.bos): a price field.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class PriceProp extends FieldProp {
    public PriceProp(String name, String caption, EntityType parent) {
        super(name, caption, "price", parent);
    }
}
