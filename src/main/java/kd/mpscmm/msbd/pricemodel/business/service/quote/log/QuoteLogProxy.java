/*
 * Collects one quote run's price log in memory: the rows each scheme matched, the price source
 * rows that were hit, and which scheme priced each quote row. Every add method reads a copy of the
 * data set and stores plain maps, so no data set is held. Scheme keys join the log class and
 * scheme id, as in QUOTESCHEME:1001.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteColumnConfig;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 一次取价的价格日志：各方案匹配到的行、命中的价格来源行、各取价行由哪个方案取到价格。
 * 数据集在调用后即被关闭，故保留行数据。
 */
public class QuoteLogProxy {
    // 日志类别:方案id -> 匹配到的行
    private final Map<String, List<Map<String, Object>>> matchAllPrice = new HashMap<>();
    // 命中的价格来源（价格来源字段）
    private final List<Map<String, Object>> shootSources = new ArrayList<>();
    // 取价行键（行键字段值以 "|" 连接） -> 日志类别:方案id
    private final Map<String, String> shootPrices = new LinkedHashMap<>();

    public void addMatchAllPriceCache(Object schemeId, DataSet dataSet, boolean isAppend, LogClassEnum logClass) {
        // With isAppend false, rows already logged under this key are dropped before the new ones
        // are added; with true they accumulate across calls.
        String key = logClass + ":" + schemeId;
        if (!isAppend) {
            matchAllPrice.remove(key);
        }
        List<Map<String, Object>> rows = matchAllPrice.computeIfAbsent(key, k -> new ArrayList<>());
        for (Row row : dataSet.copy()) {
            rows.add(valuesOf(row, dataSet.getRowMeta().getFieldNames()));
        }
    }

    public void addShootSourceCache(DataSet dataSet) {
        for (Row row : dataSet.copy()) {
            // Only the three price source log fields are kept from each row.
            shootSources.add(valuesOf(row, QuoteLogConst.getQuotelogSearchfields()));
        }
    }

    public void shootPriceCache(DataSet dataSet, Object schemeId, QuoteColumnConfig qccInfo, LogClassEnum logClass) {
        for (Row row : dataSet.copy()) {
            // Key values are joined with |, so key fields id and seq with values 1 and 2 give 1|2;
            // a later row with the same key overwrites the recorded scheme but keeps its original
            // position.
            String rowKey = qccInfo.getLEFTIDFIELDS().stream().map(field -> String.valueOf(row.get(field)))
                    .collect(Collectors.joining("|"));
            shootPrices.put(rowKey, logClass + ":" + schemeId);
        }
    }

    private static Map<String, Object> valuesOf(Row row, String[] fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : fields) {
            values.put(field, row.get(field));
        }
        return values;
    }

    public List<Map<String, Object>> getMatchAllPrice(LogClassEnum logClass, Object schemeId) {
        return matchAllPrice.get(logClass + ":" + schemeId);
    }

    public List<Map<String, Object>> getShootSources() {
        return shootSources;
    }

    public Map<String, String> getShootPrices() {
        return shootPrices;
    }
}
