/*
 * Implements the quote extension point by handing each of its three calls to a matching public
 * static function, so a test sets the answers it needs. The fields are shared by every test, so a
 * test that changes them restores them afterwards.
 */
package kd.mpscmm.msbd.pricemodel;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteCasePlugin;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteDoParam;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/** The tests' quote extension; registered only inside Fixtures.withQuoteExtension, answering as the test sets. */
public class TestQuoteExt implements IQuoteCasePlugin {
    /**
     * Each default answers false for any argument.
     */
    public static Function<DynamicObject, Boolean> isReplaceQuote = scheme -> Boolean.FALSE;
    public static Function<QuoteFilterParam, Boolean> preQuote = param -> Boolean.FALSE;
    public static Function<QuoteDoParam, Boolean> doQuote = param -> Boolean.FALSE;

    @Override
    public Boolean isReplaceQuote(DynamicObject quoteScheme) {
        return isReplaceQuote.apply(quoteScheme);
    }

    @Override
    public Boolean preQuote(QuoteFilterParam param) {
        return preQuote.apply(param);
    }

    @Override
    public Boolean doQuote(QuoteDoParam param) {
        return doQuote.apply(param);
    }
}
