/*
 * Drives the quote strategy form with its main and calculation-entry plugins. Each of three
 * entries (scheme rows, condition rows with a quote bill, and calculation rows) fills defaults
 * when its record is picked, opens a condition or sign dialog and stores the answer, and clears a
 * condition's JSON when its description is blanked. Pickers need a create org and list schemes by
 * mode. In dimension mode, a quote bill used by a scheme or calculation row is locked. Saving
 * drops blank rows, and reopening rebuilds descriptions.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.pricemodel.Fixtures;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;

class QuoteStrategyTest {
    /**
     * The tip shown when a scheme-dependent field is clicked before a scheme is picked.
     */
    static final String NO_SCHEME = "请选择取价方案。";
    /**
     * Entity object records for a sales order bill, the sales price list and the price model,
     * rebuilt before each test.
     */
    private DynamicObject order, list, model;

    @BeforeEach
    void setUp() {
        // Empties the three record kinds, so picker lists contain only what a test saves.
        for (String entity : List.of("plat_quotescheme", "msbd_calculationstrategy", "msbd_genericmapping")) {
            DeleteServiceHelper.delete(entity, new QFilter[] {QFilter.of("1=1")});
        }
        order = Fixtures.entityObject("sm_salorder", "BillFormModel");
        list = Fixtures.entityObject("sm_salepricelist", "BaseFormModel");
        model = Fixtures.entityObject("msbd_pricetax_expenses", "BillFormModel");
    }

    static FormView open(Object pk) {
        BaseShowParameter form = new BaseShowParameter();
        form.setFormId("plat_quotestrategy");
        form.setPkId(pk);
        return FormView.open(form, new QuoteStrategyPlugin(), new QuoteStrategyCalEntryPlugin());
    }

    /**
     * Appends a row and focuses it, so row-less setValue and getValue calls later in a test
     * address it. Returns its index, which is the row count less one.
     */
    static int addRow(IDataModel m, String entry) {
        m.getEntryEntity(entry).addNew();
        int row = m.getEntryRowCount(entry) - 1;
        m.setEntryCurrentRowIndex(entry, row);
        return row;
    }

    /**
     * Adds one row per pair of values, the first to f1 and the second to f2; values a, b, c, d
     * give two rows.
     */
    static DynamicObject withRows(DynamicObject record, String entry, String f1, String f2, String... values) {
        for (int i = 0; i < values.length; i += 2) {
            DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
            row.set(f1, values[i]);
            row.set(f2, values[i + 1]);
        }
        return record;
    }

    /** A quote scheme on sm_salepricelist; results as (source field, quote field name) pairs. */
    DynamicObject scheme(String number, DynamicObject quoteEntity, String status, String... results) {
        // Tests pass C for usable schemes and A for an unaudited one.
        return withRows(Fixtures.save("plat_quotescheme", "number", number, "name", number, "status", status, "enable", true,
                "quoteentity", quoteEntity, "pricesourceentity", list), "entryresult", "sourcesignr", "quotesignnamer", results);
    }

    /**
     * Every calculation strategy gets number and name CS. Formulas come as (sign, sign name)
     * pairs, and the last pair gives the suggested sign.
     */
    static DynamicObject cal(DynamicObject quoteEntity, String... formulas) {
        return withRows(Fixtures.save("msbd_calculationstrategy", "number", "CS", "name", "CS", "quoteentity", quoteEntity),
                "calformula", "quotesign", "quotesignname", formulas);
    }

    /**
     * Serializes a one-row equality filter whose expression text reads field = value.
     */
    static String cond(String field, String value) {
        FilterCondition filter = new FilterCondition();
        filter.getFilterRow().add(new FilterCondition.FilterRow(field, "=", value));
        return SerializationUtils.toJsonString(new CRCondition(field + " = " + value, filter));
    }

    /**
     * The dialog most recently shown by the view.
     */
    static FormShowParameter last(FormView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    /**
     * Opens the base data picker of the field on the given row and returns its before-select
     * event, which carries the cancellation and the list parameter.
     */
    static BeforeF7SelectEvent pick(FormView v, String key, int row) {
        return v.<BasedataEdit>getControl(key).openPicker(row);
    }

    /**
     * Loads the ids of the entity records that the picker's list filters admit, which is the set
     * the picker would list.
     */
    static Set<Object> listed(BeforeF7SelectEvent e, String entity) {
        List<QFilter> filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0])))
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    /** Clicks a condition field, checks its dialog, returns a condition on field, checks what is stored. */
    static void condition(FormView v, String desc, String tag, String entity, String formula, String field,
            String caption) {
        v.getControl(desc).click();
        FormShowParameter dialog = last(v);
        assertEquals("msbd_pricecondition", dialog.getFormId());
        assertEquals(entity, dialog.getCustomParam("entitynumber"));
        assertEquals(formula, dialog.getCustomParam("formula"));
        // The returned condition always uses the value X, so the description must read caption =
        // X.
        String json = cond(field, "X");
        v.closeShownForm(json);
        assertEquals(json, v.getModel().getValue(tag));
        assertEquals(caption + " = X", v.getModel().getValue(desc));
    }

    @Test
    void pickingASchemeFillsTheRowAndTheDialogsStoreWhatTheyReturn() {
        FormView v = open(null);
        IDataModel m = v.getModel();
        int r = addRow(m, "entryentity");
        // The scheme's result fields are number, taxprice and price. number, which is not an entry
        // field, is left out of the offered signs, so the first remaining one, taxprice, becomes
        // the default sign with its full caption.
        m.setValue("quotescheme", scheme("QA", order, "C", "number", "n", "entryentity.taxprice", "t", "entryentity.price", "p"), r);
        // The scheme's price source is the price list, so its default filter fills the source
        // precondition.
        assertEquals(AdvancedPricingHelper.getPriceListFilterJson(), m.getValue("pricesourceprecon_tag", r));
        assertEquals("数据状态 = C AND 使用状态 = 1", m.getValue("pricesourceprecondesc", r));
        assertEquals("entryentity.taxprice", m.getValue("terminationsign", r));
        assertEquals("价目表明细.含税单价", m.getValue("terminationsigndesc", r));

        v.getControl("terminationsigndesc").click();
        // The sign dialog lists each offered field as a (caption, field) pair and receives the
        // current sign.
        assertEquals("plat_quotesignsetting", last(v).getFormId());
        assertEquals("[[\"价目表明细.含税单价\",\"entryentity.taxprice\"],[\"价目表明细.单价\",\"entryentity.price\"]]",
                last(v).getCustomParam("priceresultfieldlist"));
        assertEquals("entryentity.taxprice", last(v).getCustomParam("sign"));
        // The dialog returns a map whose two keys set the sign and its description on the row.
        v.closeShownForm(Map.of("terminationsigndesc", "单价", "terminationsign", "entryentity.price"));
        assertEquals("entryentity.price", m.getValue("terminationsign", r));
        assertEquals("单价", m.getValue("terminationsigndesc", r));

        // The quote precondition works on the scheme's quote entity with no starting formula; the
        // price source precondition starts from the price list filter.
        condition(v, "qu_preconditiondesc", "preconditionjson_tag", "sm_salorder", null, "billno", "单据编号");
        condition(v, "pricesourceprecondesc", "pricesourceprecon_tag", "sm_salepricelist",
                AdvancedPricingHelper.getPriceListFilterJson(), "entryentity.price", "价目表明细.单价");
        // The condition row's precondition works on that row's quote bill.
        m.setValue("quotebill", order, addRow(m, "conditionentryentity"));
        condition(v, "qs_preconditiondesc", "qs_precondition_tag", "sm_salorder", null, "billentry.amount", "物料明细.金额");
    }

    @Test
    void conditionFieldsNeedASchemeOrBillAndClearingADescriptionClearsItsJson() {
        FormView v = open(null);
        IDataModel m = v.getModel();
        int r = addRow(m, "entryentity");
        addRow(m, "conditionentryentity");
        for (String key : List.of("terminationsigndesc", "qu_preconditiondesc", "pricesourceprecondesc", "qs_preconditiondesc")) {
            v.getControl(key).click();
        }
        // The condition row's tip asks for a quote bill rather than a scheme.
        assertEquals(List.of(NO_SCHEME, NO_SCHEME, NO_SCHEME, "请选择取价单据。"), v.getTips());
        assertTrue(v.getShownForms().isEmpty());

        // an unaudited scheme offers no sign
        m.setValue("quotescheme", scheme("QU", order, "A", "entryentity.price", "p"), r);
        assertNull(m.getValue("terminationsign", r));
        // qu_precondition is edited when the JSON tag is empty; a cancelled dialog changes nothing
        String old = cond("billno", "Y");
        m.setValue("qu_precondition", old, r);
        v.getControl("qu_preconditiondesc").click();
        // The stored qu_precondition becomes the dialog's starting formula.
        assertEquals(old, last(v).getCustomParam("formula"));
        v.closeShownForm(null);
        assertNull(m.getValue("qu_preconditiondesc", r));

        // Each description, set and then blanked on the focused rows, clears its JSON tag.
        // Blanking the quote precondition description also clears qu_precondition.
        for (String[] pair : new String[][] {{"qu_preconditiondesc", "preconditionjson_tag"},
                {"pricesourceprecondesc", "pricesourceprecon_tag"}, {"qs_preconditiondesc", "qs_precondition_tag"}}) {
            m.setValue(pair[1], old);
            m.setValue(pair[0], "d");
            m.setValue(pair[0], "");
            assertNull(m.getValue(pair[1]), pair[1]);
        }
        assertNull(m.getValue("qu_precondition", r));
        // switching the quote bill clears the row's condition
        m.setValue("qs_precondition_tag", old);
        m.setValue("quotebill", order);
        assertNull(m.getValue("qs_precondition_tag"));
    }

    @Test
    void dimensionModeSchemeMapsResultFieldsThroughTheMappingAndNamesAnUnmappedOne() {
        // Mapping rows pair a price model field with a price list field: price to price, and tax
        // price to price.
        withRows(Fixtures.save("msbd_genericmapping", "number", "M", "pricesourcebill", list), "entryentity", "modelfield",
                "sourcefield", "entryentity.price", "entryentity.price", "entryentity.taxprice", "entryentity.price");
        FormView v = open(null);
        IDataModel m = v.getModel();
        int r = addRow(m, "entryentity");
        // Both result rows map to the price list's unit price, so the sign and the offered list
        // hold that one field, once.
        m.setValue("quotescheme", scheme("QD", model, "C", "entryentity.price", "p", "entryentity.taxprice", "t"), r);
        assertEquals("entryentity.price", m.getValue("terminationsign", r));
        assertEquals("价目表明细.单价", m.getValue("terminationsigndesc", r));
        v.getControl("terminationsigndesc").click();
        assertEquals("[[\"价目表明细.单价\",\"entryentity.price\"]]", last(v).getCustomParam("priceresultfieldlist"));

        // amount has no mapping row, so picking this scheme throws. The message names the scheme,
        // the price source and the model field's caption.
        DynamicObject unmapped = scheme("QX", model, "C", "entryentity.amount", "a");
        KDBizException e = assertThrows(KDBizException.class, () -> m.setValue("quotescheme", unmapped, r));
        assertEquals("取价方案“QX”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“销售价目表”与价格模型字段“金额”的通用映射配置或配置有误。",
                e.getMessage());
    }

    @Test
    void pickersNeedACreateOrgAndListWhatTheModeAllows() {
        // a quotes the order, d the price model, and b material base data.
        DynamicObject a = scheme("QA", order, "C");
        DynamicObject d = scheme("QD", model, "C");
        DynamicObject b = scheme("QB", Fixtures.entityObject("bd_material", "BaseFormModel"), "C");
        FormView v = open(null);
        IDataModel m = v.getModel();
        for (String key : List.of("quotebill", "quotescheme", "calstrategy")) {
            // Each picker is cancelled with a tip while no create org is set.
            assertTrue(pick(v, key, 0).isCancel());
        }
        assertEquals(Collections.nCopies(3, "请选择创建组织。"), v.getTips());

        m.setValue("createorg", Fixtures.save("bos_org", "number", "O1"));
        Set<Object> bills = listed(pick(v, "quotebill", 0), "bos_entityobject");
        // The bill picker lists the sales order entity but not the price list.
        assertTrue(bills.contains("sm_salorder") && !bills.contains("sm_salepricelist"));
        BeforeF7SelectEvent schemes = pick(v, "quotescheme", 0);
        // The scheme picker is marked as opened from the strategy form.
        assertEquals("1", schemes.getFormShowParameter().getCustomParam("schemeList_isFrom_strategyF7"));
        // Outside new mode, the dimension-mode scheme d is left out.
        assertEquals(Set.of(a.getPkValue(), b.getPkValue()), listed(schemes, "plat_quotescheme"));

        m.setValue("isnewmode", true);
        // In new mode only d is listed until a condition row picks the order as its quote bill.
        // Then a, which quotes the order, joins it, while b never does.
        assertEquals(Set.of(d.getPkValue()), listed(pick(v, "quotescheme", 0), "plat_quotescheme"));
        m.setValue("quotebill", order, addRow(m, "conditionentryentity"));
        assertEquals(Set.of(a.getPkValue(), d.getPkValue()), listed(pick(v, "quotescheme", 0), "plat_quotescheme"));
    }

    @Test
    void inDimensionModeAReferencedQuoteBillCanBeNeitherSwitchedNorDeleted() {
        FormView v = open(null);
        IDataModel m = v.getModel();
        m.setValue("createorg", Fixtures.save("bos_org", "number", "O1"));
        m.setValue("isnewmode", true);
        // Condition rows 0, 1 and 2 hold the order, the price model and the price list.
        for (DynamicObject bill : List.of(order, model, list)) {
            m.setValue("quotebill", bill, addRow(m, "conditionentryentity"));
        }
        // The scheme row references the order and the calculation row the price model, so
        // condition rows 0 and 1 are in use.
        m.setValue("quotescheme", scheme("QA", order, "C"), addRow(m, "entryentity"));
        m.setValue("calstrategy", cal(model, "s", "n"), addRow(m, "calentry"));

        // Switching a used row's bill is refused; row 2 is unused and can be switched.
        assertTrue(pick(v, "quotebill", 0).isCancel());
        assertTrue(pick(v, "quotebill", 1).isCancel());
        assertFalse(pick(v, "quotebill", 2).isCancel());
        // Deleting is refused when any selected row is in use, even with an unused row among them.
        assertFalse(v.deleteEntryRows("conditionentryentity", 2, 0));
        assertFalse(v.deleteEntryRows("conditionentryentity", 1));
        String byScheme = "选中的前置条件行在方案排序分录中存在对应的取价方案，不允许";
        String byCalc = "选中的前置条件行在计算排序分录中存在对应的计算策略，不允许";
        // One tip per refusal, in call order, saying whether a scheme or a calculation strategy
        // holds the row.
        assertEquals(List.of(byScheme + "切换。", byCalc + "切换。", byScheme + "删除。", byCalc + "删除。"), v.getTips());
        assertEquals(3, m.getEntryRowCount("conditionentryentity"));
        assertTrue(v.deleteEntryRows("conditionentryentity", 2));
        // Outside dimension mode, a used row can be deleted.
        m.setValue("isnewmode", false);
        assertTrue(v.deleteEntryRows("conditionentryentity", 0));
    }

    @Test
    void saveDropsBlankRowsAndOpeningRebuildsCaptionsAndSetsControls() {
        FormView v = open(null);
        // Rows are built on the data entity directly rather than through setValue.
        DynamicObject s = v.getModel().getDataEntity(true);
        s.set("status", "A");
        s.set("isnewmode", true);
        String j = cond("billno", "X");
        Map<String, Object[]> filled = Map.of("conditionentryentity", new Object[] {"quotebill", order, "qs_precondition_tag", j},
                "entryentity", new Object[] {"quotescheme", scheme("QA", order, "C"), "terminationsign", "entryentity.price",
                        "pricesourceprecon_tag", cond("entryentity.price", "1"), "preconditionjson_tag", j},
                "calentry", new Object[] {"calstrategy", cal(order, "s", "n"), "quotetermsign", "billentry.price",
                        "calprecondition_tag", j});
        // Each entry gets a blank row, a filled row and another blank row.
        filled.forEach((entry, values) -> {
            s.getDynamicObjectCollection(entry).addNew();
            DynamicObject row = s.getDynamicObjectCollection(entry).addNew();
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
            s.getDynamicObjectCollection(entry).addNew();
        });
        assertTrue(v.invokeOperation("save"));
        // Saving keeps only the filled row in each entry.
        filled.keySet().forEach(entry -> assertEquals(1, s.getDynamicObjectCollection(entry).size(), entry));

        FormView o = open(s.getPkValue());
        IDataModel n = o.getModel();
        // All three preconditions store the same billno condition, so each description reads the
        // same on reopening.
        for (String desc : List.of("qs_preconditiondesc", "qu_preconditiondesc", "calpreconditiondesc")) {
            assertEquals("单据编号 = X", n.getValue(desc, 0), desc);
        }
        assertEquals("价目表明细.单价 = 1", n.getValue("pricesourceprecondesc", 0));
        assertEquals("价目表明细.单价", n.getValue("terminationsigndesc", 0));
        // The calculation sign's description comes from the sales order's captions.
        assertEquals("物料明细.单价", n.getValue("quotetermsigndesc", 0));
        // Rebuilding descriptions on open does not mark the data changed.
        assertFalse(n.isDataChanged());
        assertTrue(o.isEnable("bar_unaudit"));
        // In new mode the quote bill must be filled.
        assertTrue(o.<BasedataEdit>getControl("quotebill").isMustInput());

        // With ispreset on and new mode off, reopening disables unaudit and drops the quote bill's
        // must-input flag.
        s.set("ispreset", true);
        s.set("isnewmode", false);
        s.getDynamicObjectCollection("calentry").clear();
        o = open(s.getPkValue());
        assertFalse(o.getModel().isDataChanged());
        assertFalse(o.isEnable("bar_unaudit"));
        assertFalse(o.<BasedataEdit>getControl("quotebill").isMustInput());
    }

    @Test
    void pickingACalcStrategySuggestsItsLastSignAndItsDialogsStoreWhatTheyReturn() {
        FormView v = open(null);
        IDataModel m = v.getModel();
        int r = addRow(m, "calentry");
        v.getControl("calpreconditiondesc").click();
        v.getControl("quotetermsigndesc").click();
        // Both fields ask for a calculation strategy first.
        assertEquals(Collections.nCopies(2, "请先选择“计算策略”。"), v.getTips());

        m.setValue("calprecondition_tag", cond("billno", "Y"), r);
        // Picking the strategy clears the earlier condition and takes the last formula row,
        // amount, as the default sign.
        m.setValue("calstrategy", cal(order, "billentry.price", "单价", "billentry.amount", "金额"), r);
        assertNull(m.getValue("calprecondition_tag", r));
        assertEquals("billentry.amount", m.getValue("quotetermsign", r));
        assertEquals("金额", m.getValue("quotetermsigndesc", r));

        condition(v, "calpreconditiondesc", "calprecondition_tag", "sm_salorder", null, "billno", "单据编号");
        v.getControl("quotetermsigndesc").click();
        assertEquals("plat_quotesignsetting", last(v).getFormId());
        // The sign dialog lists the formula rows in order as (sign name, sign) pairs.
        assertEquals("[[\"单价\",\"billentry.price\"],[\"金额\",\"billentry.amount\"]]", last(v).getCustomParam("priceresultfieldlist"));
        assertEquals("billentry.amount", last(v).getCustomParam("sign"));
        // The calculation sign dialog answers with the same keys as the scheme sign dialog.
        v.closeShownForm(Map.of("terminationsigndesc", "单价", "terminationsign", "billentry.price"));
        assertEquals("billentry.price", m.getValue("quotetermsign", r));
        assertEquals("单价", m.getValue("quotetermsigndesc", r));

        m.setValue("calpreconditiondesc", "", r);
        assertNull(m.getValue("calprecondition_tag", r));
    }

    @Test
    void changesOnAnotherRowLeaveTheFocusedRowsConditionsAlone() {
        FormView v = open(null);
        IDataModel m = v.getModel();
        String j = cond("billno", "X");
        // an entry, then pairs of (description, condition JSON)
        String[][] rows = {{"entryentity", "qu_preconditiondesc", "preconditionjson_tag", "pricesourceprecondesc",
                "pricesourceprecon_tag"}, {"conditionentryentity", "qs_preconditiondesc", "qs_precondition_tag"},
                {"calentry", "calpreconditiondesc", "calprecondition_tag"}};
        for (String[] f : rows) {
            addRow(m, f[0]);
            addRow(m, f[0]);
            for (int k = 1; k < f.length; k++) {
                // Odd k are descriptions set to d, and even k are condition JSON set to j, on both
                // rows.
                m.setValue(f[k], k % 2 == 1 ? "d" : j, 0);
                m.setValue(f[k], k % 2 == 1 ? "d" : j, 1);
            }
            // Row 0 stays focused while row 1 is changed below.
            m.setEntryCurrentRowIndex(f[0], 0);
        }
        m.setValue("quotescheme", scheme("QA", order, "C"), 1);
        m.setValue("quotebill", order, 1);
        m.setValue("calstrategy", cal(order, "s", "n"), 1);
        for (String[] f : rows) {
            for (int k = 2; k < f.length; k += 2) {
                assertEquals(j, m.getValue(f[k], 0), f[k]);
                // Row 1's conditions no longer hold j, while those of the focused row 0 still do.
                assertNotEquals(j, m.getValue(f[k], 1), f[k]);
            }
        }
    }

    @Test
    void aCalcStrategyWithNoFormulaOrNoQuoteEntityIsTakenWithoutAFault() {
        FormView v = open(null);
        IDataModel m = v.getModel();
        int r = addRow(m, "calentry");
        // A strategy with no quote entity and no formula rows gives no sign and raises no failure.
        m.setValue("calstrategy", cal(null), r);
        assertNull(m.getValue("quotetermsign", r));
        v.getControl("calpreconditiondesc").click();
        // The condition dialog then asks for the strategy's quote entity and is not opened.
        assertEquals(List.of("请先为计算策略设置“取价实体”。"), v.getTips());
        assertTrue(v.getShownForms().isEmpty());
    }
}
