/*
 * Extension point for quote cases: each method has a default returning FALSE, so an extension
 * overrides only the cases it handles, as ExampleQuoteExt overrides only doQuote.
 */
package kd.sdk.mpscmm.msbd.expoint.quote;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价服务拓展场景（MPSCMM_MSBD_QUOTE），拓展按需覆盖
 */
public interface IQuoteCasePlugin {

    /**
     * 是否替换该取价方案的内置取价逻辑
     */
    default Boolean isReplaceQuote(DynamicObject quoteScheme) {
        return Boolean.FALSE;
    }

    /**
     * 取价前重置过滤条件
     */
    default Boolean preQuote(QuoteFilterParam param) {
        return Boolean.FALSE;
    }

    /**
     * 取价：结果数据集交回 param.setResultSet
     */
    default Boolean doQuote(QuoteDoParam param) {
        return Boolean.FALSE;
    }
}
