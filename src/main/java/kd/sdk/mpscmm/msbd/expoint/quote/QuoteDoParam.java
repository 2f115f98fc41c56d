/*
 * Carries one doQuote call: the quote data set and scheme are fixed at construction, while the row
 * key fields, terminate field and price source fields are set through setters before the call. Any
 * of these left unset stays null.
 */
package kd.sdk.mpscmm.msbd.expoint.quote;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价拓展的参数：取价数据集、取价方案，以及拓展交回的结果数据集
 */
public class QuoteDoParam {
    private final DataSet quoteDataSet;
    private final DynamicObject quoteScheme;
    // 取价数据集的行键字段
    private List<String> rowKeyFields;
    // 结束标识字段，有值的行视为已取到价格
    private String terminateField;
    // 价格来源字段
    private List<String> priceSourceFields;
    /**
     * Stays null until the extension calls setResultSet; ExampleQuoteExt fills it with id plus a
     * decimal column named after the terminate field.
     */
    private DataSet resultSet;

    public QuoteDoParam(DataSet quoteDataSet, DynamicObject quoteScheme) {
        this.quoteDataSet = quoteDataSet;
        this.quoteScheme = quoteScheme;
    }

    public DataSet getQuoteDataSet() {
        return quoteDataSet;
    }

    public DynamicObject getQuoteScheme() {
        return quoteScheme;
    }

    public List<String> getRowKeyFields() {
        return rowKeyFields;
    }

    public void setRowKeyFields(List<String> rowKeyFields) {
        this.rowKeyFields = rowKeyFields;
    }

    public String getTerminateField() {
        return terminateField;
    }

    public void setTerminateField(String terminateField) {
        this.terminateField = terminateField;
    }

    public List<String> getPriceSourceFields() {
        return priceSourceFields;
    }

    public void setPriceSourceFields(List<String> priceSourceFields) {
        this.priceSourceFields = priceSourceFields;
    }

    public DataSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(DataSet resultSet) {
        this.resultSet = resultSet;
    }
}
