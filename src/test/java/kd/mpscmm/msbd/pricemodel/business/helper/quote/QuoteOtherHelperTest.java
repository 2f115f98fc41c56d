/*
 * Checks the quote helpers' answers for saved scheme and strategy records and for entity metadata.
 * It then opens a calculation strategy form to check how loadCaption names each formula row's sign
 * from the chosen quote entity, and whether it reports a change.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import static kd.mpscmm.msbd.pricemodel.Fixtures.entityObject;
import static kd.mpscmm.msbd.pricemodel.Fixtures.save;
import static kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;

class QuoteOtherHelperTest {
    /**
     * The price list entity object, used as the price source of every saved scheme here.
     */
    private final DynamicObject priceList = entityObject("sm_salepricelist", "BaseFormModel");
    /**
     * The price model entity; a scheme that quotes it counts as dimension mode.
     */
    private final DynamicObject priceModel = entityObject("msbd_pricetax_expenses", "BillFormModel");

    @Test
    void schemeAndStrategyAnswersFromRecordsAndMetadata() {
        DynamicObject plain = save("plat_quotescheme", "quoteentity", entityObject("sm_salorder", "BillFormModel"),
                "pricesourceentity", priceList);
        DynamicObject dimension = save("plat_quotescheme", "quoteentity", priceModel, "pricesourceentity", priceList);
        DynamicObject bare = save("plat_quotescheme");
        // The key is the id and the number joined by two underscores.
        assertEquals("1001__3", generateSchemeKey(1001L, 3));
        // entryentity.price is accepted when entryentity is among the entry names. org.name is
        // refused because its first part, org, is not listed.
        assertTrue(isEntryPriceField("entryentity.price", List.of("billentry", "entryentity")));
        assertFalse(isEntryPriceField("org.name", List.of("entryentity")));
        assertTrue(isDimensionMode(dimension));
        assertFalse(isDimensionMode(plain) || isDimensionMode(bare));
        // A dimension-mode scheme reports the price model as its source instead of the price list,
        // and a scheme without entities reports null.
        assertEquals(Arrays.asList("sm_salepricelist", "msbd_pricetax_expenses", null),
                Arrays.asList(getPriceSourceEntity(plain),
                        getPriceSourceEntity(dimension), getPriceSourceEntity(bare)));
        assertTrue(isNewMode(save("plat_quotestrategy", "isnewmode", true)));
        // An unset isnewmode flag counts as false.
        assertFalse(isNewMode(save("plat_quotestrategy")));
        var type = EntityMetadataCache.getDataEntityType("sm_salepricelist");
        // The caption of each path segment is joined with a dot.
        assertEquals("价目表明细.单价", getFullCaption(type, "entryentity.price"));
        assertEquals("销售组织.名称", getFullCaption(type, "org.name"));
    }

    @Test
    void loadCaptionNamesEachSignOnTheCalcStrategyForm() {
        assertEquals(Arrays.asList("价目表明细.单价", "销售组织.名称", null),
                captions(priceList, true, "entryentity.price", "org.name", null));
        // the price model's captions drop their entry caption
        assertEquals(List.of("单价"), captions(priceModel, true, "entryentity.price"));
        // The names are not checked here; only the change flag must stay false.
        captions(null, false, "entryentity.price"); // no quote entity: nothing named
    }

    /**
     * Saves a calculation strategy with one formula row per sign, opens it on its form, runs
     * loadCaption and returns each row's sign name. changed is the value the change flag must hold
     * afterwards.
     */
    private static List<Object> captions(DynamicObject quoteEntity, boolean changed, String... signs) {
        DynamicObject calc = save("msbd_calculationstrategy", "quoteentity", quoteEntity);
        for (String sign : signs) {
            calc.getDynamicObjectCollection("calformula").addNew().set("quotesign", sign);
        }
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("msbd_calculationstrategy");
        param.setPkId(calc.getPkValue());
        IDataModel model = FormView.open(param).getModel();
        AtomicBoolean change = new AtomicBoolean();
        loadCaption(model, "quoteentity", "calformula", "quotesign", "quotesignname", change);
        assertEquals(changed, change.get());
        return model.getEntryEntity("calformula").stream().map(row -> row.get("quotesignname")).toList();
    }
}
