/*
 * Checks a data set's row meta for a field name ignoring case, so quotesrcbill also matches
 * QUOTESRCBILL.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.Arrays;

import kd.bos.algo.DataSet;

public class DataSetHelper {

    /**
     * 数据集是否包含该字段
     */
    public static boolean isIncludeField(String field, DataSet dataSet) {
        return Arrays.stream(dataSet.getRowMeta().getFieldNames()).anyMatch(field::equalsIgnoreCase);
    }
}
