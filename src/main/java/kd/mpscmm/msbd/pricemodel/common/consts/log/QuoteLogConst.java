/*
 * Names the three price source columns of the price log; getQuotelogSearchfields builds a new
 * array on each call, so a caller changing it affects no other caller.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.log;

/**
 * 价格日志常量
 */
public class QuoteLogConst {
    // 价格来源单据
    public static final String QUOTESRCBILL = "quotesrcbill";
    // 价格来源单据编号
    public static final String QUOTESRCNO = "quotesrcno";
    // 价格来源分录序号
    public static final String QUOTESRCSEQ = "quotesrcseq";

    /**
     * 价格日志读取的价格来源字段
     */
    public static String[] getQuotelogSearchfields() {
        return new String[] {QUOTESRCBILL, QUOTESRCNO, QUOTESRCSEQ};
    }
}
