/*
 * Builds the default condition json for each kind of price source and reads the expression text
 * back out of such json. Each getter hands toJson a readable expression and the matching filter
 * rows, which are wrapped in a CRCondition and serialized; getConditionExprDesc reverses this only
 * for the description.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterCondition.FilterRow;

/**
 * 价格来源的默认过滤条件，格式同条件设置窗口的返回值
 */
public class AdvancedPricingHelper {

    /**
     * 价目表：已审核且可用
     */
    public static String getPriceListFilterJson() {
        // Price lists and base data produce identical json, as do contracts and bills; the two
        // pairs differ only in using status and enable versus billstatus.
        return toJson("status = 'C' AND enable = '1'", new FilterRow("status", "=", "C"), new FilterRow("enable", "=", "1"));
    }

    /**
     * 合同：已审核
     */
    public static String getContractFilterJson() {
        return toJson("billstatus = 'C'", new FilterRow("billstatus", "=", "C"));
    }

    /**
     * 基础资料：已审核且可用
     */
    public static String getBaseDataFilterJson() {
        return toJson("status = 'C' AND enable = '1'", new FilterRow("status", "=", "C"), new FilterRow("enable", "=", "1"));
    }

    /**
     * 单据：已审核
     */
    public static String getBillFilterJson() {
        return toJson("billstatus = 'C'", new FilterRow("billstatus", "=", "C"));
    }

    /**
     * 条件的表达式描述
     */
    public static String getConditionExprDesc(String conditionJson) {
        return SerializationUtils.fromJsonString(conditionJson, CRCondition.class).getExprDesc();
    }

    /**
     * exprDesc is stored as given and is not derived from the rows, so the text and the rows must
     * be changed together.
     */
    private static String toJson(String exprDesc, FilterRow... rows) {
        FilterCondition filterCondition = new FilterCondition();
        for (FilterRow row : rows) {
            filterCondition.getFilterRow().add(row);
        }
        return SerializationUtils.toJsonString(new CRCondition(exprDesc, filterCondition));
    }
}
