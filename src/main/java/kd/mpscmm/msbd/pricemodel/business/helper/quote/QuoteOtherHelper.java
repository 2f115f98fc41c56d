/*
 * Static helpers for quote schemes. They build per-row scheme keys, test field paths against entry
 * names, detect dimension mode by the quote entity number and choose the price source entity. They
 * also turn dotted field paths into display captions through EntityParseHelper. loadCaption writes
 * those captions into a model's entry rows and reports changes through a shared AtomicBoolean. It
 * trims a leading entry segment from each path and, for msbd_pricetax_expenses, the first caption
 * segment.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

/**
 * 取价方案-其他取值
 */
public class QuoteOtherHelper {

    /**
     * 构建方案key
     */
    public static String generateSchemeKey(Object pk, int seq) {

        // The key is pk's string form, two underscores and seq; for example, pk 1001 and seq 3
        // give "1001__3", and a null pk throws.
        StringBuilder key = new StringBuilder();
        key.append(pk.toString()).append("__").append(seq);
        return key.toString();
    }

    /**
     * 结果字段标识中是否包含任一分录标识
     */
    public static boolean isEntryPriceField(String resultField, List<String> entryNames){

        // This is a plain substring match, so resultField "entryentity.price" matches entry name
        // "entry"; an empty list gives false.
        boolean isEntryPriceField = false;
        for (String entryName : entryNames) {
            if (resultField.contains(entryName)) {
                isEntryPriceField = true;
                break;
            }
        }
        return isEntryPriceField;
    }

    /**
     * 是否为维度模式的报价规则
     */
    public static boolean isDimensionMode(DynamicObject quoteScheme) {

        // True only when the quoteentity reference is set and its number is
        // msbd_pricetax_expenses.
        if (quoteScheme.getDynamicObject("quoteentity") != null && "msbd_pricetax_expenses".equals(quoteScheme.getDynamicObject("quoteentity").getString("number"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the number of the referenced price source entity, or null when none is set; in
     * dimension mode the number becomes msbd_pricetax_expenses whatever it was.
     */
    public static String getPriceSourceEntity(DynamicObject quoteScheme) {

        if (quoteScheme.getDynamicObject("pricesourceentity") != null) {
            String sourceEntity = quoteScheme.getDynamicObject("pricesourceentity").getString("number");
            if (isDimensionMode(quoteScheme)) {//如果为维度模式，则转换成维度模型
                sourceEntity = "msbd_pricetax_expenses";
            }
            return sourceEntity;
        }
        return null;
    }

    public static boolean isNewMode(DynamicObject quoteStrategy) {
        // Boolean.TRUE.equals keeps a null property value from counting as true.
        if (Boolean.TRUE.equals(quoteStrategy.getBoolean("isnewmode"))) {
            return true;
        }
        return false;
    }

    /**
     * Builds a caption for a dotted field path on quoteBillType and strips the first segment when
     * it names an entity of that type; for example, "billentry.material" with an entity billentry
     * becomes "material". Paths without a dot or with an unknown head are passed unchanged.
     */
    public static String getFullCaption(MainEntityType quoteBillType, String quoteSign) {
        String quoteSignDes = "";
        String[] quoteSignRex = quoteSign.split("\\.");
        if (quoteSignRex.length > 1) {
            String quoteSignHead = quoteSignRex[0];
            if (quoteBillType.getAllEntities().containsKey(quoteSignHead)) {
                // Cuts at the first dot only, so deeper segments stay; "a.b.c" becomes "b.c".
                int index = quoteSign.indexOf('.', 0);
                quoteSign = quoteSign.substring(index + 1);
                quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
            } else {
                quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
            }
        } else {
            quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
        }
        return quoteSignDes;
    }

    /**
     * 加载字段名
     */
    public static void loadCaption(IDataModel model, String quoteentity,String entryName, String quotesign, String quoteSignNameField, AtomicBoolean change) {
        // quoteentity names the field holding the quote bill reference; with no value nothing is
        // written and change is left as it was.
        DynamicObject quoteBill = (DynamicObject) model.getValue(quoteentity);
        if (quoteBill != null) {
            String quoteBillNum = quoteBill.getString("number");
            EntityType quoteType = EntityMetadataCache.getDataEntityType(quoteBillNum);
            // Rows with an empty sign are skipped, and each filled row gets its caption written
            // and change set to true, even when the caption is the same as before.
            for (int row = 0; row < model.getEntryRowCount(entryName); row++) {
                String quoteSign = (String) model.getValue(quotesign, row);
                if (StringUtils.isNotEmpty(quoteSign)) {
                    String[] quoteSign_sub = quoteSign.split("\\.");
                    if (quoteSign_sub.length > 1) {
                        String tempFieldId = quoteSign_sub[0];
                        IDataEntityProperty findProperty = quoteType.findProperty(tempFieldId);
                        // Only a head that resolves to an entry property is stripped; any other
                        // head stays in the path given to the caption builder.
                        if (findProperty instanceof EntryProp) {
                            int index = quoteSign.indexOf('.', 0);
                            quoteSign = quoteSign.substring(index + 1);
                        }
                    }
                    String quoteSignName = EntityParseHelper.buildPropFullCaption(quoteType, quoteSign);
                    quoteSignName = reduceFieldName(quoteBillNum,quoteSignName);
                    model.setValue(quoteSignNameField, quoteSignName, row);
                    change.set(true);
                }
            }
        }
    }

    /**
     * For msbd_pricetax_expenses, drops everything up to the first dot, so "A.B.C" becomes "B.C";
     * other bills keep the caption as built.
     */
    private static String reduceFieldName(String quoteBillNum, String fieldCaption) {
        if ("msbd_pricetax_expenses".equals(quoteBillNum)) {
            String[] fieldCaption_sub = fieldCaption.split("\\.");
            if (fieldCaption_sub.length >= 2) {
                int index = fieldCaption.indexOf('.', 0);
                fieldCaption = fieldCaption.substring(index + 1);
            }
        }
        return fieldCaption;
    }
}
