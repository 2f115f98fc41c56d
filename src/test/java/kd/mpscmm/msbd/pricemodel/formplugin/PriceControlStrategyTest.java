/*
 * Drives the price control strategy list and form through their plugins on saved records. Opening
 * the list writes a use-table row for each preset strategy with control strategy "7" that lacks
 * one. On the form, picking a control scheme on a row fills a default source condition by the kind
 * of the source. The description fields open condition dialogs and store the JSON they return, and
 * blanking a description clears its JSON. Opening a saved strategy rebuilds its descriptions and
 * locks unaudit for preset ones.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import static kd.mpscmm.msbd.pricemodel.Fixtures.entityObject;
import static kd.mpscmm.msbd.pricemodel.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterCondition.FilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;

class PriceControlStrategyTest {
    /**
     * The description the form gives the price list's default condition; material base data gets
     * the same text.
     */
    private static final String STRATEGY = "msbd_pricecontrolstrategy";
    private static final String PRICE_LIST_DESC = "数据状态 = C AND 使用状态 = 1";

    /**
     * Deletes every strategy and every row of its use table, so each test starts with neither.
     */
    private static void clearStrategies() {
        DeleteServiceHelper.delete(STRATEGY, new QFilter[] {QFilter.of("1=1")});
        DB.execute(DBRoute.of("scm"), "delete from t_msbd_pricecontrolsty_u");
    }

    /**
     * The registration checked below happens during this open, which must not be cancelled.
     */
    private static void openList() {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId(STRATEGY);
        assertFalse(FormView.open(list, new PriceControlStrategyListPlugin()).getOpenArgs().isCancel());
    }

    /** The table's rows as "fdataid/fuseorgid", in id order. */
    private static List<String> useRows() {
        List<String> rows = new ArrayList<>();
        DataSet set = DB.queryDataSet("t", DBRoute.of("scm"),
                "select fdataid, fuseorgid from t_msbd_pricecontrolsty_u order by fdataid");
        for (Row row : set) {
            rows.add(row.getLong("fdataid") + "/" + row.get("fuseorgid"));
        }
        set.close();
        return rows;
    }

    /**
     * Saves a strategy with the given preset flag and control strategy value; only preset ones
     * with "7" get registered.
     */
    private static DynamicObject strategy(boolean preset, String ctrl) {
        return save(STRATEGY, "ispreset", preset, "ctrlstrategy", ctrl);
    }

    /**
     * Opens the strategy form and adds the requested number of blank entry rows.
     */
    private static FormView openForm(Object pkId, int rows) {
        BaseShowParameter form = new BaseShowParameter();
        form.setFormId(STRATEGY);
        form.setPkId(pkId);
        FormView view = FormView.open(form, new PriceControlStrategyPlugin());
        for (int i = 0; i < rows; i++) {
            view.getModel().getEntryEntity("entryentity").addNew();
        }
        return view;
    }

    /**
     * A control scheme with a source entity and an optional control entity; the precondition
     * dialog works on the control entity.
     */
    private static DynamicObject scheme(String source, String entity) {
        return save("msbd_pricecontrolscheme", "controlsource", entityObject(source, "m"),
                "controlentity", entity == null ? null : entityObject(entity, "m"));
    }

    /**
     * Serializes a one-row filter as a CRCondition whose expression text is the field, operator
     * and value run together.
     */
    private static String condition(String field, String op, String value) {
        FilterCondition filter = new FilterCondition();
        filter.getFilterRow().add(new FilterRow(field, op, value));
        return SerializationUtils.toJsonString(new CRCondition(field + op + value, filter));
    }

    @Test
    void listRegistersMissingPresetStrategiesOnce() {
        clearStrategies();
        DynamicObject a = strategy(true, "7");
        DynamicObject b = strategy(true, "7");
        strategy(false, "7");
        strategy(true, "1");
        DynamicObject e = strategy(true, "7");
        // Only a is registered beforehand, so opening the list twice must add b and e once each
        // and never a second row for a.
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_pricecontrolsty_u (fdataid) values (?)", a.getPkValue());

        openList();
        openList();

        // No createorg was set, so the org column stays null.
        assertEquals(List.of(a.getPkValue() + "/null", b.getPkValue() + "/null", e.getPkValue() + "/null"), useRows());
    }

    @Test
    void listWithAnEmptyTableRegistersEveryPresetStrategyForItsOrg() {
        clearStrategies();
        DynamicObject org = save("bos_org", "number", "O1");
        // With a create org, the registered row carries that org's id.
        DynamicObject preset = save(STRATEGY, "ispreset", true, "ctrlstrategy", "7", "createorg", org);
        strategy(false, "7");

        openList();

        assertEquals(List.of(preset.getPkValue() + "/" + org.getPkValue()), useRows());
    }

    @Test
    void pickingASchemeFillsTheSourceDefaultAndADialogConditionIsStored() {
        FormView view = openForm(null, 1);
        IDataModel model = view.getModel();
        // A price-list source gets the price list filter JSON as its default source condition,
        // described as PRICE_LIST_DESC.
        model.setValue("pricecontrolscheme", scheme("sm_salepricelist", "sm_salorder"), 0);
        assertEquals(AdvancedPricingHelper.getPriceListFilterJson(), model.getValue("ctlsrcconditon_tag", 0));
        assertEquals(PRICE_LIST_DESC, model.getValue("ctlsrcconditondesc", 0));

        view.<Control>getControl("preconditiondesc").click();
        String json = condition("billentry.material.number", "=", "M1");
        // Closing the dialog with JSON stores it and rebuilds the description from captions of the
        // control entity, the sales order.
        view.closeShownForm(json);

        assertEquals(json, model.getValue("preconditionjson_tag", 0));
        assertEquals("物料明细.物料.编码 = M1", model.getValue("preconditiondesc", 0));
    }

    @Test
    void schemeChangeClearsBothConditionsThenSetsTheDefaultOfTheSourceKind() {
        FormView view = openForm(null, 2);
        IDataModel model = view.getModel();
        // a batch fill of row 1 while row 0 is focused
        model.setEntryCurrentRowIndex("entryentity", 0);
        // Each condition field on both rows holds "old" before the change, so both clearing and
        // leaving alone can be seen.
        String[] fields = {"preconditiondesc", "preconditionjson", "preconditionjson_tag",
            "ctlsrcconditondesc", "ctlsrcconditon", "ctlsrcconditon_tag"};
        for (String field : fields) {
            model.setValue(field, "old", 0);
            model.setValue(field, "old", 1);
        }

        // A bill source on row 1 gets the bill filter JSON and clears the precondition fields,
        // while row 0, though focused, keeps "old".
        model.setValue("pricecontrolscheme", scheme("sm_salorder", null), 1);
        assertEquals(AdvancedPricingHelper.getBillFilterJson(), model.getValue("ctlsrcconditon_tag", 1));
        assertEquals("单据状态 = C", model.getValue("ctlsrcconditondesc", 1));
        assertNull(model.getValue("preconditionjson_tag", 1));
        assertNull(model.getValue("preconditiondesc", 1));
        assertNull(model.getValue("preconditionjson", 1));
        assertNull(model.getValue("ctlsrcconditon", 1));
        for (String field : fields) {
            assertEquals("old", model.getValue(field, 0), field);
        }

        model.setValue("pricecontrolscheme", scheme("bd_material", null), 1);
        // Material base data gets the base data filter, described with the same text as the price
        // list default.
        assertEquals(AdvancedPricingHelper.getBaseDataFilterJson(), model.getValue("ctlsrcconditon_tag", 1));
        assertEquals(PRICE_LIST_DESC, model.getValue("ctlsrcconditondesc", 1));

        // base data with no enable field: cleared, no default
        model.setValue("pricecontrolscheme", scheme("bos_org", null), 1);
        assertNull(model.getValue("ctlsrcconditon_tag", 1));
        assertNull(model.getValue("ctlsrcconditondesc", 1));
    }

    @Test
    void conditionFieldsNeedASchemeOpenTheFieldTreeAndClearWithTheirDescription() {
        FormView view = openForm(null, 2);
        IDataModel model = view.getModel();
        model.setEntryCurrentRowIndex("entryentity", 1);
        view.<Control>getControl("preconditiondesc").click();
        view.<Control>getControl("ctlsrcconditondesc").click();
        // Without a scheme, both clicks only show a tip and open no dialog.
        assertEquals(List.of("请选择限价方案。", "请选择限价方案。"), view.getTips());
        assertTrue(view.getShownForms().isEmpty());

        model.setValue("pricecontrolscheme", scheme("sm_salepricelist", "sm_salorder"), 1);
        view.<Control>getControl("ctlsrcconditondesc").click();
        // The source condition dialog gets the default filter as its formula, the source entity,
        // and a field tree that includes the price list entry.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("botp_condition", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(AdvancedPricingHelper.getPriceListFilterJson(), shown.getCustomParam("formula"));
        assertEquals("sm_salepricelist", shown.getCustomParam("entitynumber"));
        assertTrue(((String) shown.getCustomParam("treenodes")).contains("\"价目表明细\""));

        // A dialog closed with null keeps the default description.
        view.closeShownForm(null);
        assertEquals(PRICE_LIST_DESC, model.getValue("ctlsrcconditondesc", 1));
        String json = condition("entryentity.price", ">=", "1");
        view.closeShownForm(json);
        assertEquals(json, model.getValue("ctlsrcconditon_tag", 1));
        assertEquals("价目表明细.单价 >= 1", model.getValue("ctlsrcconditondesc", 1));

        view.<Control>getControl("preconditiondesc").click();
        // The precondition dialog works on the control entity, not on the source.
        assertEquals("sm_salorder", view.getShownForms().get(1).getCustomParam("entitynumber"));
        view.closeShownForm(condition("billstatus", "=", "B"));
        model.setValue("preconditionjson", "x", 1);

        // Blanking the precondition description clears both precondition JSON fields but leaves
        // the source condition alone. A null source description then clears its own tag.
        model.setValue("preconditiondesc", "", 1);
        assertNull(model.getValue("preconditionjson_tag", 1));
        assertNull(model.getValue("preconditionjson", 1));
        assertEquals(json, model.getValue("ctlsrcconditon_tag", 1));
        model.setValue("ctlsrcconditondesc", null, 1);
        assertNull(model.getValue("ctlsrcconditon_tag", 1));
    }

    @Test
    void openingASavedStrategyRebuildsDescriptionsUnchangedAndLocksUnauditWhenPreset() {
        DynamicObject saved = save(STRATEGY, "ispreset", true);
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").addNew();
        row.set("pricecontrolscheme", scheme("sm_salepricelist", "sm_salorder"));
        row.set("ctlsrcconditon_tag", AdvancedPricingHelper.getPriceListFilterJson());
        row.set("ctlsrcconditondesc", "stale");
        row.set("preconditionjson_tag", condition("billentry.amount", "<", "9"));
        row.set("preconditiondesc", "stale");

        FormView view = openForm(saved.getPkValue(), 0);
        // Descriptions are rebuilt from the stored JSON, replacing "stale", without marking the
        // data changed.
        assertEquals(PRICE_LIST_DESC, view.getModel().getValue("ctlsrcconditondesc", 0));
        assertEquals("物料明细.金额 < 9", view.getModel().getValue("preconditiondesc", 0));
        assertFalse(view.getModel().isDataChanged());
        // A preset strategy disables unaudit; a non-preset one leaves it enabled.
        assertFalse(view.isEnable("bar_unaudit"));

        assertTrue(openForm(save(STRATEGY, "ispreset", false).getPkValue(), 0).isEnable("bar_unaudit"));
    }
}
