/*
 * Runs a scripted session against the price model's plug-ins: it saves records through the
 * business data service, opens lists and forms with plug-ins attached, sets values as a user would
 * and prints what results. Sections run in order and reuse records saved earlier, such as the
 * organisation, the entity objects and the quote scheme. The last section runs the source filter
 * step and then the extension step on one QuotePolicyParam and one QuoteLogProxy, so both steps
 * share the same parameter and log.
 */
package example;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteColumnConfig;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteProcessExtStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.QuoteSourceFilterStep;
import kd.mpscmm.msbd.pricemodel.formplugin.PriceControlSchemeListPlugin;
import kd.mpscmm.msbd.pricemodel.formplugin.PriceControlStrategyListPlugin;
import kd.mpscmm.msbd.pricemodel.formplugin.PriceControlStrategyPlugin;
import kd.mpscmm.msbd.pricemodel.formplugin.quote.QuoteStrategyCalEntryPlugin;
import kd.mpscmm.msbd.pricemodel.formplugin.quote.QuoteStrategyPlugin;

/** Does the host's part: fills the stand-in, opens the project's lists and forms with their plug-ins, acts as a user. */
public class PriceModelExample {

    public static void main(String[] args) {
        System.out.println("== Price control scheme list (licence gate)");
        // The scheme list is opened twice, once with the service app id set and once with null,
        // and each time the open args show whether the list plug-in cancelled the open.
        for (String appId : new String[] {"pms", null}) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("pms_pricecontrolscheme");
            list.setServiceAppId(appId);
            PreOpenFormEventArgs open = FormView.open(list, new PriceControlSchemeListPlugin()).getOpenArgs();
            System.out.println("service app " + appId + ": " + (open.isCancel() ? "cancelled: " + open.getCancelMessage() : "opened"));
        }

        // The entity objects are saved with id equal to their number, so the price list and sales
        // order entities can be referenced by that string; later sections reuse these three
        // records.
        DynamicObject org = save("bos_org", "number", "S01", "name", "华东销售");
        DynamicObject priceListEntity = save("bos_entityobject", "id", "sm_salepricelist", "number", "sm_salepricelist");
        DynamicObject orderEntity = save("bos_entityobject", "id", "sm_salorder", "number", "sm_salorder");

        System.out.println("== Price control strategy list: preset strategies registered again");
        // Two preset strategies and one non-preset strategy share the same creating org, so the
        // use-org rows printed after the list opens can be compared against both kinds.
        for (String number : new String[] {"PS-01", "PS-02"}) {
            save("msbd_pricecontrolstrategy", "number", number, "ctrlstrategy", "7", "ispreset", true, "createorg", org);
        }
        save("msbd_pricecontrolstrategy", "number", "US-01", "ctrlstrategy", "7", "createorg", org);
        ListShowParameter strategyList = new ListShowParameter();
        strategyList.setBillFormId("msbd_pricecontrolstrategy");
        FormView.open(strategyList, new PriceControlStrategyListPlugin());
        print(DB.queryDataSet("example", DBRoute.of("scm"), "select fdataid, fuseorgid from t_msbd_pricecontrolsty_u"));

