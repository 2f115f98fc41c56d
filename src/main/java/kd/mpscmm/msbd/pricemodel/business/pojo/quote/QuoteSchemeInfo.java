/*
 * Holds one quote scheme record together with the settings the quote steps read: price source
 * entity, termination field, source filter, key field names, dimension rows and result fields.
 * Dimension rows are kept as three parallel lists filled together by addDimension, so index i in
 * each list describes the same row. mergeQuoteSourceFields and mergeQuoteSourceAlias derive the
 * source query fields and their column names from the dimension and result lists.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;

/**
 * 取价步骤读取的取价方案
 */
public class QuoteSchemeInfo {
    private final DynamicObject quoteScheme;
    // 价格来源实体
    private String quoteSrcType;
    // 结束标识字段
    private String terminationSignX;
    // 价格来源过滤条件
    private QFilter quoteSrcFilter;
    /**
     * Starts as an object with both names null rather than as null, so readers can call its
     * getters before setPriceSourceKeyInfo is used.
     */
    private PriceSourceKeyInfo priceSourceKeyInfo = new PriceSourceKeyInfo(null, null);
    // 维度行：比较符、取价单据字段别名、价格来源字段，三者按行对应
    private final List<String> operators = new ArrayList<>();
    private final List<String> quoteAlias = new ArrayList<>();
    private final List<String> quoteSourceDimensions = new ArrayList<>();
    // 取价结果的价格来源字段
    private final List<String> quoteSourceFields = new ArrayList<>();

    public QuoteSchemeInfo(DynamicObject quoteScheme) {
        this.quoteScheme = quoteScheme;
    }

    public DynamicObject getQuoteScheme() {
        return quoteScheme;
    }

    public String getName() {
        return quoteScheme.getString("name");
    }

    public Object getId() {
        return quoteScheme.getPkValue();
    }

    public String getQuoteSrcType() {
        return quoteSrcType;
    }

    public void setQuoteSrcType(String quoteSrcType) {
        this.quoteSrcType = quoteSrcType;
    }

    public String getTerminationSignX() {
        return terminationSignX;
    }

    public void setTerminationSignX(String terminationSignX) {
        this.terminationSignX = terminationSignX;
    }

    public QFilter getQuoteSrcFilter() {
        return quoteSrcFilter;
    }

    public void setQuoteSrcFilter(QFilter quoteSrcFilter) {
        this.quoteSrcFilter = quoteSrcFilter;
    }

    public PriceSourceKeyInfo getPriceSourceKeyInfo() {
        return priceSourceKeyInfo;
    }

    public void setPriceSourceKeyInfo(PriceSourceKeyInfo priceSourceKeyInfo) {
        this.priceSourceKeyInfo = priceSourceKeyInfo;
    }

    /**
     * Returns the live list; adding to it other than through addDimension leaves the three
     * dimension lists with different lengths.
     */
    public List<String> getOperators() {
        return operators;
    }

    public List<String> getQuoteAlias() {
        return quoteAlias;
    }

    public List<String> getQuoteSourceDimensions() {
        return quoteSourceDimensions;
    }

    /**
     * 添加维度行：取价单据字段（别名） 比较符 价格来源字段，来源字段可为空
     */
    public void addDimension(String quoteField, String operator, String sourceField) {
        quoteAlias.add(quoteField);
        operators.add(operator);
        quoteSourceDimensions.add(sourceField);
    }

    public void addQuoteSourceField(String sourceField) {
        quoteSourceFields.add(sourceField);
    }

    /**
     * 查询价格来源的字段：维度行的来源字段，再加取价结果的来源字段，去重
     */
    public List<String> mergeQuoteSourceFields() {
        Set<String> fields = new LinkedHashSet<>();
        // Dimension rows with a null or empty source field add no column; the set keeps first-seen
        // order and drops repeats, so dimensions material, org and material plus result price give
        // material, org, price.
        quoteSourceDimensions.stream().filter(StringUtils::isNotEmpty).forEach(fields::add);
        fields.addAll(quoteSourceFields);
        return new ArrayList<>(fields);
    }

    /**
     * 与 mergeQuoteSourceFields 逐个对应的别名：字段路径中的 "." 换为 "_"
     */
    public List<String> mergeQuoteSourceAlias() {
        // Recomputes the merged list on each call; entryentity.price becomes entryentity_price,
        // the same name PriceHelper.getLeftName gives.
        return mergeQuoteSourceFields().stream().map(field -> field.replace('.', '_'))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
