/*
 * Carries the quote scheme and calculation strategy records passed to preQuote; both are fixed at
 * construction and have no setters, so a preQuote extension can read but not replace them.
 */
package kd.sdk.mpscmm.msbd.expoint.quote;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价前重置过滤条件的参数
 */
public class QuoteFilterParam {
    private final DynamicObject quoteScheme;
    private final DynamicObject calcStratege;

    public QuoteFilterParam(DynamicObject quoteScheme, DynamicObject calcStratege) {
        this.quoteScheme = quoteScheme;
        this.calcStratege = calcStratege;
    }

    public DynamicObject getQuoteScheme() {
        return quoteScheme;
    }

    public DynamicObject getCalcStratege() {
        return calcStratege;
    }
}
