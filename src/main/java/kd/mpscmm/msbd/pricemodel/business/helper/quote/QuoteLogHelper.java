/*
 * Adds any of the three price source log columns that a data set lacks, leaving existing ones
 * untouched, so extension results carry the same log columns as source query results.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;

/**
 * 价格日志帮助类
 */
public class QuoteLogHelper {

    /**
     * 补齐数据集缺少的价格来源字段，使拓展结果与来源查询结果一致：来源单据为价格来源实体，
     * 单据编号为说明来源的文字，无分录序号
     */
    public static DataSet completePriceSourceField(String quoteSrcType, DataSet dataSet, String message) {
        if (!DataSetHelper.isIncludeField(QuoteLogConst.QUOTESRCBILL, dataSet)) {
            // Each added column is a quoted constant expression, so every row gets the same text,
            // such as quotesrcbill set to sm_salepricelist on all rows; the presence check ignores
            // case.
            dataSet = dataSet.addField("'" + quoteSrcType + "'", QuoteLogConst.QUOTESRCBILL);
        }
        if (!DataSetHelper.isIncludeField(QuoteLogConst.QUOTESRCNO, dataSet)) {
            dataSet = dataSet.addField("'" + message + "'", QuoteLogConst.QUOTESRCNO);
        }
        if (!DataSetHelper.isIncludeField(QuoteLogConst.QUOTESRCSEQ, dataSet)) {
            dataSet = dataSet.addNullField(QuoteLogConst.QUOTESRCSEQ);
        }
        return dataSet;
    }
}
