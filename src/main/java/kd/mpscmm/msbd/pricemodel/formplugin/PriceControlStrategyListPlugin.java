/*
 * Runs the same license gate as the scheme list before the price-control strategy list opens. When
 * the gate passes, it repairs the strategy usage table t_msbd_pricecontrolsty_u. It collects every
 * fdataid already recorded there and loads preset strategies whose ctrlstrategy is "7" and whose
 * id is not in that set. It then hands those strategies to
 * BaseDataServiceHelper.baseDataAddnewHandler so they are re-registered. Failures of that rebuild
 * are only logged, so the list still opens.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.LicenseHelper;

public class PriceControlStrategyListPlugin extends AbstractListPlugin {
	
	private static final Log log=LogFactory.getLog(PriceControlStrategyListPlugin.class);
    

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        
        if (e.getFormShowParameter() != null) {
            String appId = e.getFormShowParameter().getServiceAppId();
            String formId = ((ListShowParameter) e.getSource()).getBillFormId();
            Map<String, Object> result = LicenseHelper.checkLicense(appId, formId);
            if (Boolean.TRUE.equals(result.get("isCancel"))) {
                e.setCancelMessage((String) result.get("cancelMessage"));
                e.setCancel(true);
                e.setCancelFormShowParameter(buildCancelFormShowParameter((String) result.get("cancelMessage")));
                // A cancelled open returns before the rebuild, so the database is not touched when
                // the license blocks the list.
                return;
            }
        }
        
        //查询关联的策略id
        Set<Long> pks=new HashSet<>();
        // Reads the usage table on the "scm" route. Collecting the ids into a HashSet collapses
        // duplicate fdataid rows to one id each.
        DataSet strategys_u=DB.queryDataSet("PriceControlStrategyListPlugin", DBRoute.of("scm"), "select fdataid from t_msbd_pricecontrolsty_u");
        try {
            for(Row row:strategys_u) {
            	pks.add(row.getLong("fdataid"));
            }
		} finally {
			if(strategys_u!=null) {
				strategys_u.close();
			}
		}
        
        //查询不存在关联表中的策略
        QFilter filter=QFilter.of("1=1");
        // Together these filters select preset strategies with ctrlstrategy "7" that have no row
        // in the usage table. These are the ones the rebuild below targets.
        filter.and(new QFilter("id","not in",pks));
        filter.and(new QFilter("ctrlstrategy","=","7"));
        filter.and(new QFilter("ispreset","=",true));
        //查询曾删过的策略
        DynamicObject[] strategys=BusinessDataServiceHelper.load("msbd_pricecontrolstrategy","id,createorg,ctrlstrategy,status", new QFilter[] {filter});
        //重建关联表
        if(strategys!=null && strategys.length>0) {
        	try {
				// Any exception from the rebuild is caught and logged at info level with its
				// message. A failed rebuild therefore never stops the list from opening.
				BaseDataServiceHelper.baseDataAddnewHandler(strategys);
			} catch (Exception ex) {
				log.info("PriceControlStrategy rebuild fail "+ex.getMessage());
			}
        }
    }


    /**
     * 构建拦截表单
     *
     * @param msg
     * @return
     */
    private String buildCancelFormShowParameter(String msg) {
        FormShowParameter licCheckLogShowParam = new FormShowParameter();
        licCheckLogShowParam.setFormId("lic_licchecknotice");
        licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
        List<String> messages = new ArrayList<>();
        licCheckLogShowParam.setCustomParam("messages", messages);
        licCheckLogShowParam.setCustomParam("cancelmessage", msg);
        return licCheckLogShowParam.toString();
    }

}
