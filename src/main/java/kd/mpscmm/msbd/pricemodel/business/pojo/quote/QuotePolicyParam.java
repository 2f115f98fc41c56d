/*
 * Carries one quote run between steps. The quote data set and column config are fixed at
 * construction, while the source and result data sets start null and are filled by steps through
 * their setters, so a step reading either must run after the step that sets it.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import kd.bos.algo.DataSet;

/**
 * 一次取价在各步骤间传递的数据：取价数据集、来源数据集、结果数据集
 */
public class QuotePolicyParam {
    private final DataSet quoteDataSet;
    private final QuoteColumnConfig qccInfo;
    private DataSet quoteSourceDataSet;
    private DataSet resultSet;

    public QuotePolicyParam(DataSet quoteDataSet, QuoteColumnConfig qccInfo) {
        this.quoteDataSet = quoteDataSet;
        this.qccInfo = qccInfo;
    }

    public DataSet getQuoteDataSet() {
        return quoteDataSet;
    }

    public QuoteColumnConfig getQccInfo() {
        return qccInfo;
    }

    public DataSet getQuoteSourceDataSet() {
        return quoteSourceDataSet;
    }

    public void setQuoteSourceDataSet(DataSet quoteSourceDataSet) {
        this.quoteSourceDataSet = quoteSourceDataSet;
    }

    public DataSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(DataSet resultSet) {
        this.resultSet = resultSet;
    }
}
