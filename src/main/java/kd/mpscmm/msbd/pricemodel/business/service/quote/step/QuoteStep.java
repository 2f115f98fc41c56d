/*
 * Base type for a quote step: each step reads and updates the shared QuotePolicyParam for one
 * scheme and records what it did in the log proxy.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 取价步骤
 */
public abstract class QuoteStep {

    public abstract void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy);
}
