/*
 * Checks that the helper calls into the registered quote extension and passes its answers back. It
 * also checks that an exception thrown by the extension becomes a business exception naming the
 * scene, the plugin method and the scheme or calculation strategy. Answers are set through the
 * test extension's static functions, which reset restores after each test.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import static kd.mpscmm.msbd.pricemodel.Fixtures.save;
import static kd.mpscmm.msbd.pricemodel.Fixtures.withQuoteExtension;
import static kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.TestQuoteExt;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteDoParam;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

class QuoteExtHelperTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets newly saved scheme and
     * strategy records.
     */
    private final DynamicObject scheme = save("plat_quotescheme", "name", "S7");
    private final DynamicObject calc = save("msbd_calculationstrategy", "name", "C7");
    private final QuoteSchemeInfo info = new QuoteSchemeInfo(scheme);

    @AfterEach
    void reset() {
        TestQuoteExt.isReplaceQuote = s -> false;
        TestQuoteExt.preQuote = p -> false;
        TestQuoteExt.doQuote = p -> false;
    }

    @Test
    void extensionAnswersComeBackThroughTheScene() {
        TestQuoteExt.isReplaceQuote = s -> "S7".equals(s.getString("name"));
        TestQuoteExt.preQuote = p -> p.getCalcStratege() == calc;
        TestQuoteExt.doQuote = p -> p.getQuoteScheme() == scheme;
        QuoteFilterParam filter = new QuoteFilterParam(scheme, calc);
        QuoteDoParam doParam = new QuoteDoParam(null, scheme);
        // isReplaceQuote answers true because the scheme's name is "S7".
        assertTrue(withQuoteExtension(() -> isReplaceQuote(info)));
        // The list holds the default's answer first and the extension's second. The default gives
        // false, and the extension gives true because the filter carries the very calc strategy
        // object it compares with.
        assertEquals(List.of(false, true), withQuoteExtension(() -> callResetFilter(filter)));
        assertEquals(List.of(true), withQuoteExtension(() -> callDoQuote(doParam)));
        // no extension registered: the default alone answers preQuote, nobody else
        assertFalse(isReplaceQuote(info));
        assertEquals(List.of(false), callResetFilter(filter));
        assertEquals(List.of(), callDoQuote(doParam));
    }

    @Test
    void failingExtensionNamesSceneMethodAndScheme() {
        TestQuoteExt.isReplaceQuote = s -> { throw new IllegalStateException(); };
        TestQuoteExt.preQuote = p -> { throw new IllegalStateException(); };
        TestQuoteExt.doQuote = p -> { throw new IllegalStateException(); };
        // %s takes the plugin method name, and the scheme's name S7 is quoted at the end.
        String text = "调用取价服务拓展场景失败,拓展场景为“MPSCMM_MSBD_QUOTE”，插件方法为“%s”,被拓展的取价方案为“S7”。";
        assertFails(String.format(text, "isReplaceQuote"), () -> isReplaceQuote(info));
        assertFails(String.format(text, "preQuote"), () -> callResetFilter(new QuoteFilterParam(scheme, calc)));
        assertFails(String.format(text, "doQuote"), () -> callDoQuote(new QuoteDoParam(null, scheme)));
        // With no scheme in the filter, the message names the calculation strategy C7 instead.
        assertFails("调用取价服务拓展场景失败，拓展场景为“MPSCMM_MSBD_QUOTE”，插件方法为“preQuote”，被拓展的计算策略为“C7”。",
                () -> callResetFilter(new QuoteFilterParam(null, calc)));
        // With neither scheme nor strategy, even a throwing extension leads to null rather than an
        // exception.
        assertNull(withQuoteExtension(() -> callResetFilter(new QuoteFilterParam(null, null))));
        assertNull(withQuoteExtension(() -> callDoQuote(new QuoteDoParam(null, null))));
    }

    /**
     * Runs the call with the extension registered and compares the exact KDBizException message.
     */
    private static void assertFails(String message, Supplier<?> call) {
        assertEquals(message, assertThrows(KDBizException.class, () -> withQuoteExtension(call)).getMessage());
    }
}
