/*
 * Runs the "MPSCMM_MSBD_QUOTE" extension point through PluginProxy over IQuoteCasePlugin and
 * collects one Boolean per plugin result for three hooks: replacing the built-in quote, preQuote
 * filter changes and doQuote. A Throwable from a plugin call becomes a KDBizException, but only
 * when a scheme or strategy is available to name. Its localized message names the scene, the hook
 * and the scheme or strategy. isReplaceQuote reduces the replace answers to a single flag.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.msbd.pricemodel.business.bizextplugin.QuoteDefaultExt;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteCasePlugin;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteDoParam;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/**
 * 取价方案拓展场景帮助类
 */
public class QuoteExtHelper {

    /**
     * 判断是否拓展了替换内置取价逻辑
     */
    public static List<Boolean> callIsReplaceQuote(QuoteSchemeInfo quoteSchemeInfo) {
        try {
            // No default plugin is given, so callReplace gathers answers from registered
            // extensions only, each asked about the raw scheme object.
            PluginProxy<IQuoteCasePlugin> pluginProxy = PluginProxy.create(null,
                    IQuoteCasePlugin.class, "MPSCMM_MSBD_QUOTE", null);
            List<Boolean> results = pluginProxy.callReplace(p -> p.isReplaceQuote(quoteSchemeInfo.getQuoteScheme()));
            return results;
        } catch (Throwable e) {
            // Any Throwable, including errors, ends here; the thrown exception carries only the
            // formatted message with the scheme's name.
            String message = ResManager.loadKDString("调用取价服务拓展场景失败,拓展场景为“%1$s”，插件方法为“%2$s”,被拓展的取价方案为“%3$s”。",
                    "QuoteExtHelper_0", "mpscmm-msbd-pricemodel",new Object[0]);
            message = String.format(message, "MPSCMM_MSBD_QUOTE", "isReplaceQuote", quoteSchemeInfo.getName());
            throw new KDBizException(message);
        }
    }

    /**
     * 执行过滤条件拓展
     */
    public static List<Boolean> callResetFilter(QuoteFilterParam param) {
        // Stays null when the plugin call fails and param has neither a quote scheme nor a calc
        // strategy, since the catch then throws nothing.
        List<Boolean> results = null;
        try {
            QuoteDefaultExt quoteDefaultExt = new QuoteDefaultExt();
            // QuoteDefaultExt is given to the proxy as its default plugin for the preQuote call.
            PluginProxy<IQuoteCasePlugin> pluginProxy = PluginProxy.create(quoteDefaultExt,
                    IQuoteCasePlugin.class, "MPSCMM_MSBD_QUOTE", null);
            results = pluginProxy.callAfter(p -> p.preQuote(param));
        } catch (Throwable e) {
            // The scheme name is preferred in the message; the strategy name is used only when no
            // scheme is set.
            if (param.getQuoteScheme() != null) {
                String message = ResManager.loadKDString("调用取价服务拓展场景失败,拓展场景为“%1$s”，插件方法为“%2$s”,被拓展的取价方案为“%3$s”。",
                        "QuoteExtHelper_0", "mpscmm-msbd-pricemodel",new Object[0]);
                message = String.format(message, "MPSCMM_MSBD_QUOTE", "preQuote",
                        param.getQuoteScheme().getString("name"));
                throw new KDBizException(message);
            }
            if (param.getCalcStratege() != null) {
                String message = ResManager.loadKDString("调用取价服务拓展场景失败，拓展场景为“%1$s”，插件方法为“%2$s”，被拓展的计算策略为“%3$s”。",
                        "QuoteExtHelper_1", "mpscmm-msbd-pricemodel",new Object[0]);
                message = String.format(message, "MPSCMM_MSBD_QUOTE", "preQuote", param.getCalcStratege().getString("name"));
                throw new KDBizException(message);
            }
        }
        return results;
    }

    /**
     * 执行取价拓展
     */
    public static List<Boolean> callDoQuote(QuoteDoParam param) {
        // Null on failure when param has no quote scheme, because the catch then returns without
        // throwing.
        List<Boolean> results = null;
        try {
            PluginProxy<IQuoteCasePlugin> pluginProxy = PluginProxy.create(null,
                    IQuoteCasePlugin.class, "MPSCMM_MSBD_QUOTE", null);
            // Like callIsReplaceQuote, no default plugin is given, so only registered extensions
            // answer doQuote.
            results = pluginProxy.callReplace(p -> p.doQuote(param));
        } catch (Throwable e) {
            if (param.getQuoteScheme() != null) {
                String message = ResManager.loadKDString("调用取价服务拓展场景失败,拓展场景为“%1$s”，插件方法为“%2$s”,被拓展的取价方案为“%3$s”。",
                        "QuoteExtHelper_0", "mpscmm-msbd-pricemodel",new Object[0]);
                message = String.format(message, "MPSCMM_MSBD_QUOTE", "doQuote", param.getQuoteScheme().getString("name"));
                throw new KDBizException(message);
            }
        }
        return results;
    }

    /**
     * 判断是否拓展了替换内置取价逻辑
     */
    public static boolean isReplaceQuote(QuoteSchemeInfo quoteSchemeInfo) {
        // Any plugin answering true makes this true, while null and false answers are ignored; an
        // empty list yields false, and a failing call throws from callIsReplaceQuote instead.
        boolean isReplace = false;
        List<Boolean> results = callIsReplaceQuote(quoteSchemeInfo);
        if (results.size() > 0) {
            for (Boolean result : results) {
                if (result != null && result) {
                    isReplace = true;
                    break;
                }
            }
        }
        return isReplace;
    }
}
