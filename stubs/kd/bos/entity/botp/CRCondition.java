// Stand-in for the host platform (kd.bos): a condition as the condition dialogs return it, in the
// stand-in's own JSON shape {"exprDesc": text, "filterCondition": {"filterRow": [{"fieldName",
// "compareType", "value"}]}}.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private String exprDesc;
    private FilterCondition filterCondition = new FilterCondition();

    public CRCondition() {
    }

    public CRCondition(String exprDesc, FilterCondition filterCondition) {
        this.exprDesc = exprDesc;
        this.filterCondition = filterCondition;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
