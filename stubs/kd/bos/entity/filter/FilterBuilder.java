// Stand-in for the host platform (kd.bos): builds a condition on an entity's fields.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;

public class FilterBuilder {
    private final EntityType entityType;
    private final FilterCondition condition;
    private String filterStringDesc;

    public FilterBuilder(EntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Checks each row's field and describes the condition in field captions. */
    public void buildFilter() {
        List<String> parts = new ArrayList<>();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (entityType.findProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new KDBizException(entityType.getName() + " has no field " + row.getFieldName());
            }
            parts.add(EntityParseHelper.buildPropFullCaption(entityType, row.getFieldName()) + " " + row.getCompareType()
                    + " " + row.getValue());
        }
        filterStringDesc = String.join(" AND ", parts);
    }

    public String getFilterStringDesc() {
        return filterStringDesc;
    }
}
