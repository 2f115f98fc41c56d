/*
 * Turns stored condition json into a filter builder for an entity, and turns field paths into data
 * set column names.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;

public class PriceHelper {

    /**
     * 条件 json（CRCondition）转为该实体上的过滤构建器
     */
    public static FilterBuilder convertFullStringToQFilter(String conditionJson, String entityNumber) {
        // The json must deserialize to a CRCondition; its filter condition is bound to the
        // entity's metadata, looked up in the cache by entity number.
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        return new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition.getFilterCondition());
    }

    /**
     * 字段在取价数据集左侧（取价单据侧）的列名：字段路径中的 "." 换为 "_"，如 entryentity.price 为 entryentity_price
     */
    public static String getLeftName(String field) {
        return field.replace('.', '_');
    }
}
