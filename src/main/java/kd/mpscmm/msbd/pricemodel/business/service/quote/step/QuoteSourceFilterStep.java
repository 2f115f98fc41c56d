/*
 * Loads the price-source bills that a quote scheme draws prices from, narrowed to what the current
 * quote rows can match. The scheme's source fields are selected under their aliases, with the bill
 * number and entry sequence added as quotesrcno and quotesrcseq when configured. The query runs in
 * its own new transaction, using a filter built by getLimitFilter together with the scheme's own
 * source filter. getLimitFilter scans a copy of the quote data set to collect equality values and
 * date bounds. The loaded set gets a constant quotesrcbill column and null key columns where
 * needed, and is stored as the policy's quote-source data set.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * 按取价单据的条件合并过滤条件，查询取价来源单据数据集。
 */
public class QuoteSourceFilterStep extends QuoteStep {

	private static final Log logger = LogFactory.getLog(QuoteSourceFilterStep.class);


	@Override
	public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo,
			QuoteLogProxy logProxy) {

		logger.info("quote into this QuoteSourceFilterStep  path:");
		// 根据配置的价格来源字段及别名查询来源单据
		List<String> allSourceSelecties = quoteSchemeInfo.mergeQuoteSourceFields();
		List<String> allAliasSelecties = quoteSchemeInfo.mergeQuoteSourceAlias();
		// The alias list is read by the same index as the field list, so each entry becomes "field
		// alias"; for example, field material with alias m becomes "material m".
		for (int i = 0; i < allSourceSelecties.size(); i++) {
			allSourceSelecties.set(i,
					new StringBuffer(allSourceSelecties.get(i)).append(" ")
							.append(allAliasSelecties.get(i)).toString());
		}
		
		PriceSourceKeyInfo quoteSrcKeyInfo = quoteSchemeInfo.getPriceSourceKeyInfo();
		List<String> allSrcSelecties = new ArrayList<>();
		// The bill number is selected only when the key info names a field; otherwise a null
		// quotesrcno column is added after the query, so later steps always find the column.
		if (StringUtils.isNotEmpty(quoteSrcKeyInfo.getBILLNO())) {
			allSrcSelecties.add(new StringBuilder(quoteSrcKeyInfo.getBILLNO()).append(" ").append("quotesrcno")
					.toString());
		}
		if (StringUtils.isNotEmpty(quoteSrcKeyInfo.getBILLENTRY_SEQ())) {
			allSrcSelecties.add(new StringBuilder(quoteSrcKeyInfo.getBILLENTRY_SEQ()).append(" ").append("quotesrcseq")
					.toString());
		}
		allSourceSelecties.addAll(allSrcSelecties);
		// This stays null until the copy succeeds, and the catch block uses that to tell a failed
		// query apart from a failure afterwards.
		DataSet quoteSrcDataSet = null;
		try {
			if (quoteSchemeInfo.getQuoteSrcFilter() != null && logger.isInfoEnabled()) {
				logger.info(new StringBuilder("quotesrcfilter=======").append(quoteSchemeInfo.getQuoteSrcFilter()).toString());
			}
			QFilter qConditionFilter = getLimitFilter(quotePolicyParam, quoteSchemeInfo);
			// 使用中间集合，防止关闭报错
			try (TXHandle asRequiresNew = TX.requiresNew(getClass().getName())) {
				try (
					DataSet offlineDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), quoteSchemeInfo.getQuoteSrcType(),
							String.join(",", allSourceSelecties), new QFilter[] { qConditionFilter, quoteSchemeInfo.getQuoteSrcFilter() }, null);
						
				){
					logger.info(new StringBuilder("quote into this qConditionFilter=").append(qConditionFilter).toString());
					// The copy is taken inside the try block so its rows stay usable after
					// offlineDataSet and the transaction are closed.
					quoteSrcDataSet = offlineDataSet.copy();
				} catch (Exception e) {
					logger.info("quote into this QuoteSourceFilterStep  exception");
					asRequiresNew.markRollback();
					throw e;
				} finally {
					asRequiresNew.commit();
				}
			}

			// 补充来源单据标识字段
			quoteSrcDataSet = quoteSrcDataSet.addField(new StringBuilder("'").append(quoteSchemeInfo.getQuoteSrcType()).append("'").toString(),
					"quotesrcbill");
			if (StringUtils.isEmpty(quoteSrcKeyInfo.getBILLNO())) {
				quoteSrcDataSet = quoteSrcDataSet.addNullField("quotesrcno");
			}
			if (StringUtils.isEmpty(quoteSrcKeyInfo.getBILLENTRY_SEQ())) {
				quoteSrcDataSet = quoteSrcDataSet.addNullField("quotesrcseq");
			}

		} catch (Throwable e) {
			// A null set here means the query itself failed, which is reported as a likely type or
			// metadata mismatch. Otherwise the partly built set is closed and the error rethrown.
			if(quoteSrcDataSet == null) {
				logger.info("quote into this QuoteSourceFilterStep  exception x");
				String message = ResManager.loadKDString("查询取价来源单据时出现异常，取价方案“%1$s”的字段映射分录的价格来源字段和取价单据字段可能存在字段类型不匹配或价格来源单据的元数据字段可能发生了变更。","QuoteSourceFilterStep_0","mpscmm-msbd-pricemodel");
				message =	String.format(message, quoteSchemeInfo.getName());
				throw new KDBizException(message);
			}
			// An error raised by closing is attached to the original as suppressed, so the
			// original stays the cause of the rethrown exception.
			try {
				quoteSrcDataSet.close();
			} catch (Throwable closeException) {
				logger.info("quote into this QuoteSourceFilterStep  exception y");
				e.addSuppressed(closeException);
			}
			String message = ResManager.loadKDString("查询取价来源单据时出现异常。","QuoteSourceFilterStep_1","mpscmm-msbd-pricemodel");
			KDBizException bizException = new KDBizException(message);
			bizException.initCause(e);
			throw bizException;
			
		}
		
		logger.info("quote output this QuoteSourceFilterStep  path:");
		quotePolicyParam.setQuoteSourceDataSet(quoteSrcDataSet);

		

	}
	
	
	/**
	 * Protected so a subclass can change the list. An alias qualifies when it contains any of
	 * these names as a substring, so an alias containing both org and customer is paired twice and
	 * produces the same condition twice.
	 */
	protected List<String> getLimitFields(){
		return Arrays.asList("org","billno","material", "customer", "supplier", "cpnn");
	}
	
	private QFilter getLimitFilter(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo) {
		// 组装查询条件
		List<String> valueFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
		List<String> conditonFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
		
		List<String> limitFields = getLimitFields();

		// Scheme rows are read by index across operators, aliases and source dimensions. Only
		// equality rows with a non-empty source dimension become in-conditions, pairing the quote
		// alias (where values are read) with the source dimension (what gets filtered).
		for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
			String operator = quoteSchemeInfo.getOperators().get(i);
			// 只处理等号条件且别名包含限制字段
			if (OperatorEnum.EQUALS.getValue().equals(operator)) {
				for (String limitField : limitFields) {
					if (quoteSchemeInfo.getQuoteAlias().get(i).contains(limitField)
							&& StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSourceDimensions().get(i))) {
						valueFields.add(quoteSchemeInfo.getQuoteAlias().get(i));
						conditonFields.add(quoteSchemeInfo.getQuoteSourceDimensions().get(i));
					}
				}
			}
		}

		// 单表日期控制
		List<String> lessConditonFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
		List<String> valueMaxFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());

		List<String> largeConditonFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
		List<String> valueMinFields = new ArrayList<>(quoteSchemeInfo.getOperators().size());
		// Date bounds apply only to these two source types, and only to dimensions whose name
		// contains one of the four date words.
		if ("sm_salepricelist".equals(quoteSchemeInfo.getQuoteSrcType())
				|| "pm_purpricelist".equals(quoteSchemeInfo.getQuoteSrcType())) {
			for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
				String operator = quoteSchemeInfo.getOperators().get(i);
				// For rows with < or <= operators, the latest quote value is collected, giving the
				// source date an upper bound. Rows with > or >= operators collect the earliest
				// value, giving a lower bound.
				if (OperatorEnum.LESS_EQUALS.getValue().equals(operator)||OperatorEnum.LESS_THAN.getValue().equals(operator)) {
					if (StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSourceDimensions().get(i))
							&& (quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("effectdate")
							|| quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("expirydate")
							|| quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("priceeffectdate")
							|| quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("priceexpirydate"))) {
						valueMaxFields.add(quoteSchemeInfo.getQuoteAlias().get(i));
						lessConditonFields.add(quoteSchemeInfo.getQuoteSourceDimensions().get(i));
					}
				}
				if (OperatorEnum.LARGE_EQUALS.getValue().equals(operator)||OperatorEnum.LARGE_THAN.getValue().equals(operator)) {
					
					if (StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSourceDimensions().get(i))
							&& (quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("effectdate")
							|| quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("expirydate")
							|| quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("priceeffectdate")
							|| quoteSchemeInfo.getQuoteSourceDimensions().get(i).contains("priceexpirydate"))) {
						valueMinFields.add(quoteSchemeInfo.getQuoteAlias().get(i));
						largeConditonFields.add(quoteSchemeInfo.getQuoteSourceDimensions().get(i));
					}
				}
			}
		}

		// There is one value set per equality field, kept at the same index as conditonFields.
		List<Set<Object>> valuesSet = new ArrayList<>(valueFields.size());
		valueFields.forEach(valueField -> {
			valuesSet.add(new HashSet<Object>());
		});
		// Each slot starts as null, which means no value has been seen yet for that date field.
		ArrayList<Object> maxValues = IntStream.range(0, valueMaxFields.size()).mapToObj(idx -> {
			return null;
		}).collect(Collectors.toCollection(ArrayList::new));
		ArrayList<Object> minValues = IntStream.range(0, valueMinFields.size()).mapToObj(idx -> {
			return null;
		}).collect(Collectors.toCollection(ArrayList::new));
		// A copy is read so the quote data set itself is not used up, and the copy is closed when
		// the block ends.
		try (DataSet conditionSet = quotePolicyParam.getQuoteDataSet().copy()) {
			RowMeta rowMeta = conditionSet.getRowMeta();

			// Fields whose quote column is neither Date nor Timestamp are dropped. Walking
			// backwards lets remove(i) work without shifting unvisited entries, and the three
			// lists are trimmed together so they stay aligned.
			for (int i = valueMaxFields.size() - 1; i >= 0; i--) {
				// 错误字段直接从条件中删除，不影响取值。
				if (!DataType.DateType.equals(rowMeta.getField(valueMaxFields.get(i)).getDataType())
						&& !DataType.TimestampType.equals(rowMeta.getField(valueMaxFields.get(i)).getDataType())) {
					valueMaxFields.remove(i);
					maxValues.remove(i);
					lessConditonFields.remove(i);
				}
			}
			for (int i = valueMinFields.size() - 1; i >= 0; i--) {
				// 错误字段直接从条件中删除，不影响取值。
				if (!DataType.DateType.equals(rowMeta.getField(valueMinFields.get(i)).getDataType())
						&& !DataType.TimestampType.equals(rowMeta.getField(valueMinFields.get(i)).getDataType())) {
					valueMinFields.remove(i);
					minValues.remove(i);
					largeConditonFields.remove(i);
				}
			}
			// 收集等值条件的取值及日期条件的极值
			for (Row conditonRow : conditionSet) {
				for (int i = 0; i < valueFields.size(); i++) {
					Object value = conditonRow.get(valueFields.get(i));
					// The HashSet removes duplicate values, and a null value can also be added.
					valuesSet.get(i).add(value);
				}
				for (int i = 0; i < valueMaxFields.size(); i++) {
					Object value = conditonRow.get(valueMaxFields.get(i));
					// The first non-null value seeds the slot, and later values replace it only
					// when later in time; for quote dates D1 then D2 with D2 after D1, the maximum
					// ends as D2. Null values never change the slot.
					if (maxValues.get(i) == null) {
						if (value != null) {
							maxValues.set(i, value);
						}
					} else {
						if (value != null && ((Date) value).after((Date) maxValues.get(i))) {
							maxValues.set(i, value);
						}
					}
				}
				for (int i = 0; i < valueMinFields.size(); i++) {
					Object value = conditonRow.get(valueMinFields.get(i));
					// This mirrors the maximum loop but keeps the earliest date seen.
					if (minValues.get(i) == null) {
						if (value != null) {
							minValues.set(i, value);
						}
					} else {
						if (value != null && ((Date) value).before((Date) minValues.get(i))) {
							minValues.set(i, value);
						}
					}
				}
			}
		}
		// 按取值集合及日期极值拼接来源单据过滤条件
		QFilter qConditionFilter = QFilter.of("1=1");
		for (int i = 0; i < conditonFields.size(); i++) {
			// A set of 20000 values is still used, while 20001 values leave that field
			// unrestricted in the query.
			if (valuesSet.get(i).size() <= 20000) {
				// 取值过多时不加入in条件
				qConditionFilter.and(new QFilter(conditonFields.get(i), "in", valuesSet.get(i)));
			}
		}
		for (int i = 0; i < lessConditonFields.size(); i++) {
			// A field with no non-null quote value adds no bound.
			if (maxValues.get(i) != null) {
				qConditionFilter.and(new QFilter(lessConditonFields.get(i), "<=", maxValues.get(i)));
			}
		}
		for (int i = 0; i < largeConditonFields.size(); i++) {
			if (minValues.get(i) != null) {
				qConditionFilter
						.and(new QFilter(largeConditonFields.get(i), ">=", minValues.get(i)));
			}
		}
		// When nothing was collected, the filter is just 1=1, so only the scheme's own source
		// filter limits the query.
		return qConditionFilter;
	}
}