        System.out.println("== Price control strategy form: a scheme row and its source condition");
        DynamicObject controlScheme = save("msbd_pricecontrolscheme", "number", "PCS-01", "name", "销售限价",
                "controlsource", priceListEntity);
        FormView strategyForm = FormView.open(formOf("msbd_pricecontrolstrategy"), new PriceControlStrategyPlugin());
        IDataModel strategy = strategyForm.getModel();
        // A row must exist before setValue can reach row index 0; whatever the strategy plug-in
        // writes in reaction to the scheme change shows in the print that follows.
        strategy.getEntryEntity("entryentity").addNew();
        strategy.setValue("pricecontrolscheme", controlScheme, 0);
        System.out.println("default source condition: " + strategy.getValue("ctlsrcconditondesc", 0));
        // The click opens a child form whose id is printed; closeShownForm then returns a
        // CRCondition json with one filter row, org equal to the saved org's key, in the same
        // shape AdvancedPricingHelper builds.
        strategyForm.getControl("ctlsrcconditondesc").click();
        System.out.println("shown: " + strategyForm.getShownForms().get(0).getFormId());
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new FilterCondition.FilterRow("org", "=", String.valueOf(org.getPkValue())));
        strategyForm.closeShownForm(SerializationUtils.toJsonString(new CRCondition("org = " + org.getPkValue(), condition)));
        System.out.println("stored condition: " + strategy.getValue("ctlsrcconditon_tag", 0));
        System.out.println("its description: " + strategy.getValue("ctlsrcconditondesc", 0));

        System.out.println("== Quote strategy form: a scheme row filled, a calc row suggested");
        DynamicObject quoteScheme = save("plat_quotescheme", "number", "QS-01", "name", "销售价目表取价", "status", "C",
                "enable", true, "quoteentity", orderEntity, "pricesourceentity", priceListEntity);
        // The result entry is added after the scheme was saved, so only the in-memory object
        // handed to the form carries it; the same holds for the formula row below.
        DynamicObject result = quoteScheme.getDynamicObjectCollection("entryresult").addNew();
        result.set("sourcesignr", "entryentity.price");
        result.set("quotesignnamer", "单价");
        DynamicObject calStrategy = save("msbd_calculationstrategy", "number", "CS-01", "name", "含税计算", "quoteentity", orderEntity);
        DynamicObject formula = calStrategy.getDynamicObjectCollection("calformula").addNew();
        formula.set("quotesign", "taxprice");
        formula.set("quotesignname", "含税单价");
        FormView quoteForm = FormView.open(formOf("plat_quotestrategy"), new QuoteStrategyPlugin(), new QuoteStrategyCalEntryPlugin());
        IDataModel quote = quoteForm.getModel();
        quote.setValue("createorg", org);
        // The termination sign, its description and the source condition printed next are read
        // back from row 0 after the scheme is set on it.
        quote.getEntryEntity("entryentity").addNew();
        quote.setValue("quotescheme", quoteScheme, 0);
        System.out.println("termination sign: " + quote.getValue("terminationsign", 0) + " (" + quote.getValue("terminationsigndesc", 0) + ")");
        System.out.println("source condition: " + quote.getValue("pricesourceprecondesc", 0));
        quote.getEntryEntity("calentry").addNew();
        quote.setValue("calstrategy", calStrategy, 0);
        System.out.println("suggested quote sign: " + quote.getValue("quotetermsign", 0) + " (" + quote.getValue("quotetermsigndesc", 0) + ")");

        System.out.println("== Quote steps: price source rows, then the extension's priced rows");
        DynamicObject materialA = save("bd_material", "number", "M-A", "name", "螺栓");
        DynamicObject materialB = save("bd_material", "number", "M-B", "name", "螺母");
        DynamicObject priceList = save("sm_salepricelist", "number", "PL-01", "status", "C", "enable", true, "org", org);
        // Material A gets two consecutive price periods and B a single one, so each quote row's
        // date can fall inside exactly one entry of its material.
        addPrice(priceList, materialA, "10.50", "2026-01-01", "2026-06-30");
        addPrice(priceList, materialA, "11.00", "2026-07-01", "2026-12-31");
        addPrice(priceList, materialB, "2.20", "2026-01-01", "2026-12-31");
        // The dimension and result fields added below merge, in first-seen order, into
        // entryentity.material, org, entryentity.effectdate, entryentity.expirydate and
        // entryentity.price.
        QuoteSchemeInfo scheme = new QuoteSchemeInfo(quoteScheme);
        scheme.setQuoteSrcType("sm_salepricelist");
        scheme.setTerminationSignX("price");
        scheme.setPriceSourceKeyInfo(new PriceSourceKeyInfo("number", null));
        scheme.addDimension("material", "=", "entryentity.material");
        scheme.addDimension("org", "=", "org");
        scheme.addDimension("bizdate", "<=", "entryentity.effectdate");
        scheme.addDimension("bizdate", ">=", "entryentity.expirydate");
        scheme.addQuoteSourceField("entryentity.price");
        // id matches the only row key field given to QuoteColumnConfig; material, org and bizdate
        // match the quote aliases of the dimension rows.
        RowMeta quoteMeta = new RowMeta(new Field("id", DataType.LongType), new Field("material", DataType.LongType),
                new Field("org", DataType.LongType), new Field("bizdate", DataType.DateType));
        List<Object[]> quoteRows = Arrays.asList(new Object[] {1L, materialA.getPkValue(), org.getPkValue(), Date.valueOf("2026-03-01")},
                new Object[] {2L, materialB.getPkValue(), org.getPkValue(), Date.valueOf("2026-04-01")});
        QuotePolicyParam param = new QuotePolicyParam(new DataSet(quoteMeta, quoteRows), new QuoteColumnConfig(List.of("id")));
        QuoteLogProxy log = new QuoteLogProxy();
        // Any priced row the log records is keyed by its id as text, such as "1", because id is
        // the only row key field.
        new QuoteSourceFilterStep().excute(param, scheme, log);
        print(param.getQuoteSourceDataSet());
        new QuoteProcessExtStep().excute(param, scheme, log);
        print(param.getResultSet());
        System.out.println("priced by scheme: " + log.getShootPrices());
    }

    /**
     * values are name, value pairs with the name first; the record returned by SaveServiceHelper
     * is used in place of the new object.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {record})[0];
    }

    private static BaseShowParameter formOf(String formId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /**
     * The entry is added to the price list in memory; the price goes through BigDecimal, so
     * "10.50" keeps two decimals, and from and to must be yyyy-mm-dd text for Date.valueOf.
     */
    private static void addPrice(DynamicObject priceList, DynamicObject material, String price, String from, String to) {
        DynamicObject row = priceList.getDynamicObjectCollection("entryentity").addNew();
        row.set("material", material);
        row.set("price", new BigDecimal(price));
        row.set("effectdate", Date.valueOf(from));
        row.set("expirydate", Date.valueOf(to));
    }

    /**
     * Prints a header of field names, then each row's values by column index in that order,
     * reading through copy() rather than the data set itself.
     */
    private static void print(DataSet dataSet) {
        System.out.println(String.join(" | ", dataSet.getRowMeta().getFieldNames()));
        for (Row row : dataSet.copy()) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < dataSet.getRowMeta().getFieldNames().length; i++) {
                line.append(i == 0 ? "" : " | ").append(row.get(i));
            }
            System.out.println(line);
        }
    }
}
