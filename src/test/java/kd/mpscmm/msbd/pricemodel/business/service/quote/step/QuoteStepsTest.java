/*
 * Runs two quote steps on in-memory data sets. The source filter step reads price-list entry rows
 * that match the quote rows' dimensions into the parameter's source set. The extension step takes
 * a result set from the registered extension, checks its columns, keeps the priced rows, logs
 * them, and closes its inputs when the extension answers true. Shared helpers build data sets and
 * price lists.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import static kd.mpscmm.msbd.pricemodel.Fixtures.save;
import static kd.mpscmm.msbd.pricemodel.Fixtures.withQuoteExtension;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.*;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.pricemodel.TestQuoteExt;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.*;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

class QuoteStepsTest {
    private final DynamicObject scheme = save("plat_quotescheme", "name", "S9");
    private final QuoteSchemeInfo info = new QuoteSchemeInfo(scheme);
    private final QuoteLogProxy log = new QuoteLogProxy();
    {
        // Every test quotes from the price list, with its unit price as the termination sign.
        info.setQuoteSrcType("sm_salepricelist");
        info.setTerminationSignX("entryentity.price");
    }

    @AfterEach
    void reset() {
        TestQuoteExt.doQuote = p -> false;
    }

    @Test
    void sourceStepKeepsEntryRowsOfTheQuotedMaterialsOrgsAndDates() {
        // Clears older price lists, so only the two saved here can match.
        DeleteServiceHelper.delete("sm_salepricelist", new QFilter[] {QFilter.of("1=1")});
        DynamicObject o1 = save("bos_org"), m1 = save("bd_material"), m2 = save("bd_material");
        // Each group of four values is material, price, effect date and expiry date. PL1 gets rows
        // for m1 at 10, m2 at 20, an unquoted material at 30, and m1 again at 40 and 50.
        priceList("PL1", o1, m1, 10, "01-01", "12-31", m2, 20, "05-01", "03-01", // both bounds met exactly
                save("bd_material"), 30, "01-01", "12-31", m1, 40, "05-02", "12-31", m1, 50, "01-01", "02-29");
        // PL2 prices m1 under another org, so the org dimension drops it.
        priceList("PL2", save("bos_org"), m1, 60, "01-01", "12-31");
        DataSet quote = ds("material,org,bizdate", new Object[] {m1.getPkValue(), o1.getPkValue(), date("03-01")},
                new Object[] {m2.getPkValue(), o1.getPkValue(), date("05-01")});
        // Each dimension pairs a quote column with an operator and a source field. For m1 on
        // 03-01, the row starting 05-02 and the row ending 02-29 both fall outside the dates.
        info.addDimension("material", "=", "entryentity.material");
        info.addDimension("org", "=", "org");
        info.addDimension("bizdate", "<=", "entryentity.effectdate");
        info.addDimension("bizdate", ">=", "entryentity.expirydate");
        info.addQuoteSourceField("entryentity.price");
        QuotePolicyParam param = new QuotePolicyParam(quote, null);
        new QuoteSourceFilterStep().excute(param, info, log);
        DataSet src = param.getQuoteSourceDataSet();
        // Source columns come back with dots turned into underscores, followed by the three source
        // columns the step adds.
        assertEquals("entryentity_material,org,entryentity_effectdate,entryentity_expirydate,entryentity_price,"
                + "quotesrcbill,quotesrcno,quotesrcseq", String.join(",", src.getRowMeta().getFieldNames()));
        // Without key info, the source bill is the price list's entity number, and its number and
        // sequence stay null.
        assertEquals(List.of(Arrays.asList(m1.getPkValue(), "10", "sm_salepricelist", null, null),
                Arrays.asList(m2.getPkValue(), "20", "sm_salepricelist", null, null)),
                rows(src, r -> Arrays.asList(r.get(0), r.getString("entryentity_price"), r.get(5), r.get(6), r.get(7))));
        // With the record number and entry seq as keys, each row also gets its bill number and
        // sequence. m2's row is the second entry, so its seq is 2.
        info.setPriceSourceKeyInfo(new PriceSourceKeyInfo("number", "entryentity.seq"));
        new QuoteSourceFilterStep().excute(param, info, log);
        assertEquals(List.of(List.of("PL1", 1), List.of("PL1", 2)),
                rows(param.getQuoteSourceDataSet(), r -> List.of(r.get("quotesrcno"), r.get("quotesrcseq"))));
        assertEquals(2, rows(quote, r -> r).size()); // still open
    }

    @Test
    void sourceStepNamesTheSchemeWhenASourceFieldIsUnknown() {
        info.addQuoteSourceField("entryentity.nosuchfield");
        QuotePolicyParam param = new QuotePolicyParam(ds("material"), null);
        // The message must begin by naming the scheme S9; the rest is not checked.
        assertTrue(assertThrows(KDBizException.class, () -> new QuoteSourceFilterStep().excute(param, info, log))
                .getMessage().startsWith("查询取价来源单据时出现异常，取价方案“S9”的"));
    }

    @Test
    void extensionStepSetsLogsAndClosesWhatTheExtensionPriced() {
        // Builds the result from the row key column and the termination field the step passes in,
        // so the columns are entryid and the price; the second row has no price.
        TestQuoteExt.doQuote = p -> {
            String names = p.getRowKeyFields().get(0) + "," + p.getTerminateField();
            p.setResultSet(ds(names, new Object[] {1L, BigDecimal.TEN}, new Object[] {2L, null}));
            return true;
        };
        QuotePolicyParam param = quoteRun();
        withQuoteExtension(() -> run(param));
        // Only the priced row remains. Three columns follow the key and price: the source entity,
        // a fixed source text and null.
        assertEquals(List.of(Arrays.asList(1L, BigDecimal.TEN, "sm_salepricelist", "加工数据集", null)),
                rows(param.getResultSet(), r -> Arrays.asList(r.get(0), r.get(1), r.get(2), r.get(3), r.get(4))));
        // The log gets one matched price for the scheme, one shot source, and a shot price keyed
        // by entry id 1 whose value joins the log class and the scheme id.
        assertEquals(1, log.getMatchAllPrice(LogClassEnum.QUOTESCHEME, scheme.getPkValue()).size());
        assertEquals(List.of(Arrays.asList("sm_salepricelist", "加工数据集", null)),
                rows(log.getShootSources(), m -> new ArrayList<>(m.values())));
        assertEquals(Map.of("1", "QUOTESCHEME:" + scheme.getPkValue()), log.getShootPrices());
        // A true answer closes both the quote and the source data sets, so iterating either one
        // throws.
        assertThrows(IllegalStateException.class, param.getQuoteDataSet()::iterator);
        assertThrows(IllegalStateException.class, param.getQuoteSourceDataSet()::iterator);
    }

    @Test
    void extensionResultIsCheckedAndSetsCloseOnlyOnTrue() {
        QuotePolicyParam param = quoteRun();
        run(param); // no extension: nothing changes
        assertNull(param.getResultSet());
        assertTrue(log.getShootPrices().isEmpty());
        String head = "调用取价服务拓展场景返回结果数据集";
        String tail = "拓展场景为“MPSCMM_MSBD_QUOTE”,拓展方法为“isReplaceQuoteProcess”,";
        // A true answer with no result set fails, and the message names the scene, the check
        // method and the scheme.
        assertEquals(head + "结果为空，不符合拓展约定," + tail + "取价方案为“S9”。", failure(param, null));
        // A result must carry both the row key entryid and the price column; either one alone
        // gives this message.
        String missing = head + "字段不符合拓展约定,应该包括如下字段：“entryid,entryentity_price”," + tail + "场景取价方案为“S9”。";
        assertEquals(missing, failure(param, ds("entryentity_price")));
        assertEquals(missing, failure(param, ds("entryid")));

        // With a false answer, the one-row result is still taken as the result set.
        answer(ds("entryid,entryentity_price", new Object[] {2L, BigDecimal.ONE}), false);
        withQuoteExtension(() -> run(param));
        assertEquals(1, rows(param.getResultSet(), r -> r).size());
        assertEquals(2, rows(param.getQuoteDataSet(), r -> r).size()); // still open
    }

    /**
     * Makes doQuote store the given result set and return the given answer.
     */
    private static void answer(DataSet result, boolean answer) {
        TestQuoteExt.doQuote = p -> {
            p.setResultSet(result);
            return answer;
        };
    }

    /**
     * Answers true with the given result and returns the message of the KDBizException the step
     * throws.
     */
    private String failure(QuotePolicyParam param, DataSet result) {
        answer(result, true);
        return assertThrows(KDBizException.class, () -> withQuoteExtension(() -> run(param))).getMessage();
    }

    /**
     * Two quote rows keyed by entryid, with entryid as the row key column, and a source set
     * holding only row 1.
     */
    private static QuotePolicyParam quoteRun() {
        QuotePolicyParam param = new QuotePolicyParam(ds("entryid", new Object[] {1L}, new Object[] {2L}),
                new QuoteColumnConfig(List.of("entryid")));
        param.setQuoteSourceDataSet(ds("entryid", new Object[] {1L}));
        return param;
    }

    /**
     * Registering the extension is left to the caller, so a bare call runs the step with no
     * extension at all.
     */
    private QuotePolicyParam run(QuotePolicyParam param) {
        new QuoteProcessExtStep().excute(param, info, log);
        return param;
    }

    /** Column types from the first row. */
    private static DataSet ds(String names, Object[]... rows) {
        String[] name = names.split(",");
        Field[] fields = new Field[name.length];
        for (int i = 0; i < name.length; i++) {
            fields[i] = new Field(name[i], DataType.of(rows.length > 0 ? rows[0][i] : null));
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(List.of(rows)));
    }

    /** Entry rows: material, price, effect date, expiry date. */
    private static void priceList(String number, DynamicObject org, Object... rows) {
        DynamicObject head = save("sm_salepricelist", "number", number, "org", org);
        // Entry seq counts from 1: values 0 to 3 give seq 1, values 4 to 7 give seq 2.
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject entry = head.getDynamicObjectCollection("entryentity").addNew();
            entry.set("seq", i / 4 + 1);
            entry.set("material", rows[i]);
            entry.set("price", BigDecimal.valueOf((Integer) rows[i + 1]));
            entry.set("effectdate", date((String) rows[i + 2]));
            entry.set("expirydate", date((String) rows[i + 3]));
        }
    }

    /**
     * "02-29" is a valid date because 2024 is a leap year.
     */
    private static Date date(String monthDay) {
        return Date.valueOf("2024-" + monthDay);
    }

    /**
     * Collects the mapped items of any iterable; it is used for data sets and log lists alike.
     */
    private static <T, R> List<R> rows(Iterable<T> rows, Function<T, R> map) {
        List<R> list = new ArrayList<>();
        rows.forEach(row -> list.add(map.apply(row)));
        return list;
    }
}
