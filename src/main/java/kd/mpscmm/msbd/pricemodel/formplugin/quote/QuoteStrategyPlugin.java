/*
 * Backs the edit form of a quote strategy with three entries: precondition rows
 * (conditionentryentity, one quotebill each), scheme rows (entryentity, one quotescheme each) and
 * calculation rows (calentry, one calstrategy each). Clicking a description field opens a modal
 * dialog, either the condition editor or the termination-sign picker, and closedCallBack writes
 * the returned JSON and a readable description into the current row of the matching entry. F7
 * hooks filter the scheme and strategy lists by the isnewmode flag, and checkRef blocks removing
 * or switching a precondition bill that scheme or calculation rows still use. Changes to a field
 * reset the fields that depend on it. Save and submit drop blank rows, and afterBindData rebuilds
 * the descriptions from the stored JSON.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

/**
 * 取价策略编辑插件
 **/
public class QuoteStrategyPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Close-callback action id for the termination-sign dialog. showDynForm registers it and
     * closedCallBack matches it case-insensitively, apart from the control keys that the condition
     * dialogs use as their action ids.
     */
    private static final String ACTIONID = "mulcombofield";
    /**
     * Used only when building the default price-source filter in propertyChanged throws; just a
     * fixed message is logged, at info level.
     */
    private static final Log logger = LogFactory.getLog(QuoteStrategyPlugin.class);
    /**
     * 参与取价的价目表/合同
     */
    private static final String SM_SALEPRICELIST = "sm_salepricelist";
    /**
     * Price-list and contract entity ids, compared with the primary key of a scheme's
     * pricesourceentity in propertyChanged to choose which default source filter applies.
     */
    private static final String PM_PURPRICELIST = "pm_purpricelist";
    private static final String CONM_PURCONTRACT = "conm_purcontract";
    private static final String CONM_SALCONTRACT = "conm_salcontract";

    /**
     * Each control is looked up first and skipped when getControl returns null, so a layout
     * without one of them still loads. The four description fields get click listeners, and the
     * three basedata fields send their F7 lookups to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        if (this.getView().getControl("qu_preconditiondesc") != null)
            this.addClickListeners("qu_preconditiondesc");
        if (this.getView().getControl("pricesourceprecondesc") != null)
            this.addClickListeners("pricesourceprecondesc");

        if (this.getView().getControl("terminationsigndesc") != null)
            this.addClickListeners("terminationsigndesc");
        if (this.getView().getControl("qs_preconditiondesc") != null)
            this.addClickListeners("qs_preconditiondesc");
        BasedataEdit quoteEntity = this.getView().getControl("quotebill");
        if (quoteEntity != null) {
            quoteEntity.addBeforeF7SelectListener(this);
        }
        BasedataEdit quoteSchemeF7 = this.getView().getControl("quotescheme");
        if (quoteSchemeF7 != null) {
            quoteSchemeF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit calcStrategyF7 = this.getView().getControl("calstrategy");
        if (calcStrategyF7 != null) {
            calcStrategyF7.addBeforeF7SelectListener(this);
        }


    }

    /**
     * Sends the click to one of four dialogs by control key, compared case-insensitively. The
     * condition dialogs reuse that same key as their callback action id.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if (c.getKey().equalsIgnoreCase("qu_preconditiondesc"))
            this.showCondition();
        if (c.getKey().equalsIgnoreCase("pricesourceprecondesc"))
            this.showSourceCondition();
        if (c.getKey().equalsIgnoreCase("terminationsigndesc"))
            this.showResultField();
        if (c.getKey().equalsIgnoreCase("qs_preconditiondesc"))
            this.showQsCondition();
    }

    /**
     * Only the precondition entry is guarded. The selected rows are checked in order, and the
     * first one whose bill is still referenced cancels the whole deletion, so no row of that
     * selection is removed. checkRef has already shown the reason.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("conditionentryentity".equals(entryName)) {
            int[] selectRows = e.getRowIndexs();
            for (int rowIndex : selectRows) {
                DynamicObject quoteBill = (DynamicObject) this.getModel().getValue("quotebill", rowIndex);
                // 判断引用
                if (checkRef(quoteBill, Boolean.TRUE)) {
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * All three lookups require a creating organisation. Without one the user gets a tip and the
     * list never opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        if (createorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择创建组织。", "QuoteStrategyPlugin_0", "mpscmm-msbd-pricemodel"));
            e.setCancel(true);
            return;
        }
        switch (key) {
            case "quotebill": {
                // 判断引用
                DynamicObject quoteBill = (DynamicObject) getModel().getValue("quotebill", e.getRow());
                // A precondition row whose current bill is used by a scheme or calculation row may
                // not switch bills. Cancelling here stops the list from opening at all.
                if (checkRef(quoteBill, Boolean.FALSE)) {
                    e.setCancel(true);
                    return;
                }
                // 注入单据过滤
                String appID = getModel().getDataEntityType() != null ? getModel().getDataEntityType().getAppId() : "";
                QuoteHelper.registerQuoteBill(e, appID, true);
                break;
            }
            case "quotescheme":
            case "calstrategy": {
                // Marks the opened list with schemeList_isFrom_strategyF7 = "1" for both the
                // scheme and the strategy lookup.
                ListShowParameter listParameter = (ListShowParameter) e.getFormShowParameter();
                listParameter.getCustomParams().put("schemeList_isFrom_strategyF7", "1");
                // 按取价模式过滤取价实体
                if (isDimensionMode()) {
                    List<QFilter> filters = listParameter.getListFilterParameter().getQFilters();
                    if (filters.size() > 0) {
                        // 前置条件实体
                        listParameter.getListFilterParameter().setFilter(listParameter.getListFilterParameter().getQFilters().get(0).and(getQuoteF7()));
                    }else {
                        listParameter.getListFilterParameter().setFilter(getQuoteF7());
                    }
                } else {
                    // Legacy mode does the reverse and hides every entry whose quoteentity is
                    // msbd_pricetax_expenses, combining with existing filters the same way.
                    List<QFilter> filters = listParameter.getListFilterParameter().getQFilters();
                    QFilter oldModeFilter = new QFilter("quoteentity", "!=", "msbd_pricetax_expenses");
                    if (filters.size() > 0) {
                        listParameter.getListFilterParameter().setFilter(listParameter.getListFilterParameter().getQFilters().get(0).and(oldModeFilter));
                    } else {
                        listParameter.getListFilterParameter().setFilter(oldModeFilter);
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only save and submit are handled; every other operation passes through untouched.
        FormOperate source = (FormOperate) args.getSource();

        String itemKey = source.getOperateKey();

        if ("save".equals(itemKey) || "submit".equals(itemKey)) {//保存时，移除空白行
            // Rows are removed from the data entity's collections directly. That is why the three
            // grids are refreshed with updateView at the end.
            DynamicObject bill = this.getModel().getDataEntity(true);

            DynamicObjectCollection conditionList = bill.getDynamicObjectCollection("conditionentryentity");
            int entrySize = conditionList.size();
            // The loop runs from the last row to the first so that a removal never shifts a row
            // not yet visited. With rows 0..2 and only row 1 empty: i=2 is kept, i=1 is removed,
            // then i=0 is still at index 0 and is kept.
            for (int i = entrySize - 1; i >= 0; i--) {
                DynamicObject row = conditionList.get(i);
                DynamicObject quoteBill = row.getDynamicObject("quotebill");
                if (quoteBill == null) {
                    conditionList.remove(i);
                }
            }

            // The same backward sweep for scheme rows, keyed on quotescheme.
            DynamicObjectCollection quoteSchemeList = bill.getDynamicObjectCollection("entryentity");
            entrySize = quoteSchemeList.size();
            for (int i = entrySize - 1; i >= 0; i--) {
                DynamicObject row = quoteSchemeList.get(i);
                DynamicObject quoteScheme = row.getDynamicObject("quotescheme");
                if (quoteScheme == null) {
                    quoteSchemeList.remove(i);
                }
            }

            // The same backward sweep for calculation rows, keyed on calstrategy.
            DynamicObjectCollection calcStrategyList = bill.getDynamicObjectCollection("calentry");
            entrySize = calcStrategyList.size();
            for (int i = entrySize - 1; i >= 0; i--) {
                DynamicObject row = calcStrategyList.get(i);
                DynamicObject calStrategy = row.getDynamicObject("calstrategy");
                if (calStrategy == null) {
                    calcStrategyList.remove(i);
                }
            }

            this.getView().updateView("conditionentryentity");
            this.getView().updateView("entryentity");
            this.getView().updateView("calentry");
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Preset strategies keep the unaudit button disabled.
        if (Boolean.TRUE.equals(this.getModel().getValue("ispreset"))) {
            this.getView().setEnable(Boolean.FALSE, "bar_unaudit");
        }

        // The number becomes editable only while the status equals StatusEnum.SAVE and ispreset is
        // exactly Boolean.FALSE. A null ispreset leaves the number's state as it was.
        if (StatusEnum.SAVE.getValue().equals(this.getModel().getValue("status")) && Boolean.FALSE.equals(this.getModel().getValue("ispreset"))) {
            this.getView().setEnable(Boolean.TRUE, "number");
        }

        // The quote bill is mandatory on precondition rows only in dimension mode, matching
        // checkRef and getQuoteF7, which act only in that mode.
        if (isDimensionMode()) {
            ((BasedataEdit) this.getView().getControl("quotebill")).setMustInput(true);
        } else {
            ((BasedataEdit) this.getView().getControl("quotebill")).setMustInput(false);
        }

        // One mutable flag is shared by both loaders, and either sets it when it rewrites a
        // description. The setValue calls inside them mark the model dirty, so the flag is used to
        // clear that state and opening the form alone does not leave it changed.
        AtomicBoolean change = new AtomicBoolean(false);
        this.loadConditonEntryCaption(change);
        this.loadSchemeEntryCaption(change);
        if (change.get()) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change's new value is read, and only the three description cases use it.
        Object newValue = changeSet[0].getNewValue();
        // Whether anything runs depends on CommonUtils.isRealChanged for the first change alone;
        // the other changes in the set are not checked separately.
        if (CommonUtils.isRealChanged(changeSet[0])) {
            switch (key) {
                // For each changed scheme row: clear the termination sign and both condition
                // fields, then, if a scheme is set, write a default price-source filter based on
                // the kind of source entity, and finally preselect a termination sign from
                // queryField.
                case "quotescheme":
                    for (int j = 0; j < changeSet.length; j++) {
                        int row = changeSet[j].getRowIndex();

                        // The scheme is read back from the model by row rather than from the
                        // change set.
                        DynamicObject quotescheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
                        //当取价方案发生变化时，修改结束标识及取价条件
                        this.getModel().setValue("terminationsigndesc", null, row);
                        this.getModel().setValue("terminationsign", null, row);
                        //当选择取价方案时候，把取价条件中的过滤条件清除掉。清除userdefined中key=preconditionjson的数据。
                        this.getModel().setValue("qu_preconditiondesc", null, row);
                        this.getModel().setValue("qu_precondition", null, row);
                        this.getModel().setValue("preconditionjson_tag", null, row);
                        //当选择取价来源的时候，把取价来源条件中的过滤条件清除掉。清除userdefined中key=pricesourceprecon_tag的数据。
                        this.getModel().setValue("pricesourceprecondesc", null, row);
                        this.getModel().setValue("pricesourceprecon_tag", null, row);
                        if (quotescheme != null) {
                            DynamicObject priceSourceEntity = quotescheme.getDynamicObject("pricesourceentity");
                            if (priceSourceEntity != null) {
                                // Every branch writes the description twice: first
                                // getConditionExprDesc of the JSON, then the FilterBuilder text
                                // built against the source entity. If conversion or building
                                // throws, the tag and the first description stay. An entity that
                                // is neither a price list, a contract, basedata with an enable
                                // field nor a bill with billstatus gets no default.
                                try {
                                    String entityId = ((String) priceSourceEntity.getPkValue());
                                    IDataModel model = this.getModel();
                                    // For example, an entity id of pm_purpricelist takes the
                                    // price-list branch, conm_salcontract takes the contract
                                    // branch, and any other id goes to the metadata lookup below.
                                    if (SM_SALEPRICELIST.equals(entityId) || PM_PURPRICELIST.equals(entityId)) {
                                        // 价目表过滤
                                        String priceListFilterJson = AdvancedPricingHelper.getPriceListFilterJson();
                                        model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(priceListFilterJson), row);
                                        model.setValue("pricesourceprecon_tag", priceListFilterJson, row);
                                        FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(priceListFilterJson, entityId);
                                        filterBuilder.buildFilter();
                                        model.setValue("pricesourceprecondesc", filterBuilder.getFilterStringDesc(), row);
                                    } else if (CONM_PURCONTRACT.equals(entityId) || CONM_SALCONTRACT.equals(entityId)) {
                                        // 收付款合同过滤
                                        String contractFilterJson = AdvancedPricingHelper.getContractFilterJson();
                                        model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(contractFilterJson), row);
                                        model.setValue("pricesourceprecon_tag", contractFilterJson, row);
                                        FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(contractFilterJson, entityId);
                                        filterBuilder.buildFilter();
                                        model.setValue("pricesourceprecondesc", filterBuilder.getFilterStringDesc(), row);
                                    } else {
                                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                                        if (dataEntityType instanceof BasedataEntityType) {
                                            IDataEntityProperty enable = dataEntityType.findProperty("enable");
                                            if (enable != null) {
                                                // 基础资料过滤
                                                String baseDataFilterJson = AdvancedPricingHelper.getBaseDataFilterJson();
                                                model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(baseDataFilterJson), row);
                                                model.setValue("pricesourceprecon_tag", baseDataFilterJson, row);
                                                FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(baseDataFilterJson, entityId);
                                                filterBuilder.buildFilter();
                                                model.setValue("pricesourceprecondesc", filterBuilder.getFilterStringDesc(), row);
                                            }
                                        } else if (dataEntityType instanceof BillEntityType) {
                                            IDataEntityProperty billStatus = dataEntityType.findProperty("billstatus");
                                            if (billStatus != null) {
                                                // 单据过滤
                                                String billFilterJson = AdvancedPricingHelper.getBillFilterJson();
                                                model.setValue("pricesourceprecondesc", AdvancedPricingHelper.getConditionExprDesc(billFilterJson), row);
                                                model.setValue("pricesourceprecon_tag", billFilterJson, row);
                                                FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(billFilterJson, entityId);
                                                filterBuilder.buildFilter();
                                                model.setValue("pricesourceprecondesc", filterBuilder.getFilterStringDesc(), row);
                                            }
                                        }
                                    }
                                } catch (Exception ea) {
                                    logger.info("scheme sourcefilter tansfer fail");
                                }
                            }
                            // queryField returns [caption, field path] pairs. The first pair
                            // becomes the row's sign, and an empty list clears the sign again.
                            // Exceptions from queryField are not caught here.
                            String number = quotescheme.getString("number");
                            List<String[]> list = queryField(number);
                            if (list.size() == 0) {//如果不存在，清空结束标识
                                this.getModel().setValue("terminationsigndesc", null, row);
                                this.getModel().setValue("terminationsign", null, row);
                            } else {
                                String value = list.get(0)[0];
                                String sign = list.get(0)[1];
                                this.getModel().setValue("terminationsigndesc", value, row);
                                this.getModel().setValue("terminationsign", sign, row);
                            }
                        }
                    }
                    break;
                // 当改变单据的时候，前置条件清空
                case "quotebill":
                    for (int j = 0; j < changeSet.length; j++) {
                        int row = changeSet[j].getRowIndex();
                        this.getModel().setValue("qs_preconditiondesc", null, row);
                        this.getModel().setValue("qs_precondition", null, row);
                        this.getModel().setValue("qs_precondition_tag", null, row);
                    }
                    break;
                // Emptying the description text also empties the stored JSON, so that no hidden
                // condition outlives its visible text. Only the first change's row is handled,
                // here and in the two cases below.
                case "qu_preconditiondesc":
                    // 变更行
                    int row = changeSet[0].getRowIndex();
                    if (newValue == null || "".equals(newValue)) {
                        this.getModel().setValue("preconditionjson_tag", null, row);
                        this.getModel().setValue("qu_precondition", null, row);
                    }
                    break;
                case "pricesourceprecondesc":
                    // 变更行
                    row = changeSet[0].getRowIndex();
                    if (newValue == null || "".equals(newValue)) {
                        this.getModel().setValue("pricesourceprecon_tag", null, row);
                    }
                    break;
                case "qs_preconditiondesc":
                    // 变更行
                    row = changeSet[0].getRowIndex();
                    if (newValue == null || "".equals(newValue)) {
                        this.getModel().setValue("qs_precondition_tag", null, row);
                        this.getModel().setValue("qs_precondition", null, row);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Each condition dialog's action id is the key of the control that opened it, so it selects
     * the entry, JSON field and description field to fill. The quote condition is stored in
     * preconditionjson_tag, and qu_precondition is not written here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        //取价条件设置
        if (e.getActionId().equalsIgnoreCase("qu_preconditiondesc"))
            this.receiveCondition((String) e.getReturnData(), "entryentity", "preconditionjson_tag", "qu_preconditiondesc");
        if (e.getActionId().equalsIgnoreCase("pricesourceprecondesc"))
            this.receiveCondition((String) e.getReturnData(), "entryentity", "pricesourceprecon_tag", "pricesourceprecondesc");
        if (e.getActionId().equalsIgnoreCase("qs_preconditiondesc"))
            this.receiveCondition((String) e.getReturnData(), "conditionentryentity", "qs_precondition_tag", "qs_preconditiondesc");

        //结束标识设置表单回传
        if (e.getActionId().equalsIgnoreCase(ACTIONID)) {
            Object returnData = e.getReturnData();
            // Closing the sign dialog without returned data leaves the current sign untouched.
            if (returnData == null) return;
            Map<String, Object> map = (Map<String, Object>) returnData;//获取回传数据
            // Written with the two-argument setValue, without the row index that the other entry
            // writes pass.
            this.getModel().setValue("terminationsigndesc", map.get("terminationsigndesc"));
            this.getModel().setValue("terminationsign", map.get("terminationsign"));
        }

    }

    //动态复选框设置
    private void showResultField() {
        // Works on the current scheme row and needs a scheme to be selected. Any sign already
        // stored is passed to the dialog as the sign parameter.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject quotescheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
        String sign = (String) this.getModel().getValue("terminationsign", row);
        if (quotescheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价方案。", "QuoteStrategyPlugin_1", "mpscmm-msbd-pricemodel"));
            return;
        }
        //通过方案编码去plat_quotescheme中查找可选字段的显示名称和标识
        String number = quotescheme.getString("number");
        List<String[]> list = queryField(number);
        this.showDynForm(list, sign);
    }

    //动态复选框辅助方法
    private List<String[]> queryField(String number) {
        // Only a plat_quotescheme whose status is C and whose enable is 1 qualifies, and only the
        // first loaded match is used. No match gives an empty list. Otherwise every price or
        // amount field of the price-source entity is collected with its caption and full path. The
        // entryresult rows that have a quote sign name and a source field among those collected
        // then yield pairs, in entryresult order and without duplicates.
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] plat_quoteschemes = BusinessDataServiceHelper.load("plat_quotescheme", "name,quoteentity,pricesourceentity,sourcesignr,sourcesignnamer,quotesignnamer,isnewmode",
                new QFilter[]{filter});

        List<String[]> list = new ArrayList<>();
        Set<String> sourcesignSet = new HashSet<>();
        if (plat_quoteschemes.length > 0) {
            DynamicObject plat_quotescheme = plat_quoteschemes[0];
            DynamicObject priceSourceEntity = plat_quotescheme.getDynamicObject("pricesourceentity");
            String priceSourceEntity_number = priceSourceEntity.getString("number");
            Map<String, String> fieldMapping = new HashMap<>();
            // In dimension mode the raw source field ids in entryresult are translated through
            // QuoteHelper.buildBillMapping for this source entity. The map's entry for the entity
            // may be missing, and then fieldMapping is null.
            boolean isDimensionMode = QuoteOtherHelper.isDimensionMode(plat_quotescheme);
            if (isDimensionMode){
                Set<String> priceSourceBillSet = new HashSet<>();
                priceSourceBillSet.add(priceSourceEntity_number);
                Map<String, Map<String, String>> billMap = QuoteHelper.buildBillMapping(priceSourceBillSet);
                fieldMapping = billMap.get(priceSourceEntity_number);
            }
            MainEntityType sourceDataEntityType = EntityMetadataCache.getDataEntityType(priceSourceEntity_number);
            Map<String, IDataEntityProperty> sourceFields = sourceDataEntityType.getAllFields();
            Iterator<Map.Entry<String, IDataEntityProperty>> iterator = sourceFields.entrySet().iterator();
            List<String> fields = new ArrayList<>();
            List<String> fieldNames = new ArrayList<>();
            while (iterator.hasNext()) {
                Map.Entry<String, IDataEntityProperty> next = iterator.next();
                String key = next.getKey();
                IDataEntityProperty property = sourceDataEntityType.findProperty(key);
                IDataEntityProperty value = next.getValue();
                // Only price and amount fields can serve as termination signs. The lists fields and
                // fieldNames are filled in lockstep, so indexOf on one gives the matching caption
                // in the other.
                if ((value instanceof PriceProp) || (value instanceof AmountProp)) {
                    if (property != null) {//查询该属性的字段名称和标识
                        fieldNames.add(EntityParseHelper.buildPropFullCaption(sourceDataEntityType, key));
                        String parentName = property.getParent().getName();
                        // Prefixes the names of enclosing entries so that an entry field gets the
                        // same dotted form as sourcesignr, for example entry.field.
                        key = getEntryFullField(sourceDataEntityType, property.getName(), priceSourceEntity_number, parentName);
                        fields.add(key);
                    }
                }
            }

            // When fieldMapping is null the raw id is used as it is. When the mapped value is
            // empty, a KDBizException names the scheme, the source entity and the field's caption
            // on msbd_pricetax_expenses. One such row aborts the whole lookup, and also the scheme
            // change in propertyChanged, which does not catch it.
            if (isDimensionMode) {
                DynamicObjectCollection entryentity = plat_quotescheme.getDynamicObjectCollection("entryresult");
                for (DynamicObject entity : entryentity) {
                    String quoteSignnamer = entity.getString("quotesignnamer");
                    if (StringUtils.isNotEmpty(quoteSignnamer)) {
                        String sourcesign = entity.getString("sourcesignr");
                        if (fieldMapping != null){
                            sourcesign = fieldMapping.get(sourcesign);
                        }
                        if (StringUtils.isEmpty(sourcesign)){
                            String sourceSignname = getCaption(entity.getString("sourcesignr"), EntityMetadataCache.getDataEntityType("msbd_pricetax_expenses"));
                            String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置或配置有误。", "QuoteSchemeInfo_5", "mpscmm-msbd-pricemodel"),
                                    plat_quotescheme.getString("name"),
                                    sourceDataEntityType.getDisplayName(),
                                    sourceSignname);
                            throw new KDBizException(message);
                        }
                        if (fields.contains(sourcesign)) {
                            if (sourcesignSet.add(sourcesign)) {//当来源字段后面存在多个取价字段时，id赋值同一个，这样可以在回传数据时候按来源字段id取第一个
                                // The caption comes from the collected list, at the index where
                                // the mapped field sits in fields.
                                String[] string = {fieldNames.get(fields.indexOf(sourcesign)), sourcesign};
                                list.add(string);
                            }
                        }
                    }
                }
            } else {
                // Legacy mode uses the raw sourcesignr and builds its caption with getCaption
                // against the source entity instead of the collected captions.
                DynamicObjectCollection entryentity = plat_quotescheme.getDynamicObjectCollection("entryresult");
                for (DynamicObject entity : entryentity) {
                    String quoteSignnamer = entity.getString("quotesignnamer");
                    if (StringUtils.isNotEmpty(quoteSignnamer)) {
                        String sourcesign = entity.getString("sourcesignr");
                        String sourceSignname = getCaption(sourcesign, sourceDataEntityType);
                        if (fields.contains(sourcesign)) {
                            if (sourcesignSet.add(sourcesign)) {//当来源字段后面存在多个取价字段时，id赋值同一个，这样可以在回传数据时候按来源字段id取第一个
                                String[] string = {sourceSignname, sourcesign};
                                list.add(string);
                            }
                        }
                    }
                }
            }
        }
        return list;


    }


    //显示表单
    private void showDynForm(List<String[]> list, String sign) {
        // The candidate pairs go to plat_quotesignsetting as one JSON string. The sign parameter
        // is set only when a sign exists, and the result comes back through closedCallBack under
        // ACTIONID.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("plat_quotesignsetting");
        String jsonString = SerializationUtils.toJsonString(list);
        parameter.setCustomParam("priceresultfieldlist", jsonString);//参数传递
        if (StringUtils.isNotEmpty(sign)) {
            parameter.setCustomParam("sign", sign);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);//模态框类型
        parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID));
        this.getView().showForm(parameter);//显示表单
    }

    //点击后显示条件
    private void showCondition() {
        // Opens the quote-condition editor for the current scheme row against the scheme's quote
        // entity.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject quotescheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
        if (quotescheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价方案。", "QuoteStrategyPlugin_1", "mpscmm-msbd-pricemodel"));
            return;
        }

        DynamicObject quoteEntity = quotescheme.getDynamicObject("quoteentity");
        String number = quoteEntity.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        //获取json格式的公式
        String conditionJson = (String) this.getModel().getValue("preconditionjson_tag", row);
        String conditionJsonOld = (String) this.getModel().getValue("qu_precondition", row);
        if (StringUtils.isBlank(conditionJson) && StringUtils.isNotBlank(conditionJsonOld)) {
            conditionJson = conditionJsonOld;
        }
        //获取基础属性字段
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String flsNodes = SerializationUtils.toJsonString(treeNode);

        //显示表单
        this.showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "qu_preconditiondesc");
    }

    //显示表单
    private void showSourceCondition() {
        // Like showCondition but against the scheme's price-source entity, reading
        // pricesourceprecon_tag with no fallback field.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject quotescheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
        if (quotescheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价方案。", "QuoteStrategyPlugin_1", "mpscmm-msbd-pricemodel"));
            return;
        }
        // 取价来源字段条件
        DynamicObject sourceEntity = quotescheme.getDynamicObject("pricesourceentity");
        String number = sourceEntity.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        //获取json格式的公式
        String conditionJson = (String) this.getModel().getValue("pricesourceprecon_tag", row);

        // 取价来源字段树
        //获取基础属性字段
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String flsNodes = SerializationUtils.toJsonString(treeNode);

        //显示表单
        this.showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "pricesourceprecondesc");
    }

    //点击后显示条件
    private void showQsCondition() {
        // Opens the precondition editor for the current precondition row against the entity of the
        // row's quote bill.
        int row = this.getModel().getEntryCurrentRowIndex("conditionentryentity");
        DynamicObject quoteBill = (DynamicObject) this.getModel().getValue("quotebill", row);

        // 校验必填
        if (quoteBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价单据。", "QuoteStrategyPlugin_2", "mpscmm-msbd-pricemodel"));
            return;
        }

        // 单据
        String number = quoteBill.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        //获取json格式的公式
        String conditionJson = (String) this.getModel().getValue("qs_precondition_tag", row);

        //获取基础属性字段
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String flsNodes = SerializationUtils.toJsonString(treeNode);

        //显示表单
        this.showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "qs_preconditiondesc");
    }

    //显示表单
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        // sourceCtrlKey is both the callback action id and the key that closedCallBack matches, so
        // the dialog's result reaches the field that opened it.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msbd_pricecondition");//单据条件的标识
        showParameter.getCustomParams().put("formula", conditionJson);//将公式的json格式传递进去
        showParameter.getCustomParams().put("entitynumber", entityNumber);//实体标识
        showParameter.getCustomParams().put("treenodes", fieldNodes);//基础属性字段
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));//以源控件key的形式回传数据到回调函数中
        //以模态框的形式显示表单
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    //回传数据
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        // A blank return, such as a cancelled dialog, changes nothing. Otherwise the JSON is
        // stored together with CRCondition's expression text. For each of the three known
        // description keys, the text is then replaced with a FilterBuilder description of the
        // filter condition built against the matching entity.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc();
            // None of the callers in closedCallBack pass a blank entry key, so the row-indexed
            // branch below is the one they reach.
            if (StringUtils.isBlank(entryEntityKey)) {
                this.getModel().setValue(conditionFldKey, conditionJson);
                this.getModel().setValue(descFldKey, exprTran);
            } else {
                int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
                this.getModel().setValue(conditionFldKey, conditionJson, row);
                this.getModel().setValue(descFldKey, exprTran, row);
                // 转自定义配置条件
                if (descFldKey.equals("qu_preconditiondesc")) {
                    DynamicObject scheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
                    if (scheme != null) {
                        DynamicObject quotebill = scheme.getDynamicObject("quoteentity");
                        if (quotebill != null) {
                            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(((String) quotebill
                                    .getPkValue())), condition.getFilterCondition());
                            fb.buildFilter();
                            this.getModel().setValue(descFldKey, fb.getFilterStringDesc(), row);
                        }
                    }
                }
                // 转价格来源自定义配置条件
                if (descFldKey.equals("pricesourceprecondesc")) {
                    DynamicObject scheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
                    if (scheme != null) {
                        DynamicObject sourcebill = scheme.getDynamicObject("pricesourceentity");
                        if (sourcebill != null) {
                            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(((String) sourcebill
                                    .getPkValue())), condition.getFilterCondition());
                            fb.buildFilter();
                            this.getModel().setValue(descFldKey, fb.getFilterStringDesc(), row);
                        }
                    }
                }
                // 转单据自定义配置条件
                if (descFldKey.equals("qs_preconditiondesc")) {
                    DynamicObject quoteBill = (DynamicObject) this.getModel().getValue("quotebill", row);
                    if (quoteBill != null) {
                        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(((String) quoteBill
                                .getPkValue())), condition.getFilterCondition());
                        fb.buildFilter();
                        this.getModel().setValue(descFldKey, fb.getFilterStringDesc(), row);
                    }
                }
            }
        }
    }

    /**
     * Walks up from the field's parent, prefixing each parent name, until it reaches the name
     * equal to srcBillId or a property with no parent. For a field f in entry e of entity m: e
     * differs from m, so the id becomes e.f; e's parent is m, and the loop ends. A header field,
     * whose parent is already m, is returned unchanged.
     */
    private String getEntryFullField(MainEntityType tgtMainType, String fieldId, String srcBillId, String parentName) {
        while (!srcBillId.equals(parentName)) {
            fieldId = parentName.concat(".").concat(fieldId);
            IDataEntityProperty parentProp = tgtMainType.findProperty(parentName);
            if (parentProp.getParent() == null) {
                break;
            } else {
                parentName = parentProp.getParent().getName();
            }
        }
        return fieldId;
    }

    /**
     * Only a stored Boolean.TRUE in isnewmode means dimension mode; null and false both mean
     * legacy mode.
     */
    private boolean isDimensionMode() {
        if (Boolean.TRUE.equals(getModel().getValue("isnewmode"))) {
            return true;
        }
        return false;
    }

    // 获取方案F7的取价实体过滤条件
    private QFilter getQuoteF7() {
        // Example: precondition rows with bills A and B and one empty row give quoteentity =
        // msbd_pricetax_expenses OR quoteentity in {pk(A), pk(B)}. The set collapses a bill chosen
        // twice, and empty rows are skipped.
        QFilter newModeFilter = new QFilter("quoteentity", "=", "msbd_pricetax_expenses");
        DynamicObjectCollection conditonEntry = getModel().getEntryEntity("conditionentryentity");
        Set<Object> quoteBills = new HashSet<>();
        if (conditonEntry != null) {
            for (DynamicObject conditon : conditonEntry) {
                if (conditon.getDynamicObject("quotebill") != null) {
                    DynamicObject quoteBill = conditon.getDynamicObject("quotebill");
                    quoteBills.add(quoteBill.getPkValue());
                }
            }
        }
        if (quoteBills.size() > 0) {
            return newModeFilter.or(new QFilter("quoteentity", "in", quoteBills));
        }
        return newModeFilter;
    }

    /*
    判断删除或切换前置条件行时的引用
    条件：该行对应的取价单据与方案排序或计算排序分录中的单据匹配
    操作：提示，不允许删除或切换
     */
    private boolean checkRef(DynamicObject quoteBill, boolean isDeleteRow) {
        // Acts only in dimension mode and for a non-null bill. The id of the bill is compared with
        // the quoteentity id of each scheme row and then of each calculation row, and the first
        // match shows a delete or switch message and returns true. Scheme rows are checked first,
        // so when both entries match only the scheme message appears.
        if (quoteBill != null && isDimensionMode()) {
            // 方案排序分录
            int count = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                DynamicObject quoteScheme = (DynamicObject) getModel().getValue("quotescheme", i);
                if (quoteScheme != null) {
                    DynamicObject quoteEntity = quoteScheme.getDynamicObject("quoteentity");
                    if (quoteEntity != null && quoteEntity.getString("id").equals(quoteBill.getString("id"))) {
                        if (isDeleteRow) {
                            this.getView().showTipNotification(ResManager.loadKDString("选中的前置条件行在方案排序分录中存在对应的取价方案，不允许删除。", "QuoteStrategyPlugin_3", "mpscmm-msbd-pricemodel"));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("选中的前置条件行在方案排序分录中存在对应的取价方案，不允许切换。", "QuoteStrategyPlugin_4", "mpscmm-msbd-pricemodel"));
                        }
                        return true;
                    }
                }
            }

            count = this.getModel().getEntryRowCount("calentry");
            for (int i = 0; i < count; i++) {
                DynamicObject calStrategy = (DynamicObject) getModel().getValue("calstrategy", i);
                if (calStrategy != null) {
                    DynamicObject quoteEntity = calStrategy.getDynamicObject("quoteentity");
                    if (quoteEntity != null && quoteEntity.getString("id").equals(quoteBill.getString("id"))) {
                        if (isDeleteRow) {
                            this.getView().showTipNotification(ResManager.loadKDString("选中的前置条件行在计算排序分录中存在对应的计算策略，不允许删除。", "QuoteStrategyPlugin_5", "mpscmm-msbd-pricemodel"));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("选中的前置条件行在计算排序分录中存在对应的计算策略，不允许切换。", "QuoteStrategyPlugin_6", "mpscmm-msbd-pricemodel"));
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 加载前置条件分录描述
     */
    private void loadConditonEntryCaption(AtomicBoolean change) {
        // Only rows with a bill and non-empty stored JSON get their description rebuilt, and each
        // rebuild sets the shared flag.
        for (int row = 0; row < this.getModel().getEntryRowCount("conditionentryentity"); row++) {
            // 取价单据
            DynamicObject quoteBill = (DynamicObject) getModel().getValue("quotebill", row);
            if (quoteBill != null) {
                // 前置条件
                String conditonJson = (String) getModel().getValue("qs_precondition_tag", row);
                if (StringUtils.isNotEmpty(conditonJson)) {
                    FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(conditonJson, ((String) quoteBill.getPkValue()));
                    filterBuilder.buildFilter();
                    this.getModel().setValue("qs_preconditiondesc", filterBuilder.getFilterStringDesc(), row);
                    change.set(true);
                }
            }
        }
    }

    /**
     * For each scheme row, rebuilds three descriptions from stored values. The termination sign
     * caption and the source condition are built against the price-source entity, and the quote
     * condition against the quote entity. Each is rebuilt only when its stored value is non-empty,
     * and only preconditionjson_tag is read for the quote condition, without the qu_precondition
     * fallback.
     */
    private void loadSchemeEntryCaption(AtomicBoolean change) {
        for (int row = 0; row < this.getModel().getEntryRowCount("entryentity"); row++) {
            DynamicObject scheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
            if (scheme != null) {
                DynamicObject sourcebill = scheme.getDynamicObject("pricesourceentity");
                DynamicObject quotebill = scheme.getDynamicObject("quoteentity");
                if (sourcebill != null) {
                    MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(((String) sourcebill.getPkValue()));
                    String terminateSign = (String) getModel().getValue("terminationsign", row);
                    if (StringUtils.isNotEmpty(terminateSign)) {
                        String quoteSignName = getCaption(terminateSign, sourceType);
                        this.getModel().setValue("terminationsigndesc", quoteSignName, row);
                        change.set(true);
                    }
                    // 取价来源条件
                    String sourceConditonJson = (String) this.getModel().getValue("pricesourceprecon_tag", row);
                    if (StringUtils.isNotEmpty(sourceConditonJson)) {
                        FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(sourceConditonJson, ((String) sourcebill
                                .getPkValue()));
                        filterBuilder.buildFilter();
                        this.getModel().setValue("pricesourceprecondesc", filterBuilder.getFilterStringDesc(), row);
                        change.set(true);
                    }
                }
                // 取价条件
                if (quotebill != null) {
                    String conditonJson = (String) this.getModel().getValue("preconditionjson_tag", row);
                    if (StringUtils.isNotEmpty(conditonJson)) {
                        FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(conditonJson, ((String) quotebill.getPkValue()));
                        filterBuilder.buildFilter();
                        this.getModel().setValue("qu_preconditiondesc", filterBuilder.getFilterStringDesc(), row);
                        change.set(true);
                    }
                }
            }


        }
    }

    /**
     * Drops the first dotted segment when it names an entry property, for example e.f to f, but
     * keeps a path such as g.h when g is not an entry. On msbd_pricetax_expenses the caption built
     * from the path also loses its first dotted part, for example X.Y to Y. A path without a dot
     * is passed to buildPropFullCaption unchanged.
     */
    private String getCaption(String terminateSign, MainEntityType entityType) {
        String[] terminateSign_sub = terminateSign.split("\\.");
        if (terminateSign_sub.length > 1) {
            String tempFieldId = terminateSign_sub[0];
            IDataEntityProperty findProperty = entityType.findProperty(tempFieldId);
            if (findProperty instanceof EntryProp) {
                int index = terminateSign.indexOf('.', 0);
                terminateSign = terminateSign.substring(index + 1);
            }
        }
        String quoteSignName = EntityParseHelper.buildPropFullCaption(entityType, terminateSign);
        if ("msbd_pricetax_expenses".equals(entityType.getName())) {
            String[] fieldCaption_sub = quoteSignName.split("\\.");
            if (fieldCaption_sub.length >= 2) {
                int index = quoteSignName.indexOf('.', 0);
                quoteSignName = quoteSignName.substring(index + 1);
            }
        }
        return quoteSignName;
    }
}
