package kd.mpscmm.msbd.pricemodel.business.bizextplugin;

import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteCasePlugin;

/**
 * 取价服务拓展场景的内置默认拓展：不改变取价，按拓展场景的默认回答
 */
public class QuoteDefaultExt implements IQuoteCasePlugin {
}
