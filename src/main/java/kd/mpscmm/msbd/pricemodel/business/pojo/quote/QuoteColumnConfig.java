/*
 * Carries the row key field names of the quote data set; QuoteLogProxy joins their values into
 * each quote row's log key.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.List;

/**
 * 取价数据集的列配置
 */
public class QuoteColumnConfig {
    // 取价数据集的行键字段
    private final List<String> leftIdFields;

    public QuoteColumnConfig(List<String> leftIdFields) {
        this.leftIdFields = leftIdFields;
    }

    public List<String> getLEFTIDFIELDS() {
        return leftIdFields;
    }
}
