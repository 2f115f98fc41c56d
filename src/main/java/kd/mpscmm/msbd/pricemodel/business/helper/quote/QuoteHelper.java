/*
 * Holds two stateless quote setup helpers: one narrows the entity picker opened by an F7 field,
 * the other loads generic mapping records into nested maps keyed by price source bill number.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 取价帮助类
 */
public class QuoteHelper {

    /**
     * 取价单据选择列表的过滤：所在应用（有应用时）的实体，isBill 时只要单据
     */
    public static void registerQuoteBill(BeforeF7SelectEvent e, String appId, boolean isBill) {
        // The event's show parameter must be a ListShowParameter or the cast throws; filters are
        // appended to its existing list, so filters already on the picker are kept.
        List<QFilter> filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        // With a null or empty appId no app filter is added and entities of every app are offered.
        if (StringUtils.isNotEmpty(appId)) {
            filters.add(new QFilter("bizappid", "=", appId));
        }
        if (isBill) {
            filters.add(new QFilter("modeltype", "=", "BillFormModel"));
        }
    }

    /**
     * 读取通用映射配置（msbd_genericmapping）：价格来源单据 -> (价格模型字段 -> 来源单据字段)
     */
    public static Map<String, Map<String, String>> buildBillMapping(Set<String> priceSourceBills) {
        Map<String, Map<String, String>> billMapping = new HashMap<>();
        DynamicObject[] mappings = BusinessDataServiceHelper.load("msbd_genericmapping",
                "pricesourcebill,entryentity.modelfield,entryentity.sourcefield",
                new QFilter[] {new QFilter("pricesourcebill", "in", priceSourceBills)});
        for (DynamicObject mapping : mappings) {
            // Records are grouped by their price source bill's number, so two mapping records for
            // one bill merge into one inner map; a model field repeated across rows keeps the
            // source field of the last row read.
            Map<String, String> fieldMapping = billMapping.computeIfAbsent(
                    mapping.getDynamicObject("pricesourcebill").getString("number"), bill -> new HashMap<>());
            for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
                fieldMapping.put(row.getString("modelfield"), row.getString("sourcefield"));
            }
        }
        return billMapping;
    }
}
