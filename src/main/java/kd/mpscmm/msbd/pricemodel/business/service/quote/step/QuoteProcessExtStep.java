/*
 * Lets an extension replace the built-in price matching for one quote scheme. The quote data set,
 * the scheme and the field lists go to QuoteExtHelper.callDoQuote, which returns one flag per
 * answer. If any answer came back, the result set the extension put on the parameter object is
 * checked, price-source fields are filled in, and the set is cut to rows that carry a termination
 * value. Those rows are then written to the log proxy and stored as the policy result. If any flag
 * is true, the original quote and quote-source sets are closed afterwards.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteDoParam;

/**
 * 拟除所有内部白盒匹配步骤并在最末步骤实现黑盒取价
 */
public class QuoteProcessExtStep extends QuoteStep {

	private static final Log logger = LogFactory.getLog(QuoteProcessExtStep.class);

	@Override
	public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
	
		QuoteDoParam extParam = new QuoteDoParam(quotePolicyParam.getQuoteDataSet(),
				quoteSchemeInfo.getQuoteScheme());
		// The required fields are the row-key fields plus the termination field; the extra slot in
		// the capacity is for that last field.
		List<String> resultMustFields = new ArrayList<>(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size() + 1);
		resultMustFields.addAll(quotePolicyParam.getQccInfo().getLEFTIDFIELDS());
		String terminateField = PriceHelper.getLeftName(quoteSchemeInfo.getTerminationSignX());
		resultMustFields.add(terminateField);
		// The extension gets the row keys and the termination field separately, but the same names
		// make up resultMustFields, which is checked after the call.
		extParam.setRowKeyFields(quotePolicyParam.getQccInfo().getLEFTIDFIELDS());
		extParam.setTerminateField(terminateField);
		extParam.setPriceSourceFields(Arrays.asList(QuoteLogConst.getQuotelogSearchfields()));
		// An empty list means no extension answered, so the whole block is skipped and the policy
		// result set is left untouched.
		List<Boolean> results = QuoteExtHelper.callDoQuote(extParam);
		boolean isRequireClose = false;
		if (results.size() > 0) {
			// The error message names the extension scene, the method name and the scheme.
			if (extParam.getResultSet() == null) {
				String message = ResManager.loadKDString("调用取价服务拓展场景返回结果数据集结果为空，不符合拓展约定,拓展场景为“%1$s”,拓展方法为“%2$s”,取价方案为“%3$s”。",
						"QuoteProcessExtStep_0", "mpscmm-msbd-pricemodel");
				message = String.format(message, "MPSCMM_MSBD_QUOTE", "isReplaceQuoteProcess",
						quoteSchemeInfo.getName());
				throw new KDBizException(message);
			}
			// The first required field missing from the result throws. The message lists every
			// required field, not just the missing one.
			resultMustFields.forEach(resultMustField -> {
				if (!DataSetHelper.isIncludeField(resultMustField, extParam.getResultSet())) {
					String resultMustFieldStr = String.join(",", resultMustFields);
					String message = ResManager.loadKDString(
							"调用取价服务拓展场景返回结果数据集字段不符合拓展约定,应该包括如下字段：“%1$s”,拓展场景为“%2$s”,拓展方法为“%3$s”,场景取价方案为“%4$s”。",
							"QuoteProcessExtStep_1", "mpscmm-msbd-pricemodel");
					message = String.format(message, resultMustFieldStr, "MPSCMM_MSBD_QUOTE", "isReplaceQuoteProcess",
							quoteSchemeInfo.getName());
					throw new KDBizException(message);
				}
			});
			DataSet resultSet = extParam.getResultSet();
			String priceSourceMessage = ResManager.loadKDString("加工数据集", "QuoteProcessExtStep_2", "mpscmm-msbd-pricemodel");
			// 补齐取价来源的等字段
			resultSet = QuoteLogHelper.completePriceSourceField(quoteSchemeInfo.getQuoteSrcType(), resultSet,
					priceSourceMessage);
			// 存储拓展返回的结果数据给价格日志并写报告
			String filterStr_r = new StringBuffer(terminateField).append(" ")
					.append("is not null").toString();
			// Rows whose termination field is null got no price, so they are dropped before
			// logging and before being passed on.
			resultSet = resultSet.where(filterStr_r);
			// 使用中间集合，防止关闭报错
			
			try (
					DataSet logDataSet = resultSet.copy();
			){
				// All three log calls share one copy, which is closed when the block ends, while
				// resultSet itself is what gets stored below.
				logProxy.addMatchAllPriceCache(quoteSchemeInfo.getId(), logDataSet, 
						false,LogClassEnum.QUOTESCHEME);
				logProxy.addShootSourceCache(logDataSet);
				// 记录取到的价格写入缓存
				logProxy.shootPriceCache(logDataSet, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo(),LogClassEnum.QUOTESCHEME);
				
			}
			quotePolicyParam.setResultSet(resultSet);
			// A single true flag is enough to require closing the original sets.
			for (Boolean b : results) {
				if (b.booleanValue()) {
					isRequireClose = true;
					break;
				} 
			}
		}
		if (isRequireClose) {
			// A failure while closing is only logged at info level, and the method then returns
			// without further action.
			try {
				// 关闭原始数据集
				if (quotePolicyParam.getQuoteDataSet() != null) {
					quotePolicyParam.getQuoteDataSet().close();
				}
				if (quotePolicyParam.getQuoteSourceDataSet() != null) {
					quotePolicyParam.getQuoteSourceDataSet().close();
				}
			} catch (Throwable ex) {
				logger.info("QuoteDataSet close occur exception");
				return;
			}
		}
	}

}
