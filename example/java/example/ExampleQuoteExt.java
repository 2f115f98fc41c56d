/*
 * Answers the quote extension point's doQuote by loading the material and price of every sales
 * price list entry and keeping one price per material. It then builds a result data set holding
 * each quote row's id and that price, under the column named by the parameter's terminate field,
 * and returns TRUE.
 */
package example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteCasePlugin;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteDoParam;

/** The example's quote extension: prices each quote row with the first price of its material on the sales price lists. */
public class ExampleQuoteExt implements IQuoteCasePlugin {

    @Override
    public Boolean doQuote(QuoteDoParam param) {
        Map<Object, Object> prices = new HashMap<>();
        for (Row row : QueryServiceHelper.queryDataSet("example", "sm_salepricelist",
                "entryentity.material material, entryentity.price price", new QFilter[0], null)) {
            // putIfAbsent keeps the first price read for a material and ignores later entries for
            // it; no date is compared, so a material with two periods gets whichever is read
            // first.
            prices.putIfAbsent(row.get("material"), row.get("price"));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : param.getQuoteDataSet().copy()) {
            rows.add(new Object[] {row.get("id"), prices.get(row.get("material"))});
        }
        param.setResultSet(new DataSet(new RowMeta(new Field("id", DataType.LongType),
                new Field(param.getTerminateField(), DataType.BigDecimalType)), rows));
        return Boolean.TRUE;
    }
}
