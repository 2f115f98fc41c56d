/*
 * Names the bill number field and entry sequence field of a price source; either may be null, and
 * QuoteSchemeInfo's default sets both to null.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

/**
 * 价格来源单据的单据编号、分录序号字段（可为空）
 */
public class PriceSourceKeyInfo {
    private final String billNo;
    private final String billEntrySeq;

    public PriceSourceKeyInfo(String billNo, String billEntrySeq) {
        this.billNo = billNo;
        this.billEntrySeq = billEntrySeq;
    }

    public String getBILLNO() {
        return billNo;
    }

    public String getBILLENTRY_SEQ() {
        return billEntrySeq;
    }
}
