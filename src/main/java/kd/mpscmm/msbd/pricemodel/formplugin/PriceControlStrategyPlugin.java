/*
 * Drives the price-control strategy edit form: a license gate on open, plus maintenance of filter
 * conditions on each entry row. Each row references a price-control scheme. The scheme's
 * controlsource and controlentity entities are what the row's two conditions filter. Clicking a
 * condition description opens the botp_condition dialog with a field tree built from that entity's
 * metadata. The dialog's close callback stores the returned JSON in a hidden "_tag" field and
 * writes a readable description. Changing a row's scheme clears both conditions and seeds a
 * default source filter chosen by entity type. afterBindData regenerates the descriptions from the
 * stored JSON each time data is bound.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.LicenseHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;

/**
 * 限价策略单据详情界面插件
 */
public class PriceControlStrategyPlugin extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(PriceControlStrategyPlugin.class);

    // 条件过滤窗体标识
    private static final String FORMID_SELECTCONDITION = "botp_condition";

    /**
     * These four entity ids are compared with the scheme's controlsource primary key in
     * propertyChanged. Price lists then get the price-list default filter, and contracts get the
     * contract default filter.
     */
    private static final String SM_SALEPRICELIST = "sm_salepricelist";
    private static final String PM_PURPRICELIST = "pm_purpricelist";
    private static final String CONM_PURCONTRACT = "conm_purcontract";
    private static final String CONM_SALCONTRACT = "conm_salcontract";


    /**
     * 枚举：条件过滤页面打开来源
     */
    public enum OpenSource {
        /**
         * Each constant links three keys: the description control (also used as the close-callback
         * action id), the hidden field holding the condition JSON, and the scheme property naming
         * the entity to filter. SOURCE uses the scheme's controlsource; CONTROL uses
         * controlentity.
         */
        SOURCE("ctlsrcconditondesc", "ctlsrcconditon_tag", "controlsource"),
        CONTROL("preconditiondesc", "preconditionjson_tag", "controlentity");

        private String descField;       // 参数录入列表显示
        private String valueField;      // 用来存储条件过滤json值
        /**
         * Name of the scheme property read in showCondition and receiveCondition to get the entity
         * being filtered.
         */
        private String source;

        OpenSource(String descFieldParam, String valueFieldParam, String sourceParam) {
            this.descField = descFieldParam;
            this.valueField = valueFieldParam;
            this.source = sourceParam;
        }

        /**
         * Maps a description key to its JSON field key, for example "preconditiondesc" to
         * "preconditionjson_tag". It returns null when no constant has that description key.
         */
        public static String getName(String descField) {
            String name = null;

            for (OpenSource source : OpenSource.values()) {
                if (source.descField.equals(descField)) {
                    name = source.valueField;
                    break;
                }
            }

            return name;
        }
    }

    /**
     * Unlike the list plugins, this gate takes the form id from BaseShowParameter and sets only
     * the cancel flag and message, with no replacement notice form.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        
        if (e.getFormShowParameter() != null) {
            String appId = e.getFormShowParameter().getServiceAppId();
            String formId = ((BaseShowParameter) e.getSource()).getFormId();
            Map<String, Object> result = LicenseHelper.checkLicense(appId, formId);
            if (Boolean.TRUE.equals(result.get("isCancel"))) {
                e.setCancelMessage((String) result.get("cancelMessage"));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加条件控件事件监听
        if (this.getView().getControl("preconditiondesc") != null) {
            this.addClickListeners("preconditiondesc");
        }
        if (this.getView().getControl("ctlsrcconditondesc") != null) {
            this.addClickListeners("ctlsrcconditondesc");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();

        // The key is matched ignoring case. Each description control opens the dialog for the
        // OpenSource that owns it.
        if (c.getKey().equalsIgnoreCase("preconditiondesc")) {
            showCondition(OpenSource.CONTROL);
        }
        if (c.getKey().equalsIgnoreCase("ctlsrcconditondesc")) {
            showCondition(OpenSource.SOURCE);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 预设方案，屏蔽
        if (Boolean.TRUE.equals(this.getModel().getValue("ispreset"))) {
            // Preset strategies get their unaudit button disabled.
            this.getView().setEnable(Boolean.FALSE, "bar_unaudit");
        }


        // The AtomicBoolean acts as a mutable flag the helper can set. When descriptions are only
        // regenerated for display, the model is reset to unchanged so the form is not seen as
        // edited.
        AtomicBoolean change = new AtomicBoolean(false);
        loadSchemeEntryCaption(change);
        if (change.get()) {
            this.getModel().setDataChanged(false);
        }
       
    }

    // 格式化显示分录表头，包括：业务限制描述，原单过滤描述
    private void loadSchemeEntryCaption(AtomicBoolean change) {
        int row = 0;
        DynamicObject scheme = null;
        DynamicObject sourcebill = null;
        DynamicObject quotebill = null;
        FilterBuilder filterBuilder = null;
        String conditonJson = null;
        String sourceConditonJson = null;


        for (row = 0; row < this.getModel().getEntryRowCount("entryentity"); row++) {
            scheme = (DynamicObject) this.getModel().getValue("pricecontrolscheme", row);
            if (scheme != null) {
                sourcebill = scheme.getDynamicObject("controlsource");
                quotebill = scheme.getDynamicObject("controlentity");
                if (sourcebill != null) {
                    sourceConditonJson = (String) this.getModel().getValue("ctlsrcconditon_tag", row);
                    if (StringUtils.isNotEmpty(sourceConditonJson)) {
                        // The entity's primary key is cast to String and used as the entity
                        // number. buildFilter is called before getFilterStringDesc here, as in
                        // every other place this pair appears.
                        filterBuilder = PriceHelper.convertFullStringToQFilter(sourceConditonJson, (String) sourcebill.getPkValue());
                        filterBuilder.buildFilter();
                        this.getModel().setValue("ctlsrcconditondesc", filterBuilder.getFilterStringDesc(), row);
                        change.set(true);
                    }
                }
                if (quotebill != null) {
                    conditonJson = (String) this.getModel().getValue("preconditionjson_tag", row);
                    if (StringUtils.isNotEmpty(conditonJson)) {
                    	filterBuilder = PriceHelper.convertFullStringToQFilter(conditonJson, (String) quotebill.getPkValue());

                        filterBuilder.buildFilter();

                        this.getModel().setValue("preconditiondesc", filterBuilder.getFilterStringDesc(), row);
                        change.set(true);
                    }
                }
            }

        }
    }

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry decides, through CommonUtils.isRealChanged, whether any
        // handling runs. Its new value is what the description cases inspect.
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();

        int row;
        DynamicObject priceControlScheme;
        if (CommonUtils.isRealChanged(changeSet[0])) {
            switch (key) {
                case "pricecontrolscheme":
                    // Every changed row is processed, so a multi-row change of the scheme resets
                    // each affected row.
                    for (int j = 0; j < changeSet.length; ++j) {
                        row = changeSet[j].getRowIndex();
                        priceControlScheme = (DynamicObject) this.getModel().getValue("pricecontrolscheme", row);

                        // All six condition fields are cleared first, because the old conditions
                        // were built against the previous scheme's entities.
                        this.getModel().setValue("preconditiondesc", null, row);
                        this.getModel().setValue("preconditionjson", null, row);
                        this.getModel().setValue("preconditionjson_tag", null, row);
                        this.getModel().setValue("ctlsrcconditondesc", null, row);
                        this.getModel().setValue("ctlsrcconditon_tag", null, row);
                        this.getModel().setValue("ctlsrcconditon", null, row);

                        if (priceControlScheme != null) {
                            DynamicObject priceSourceEntity = priceControlScheme.getDynamicObject("controlsource");
                            if (priceSourceEntity != null) {
                                try {
                                    String entityId = (String) priceSourceEntity.getPkValue();
                                    IDataModel model = this.getModel();
                                    // Chooses the default source filter. Sales and purchase price
                                    // lists get the price-list filter, and purchase and sales
                                    // contracts get the contract filter. Base data with an
                                    // "enable" property gets the base-data filter, and bills with
                                    // a "billstatus" property get the bill filter. Any other
                                    // entity gets no default.
                                    if (SM_SALEPRICELIST.equals(entityId) || PM_PURPRICELIST.equals(entityId)) {
                                        String priceListFilterJson = AdvancedPricingHelper.getPriceListFilterJson();
                                        // The description is first set from getConditionExprDesc
                                        // and the JSON is stored. Both are then overwritten by the
                                        // FilterBuilder description. If building the filter
                                        // throws, the first description and the tag remain.
                                        model.setValue("ctlsrcconditondesc", AdvancedPricingHelper.getConditionExprDesc(priceListFilterJson), row);
                                        model.setValue("ctlsrcconditon_tag", priceListFilterJson, row);
                                         FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(priceListFilterJson, entityId);
                                        filterBuilder.buildFilter();
                                        model.setValue("ctlsrcconditondesc", filterBuilder.getFilterStringDesc(), row);
                                    } else if (CONM_PURCONTRACT.equals(entityId) || CONM_SALCONTRACT.equals(entityId)) {
                                        String contractFilterJson = AdvancedPricingHelper.getContractFilterJson();
                                        model.setValue("ctlsrcconditondesc", AdvancedPricingHelper.getConditionExprDesc(contractFilterJson), row);
                                        model.setValue("ctlsrcconditon_tag", contractFilterJson, row);
                                        FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(contractFilterJson, entityId);
                                        filterBuilder.buildFilter();
                                        model.setValue("ctlsrcconditondesc", filterBuilder.getFilterStringDesc(), row);
                                    } else {
                                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                                        if (dataEntityType instanceof BasedataEntityType) {
                                            IDataEntityProperty enable = dataEntityType.findProperty("enable");
                                            if (enable != null) {
                                                String baseDataFilterJson = AdvancedPricingHelper.getBaseDataFilterJson();
                                                model.setValue("ctlsrcconditondesc", AdvancedPricingHelper.getConditionExprDesc(baseDataFilterJson), row);
                                                model.setValue("ctlsrcconditon_tag", baseDataFilterJson, row);
                                                // The base-data branch builds its filter with the
                                                // metadata name rather than the raw primary key used
                                                // by the other branches.
                                                FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(baseDataFilterJson, dataEntityType.getName());
                                                filterBuilder.buildFilter();
                                                model.setValue("ctlsrcconditondesc", filterBuilder.getFilterStringDesc(), row);
                                            }
                                        } else if (dataEntityType instanceof BillEntityType) {
                                            IDataEntityProperty billStatus = dataEntityType.findProperty("billstatus");
                                            if (billStatus != null) {
                                                String billFilterJson = AdvancedPricingHelper.getBillFilterJson();
                                                model.setValue("ctlsrcconditondesc", AdvancedPricingHelper.getConditionExprDesc(billFilterJson), row);
                                                model.setValue("ctlsrcconditon_tag", billFilterJson, row);
                                                FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(billFilterJson, entityId);
                                                filterBuilder.buildFilter();
                                                model.setValue("ctlsrcconditondesc", filterBuilder.getFilterStringDesc(), row);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    logger.info("scheme sourcefilter tansfer fail");
                                }
                            }
                        }
                    }
                    break;
                // Clearing a description also clears its JSON fields. Without this,
                // loadSchemeEntryCaption would regenerate the description from the stale tag on
                // the next bind.
                case "preconditiondesc":
                    // The cleared description belongs to the row in the change data.
                    row = changeSet[0].getRowIndex();
                    if (newValue == null || "".equals(newValue)) {
                        this.getModel().setValue("preconditionjson_tag", null, row);
                        this.getModel().setValue("preconditionjson", null, row);
                    }
                    break;
                // Same rule for the source condition: an empty description drops
                // ctlsrcconditon_tag and ctlsrcconditon for that row.
                case "ctlsrcconditondesc":
                    row = changeSet[0].getRowIndex();
                    if (newValue == null || "".equals(newValue)) {
                        this.getModel().setValue("ctlsrcconditon_tag", null, row);
                        this.getModel().setValue("ctlsrcconditon", null, row);
                    }
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id is the description key that showConditionForm passed to CloseCallBack.
        // getName turns it into the JSON field key, for example "ctlsrcconditondesc" into
        // "ctlsrcconditon_tag". Return data is cast to String, and a blank or null return leaves
        // the row unchanged.
        super.closedCallBack(e);

        // 接收条件字段过滤值，而不是接收回调本身
        receiveCondition((String) e.getReturnData(), "entryentity", OpenSource.getName(e.getActionId()), e.getActionId());

    }

    /**
     * 过滤条件
     *
     * @param source
     */
    private void showCondition(OpenSource source) {
        // 先判断是否选择原单，若无，则提示

        // 若否，则根据原单，以及原单的目标单据，获得对应过滤字段并弹窗

        // 定位到当前分录行
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");

        // Without a scheme on the current row there is no entity to filter, so the user gets a tip
        // and no dialog opens.
        DynamicObject priceControlscheme = (DynamicObject) this.getModel().getValue("pricecontrolscheme", row);
        if (priceControlscheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择限价方案。", "PriceControlStrategyPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
            return;
        }

        // 获得要过滤的单据，需求切换时，均获得
        DynamicObject quoteentity = priceControlscheme.getDynamicObject(source.source);
        // The filtered entity's "number" is the key used to fetch its metadata.
        String number = quoteentity.getString("number");

        // 根据单据元数据构建可过滤字段树
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        // 获得限定模板，传到CR窗体
        String conditionJson = (String) this.getModel().getValue(source.valueField, row);
        // The bill tree of filterable fields is built from the entity metadata and serialized to
        // JSON for the dialog's "treenodes" parameter.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String flsNodes = SerializationUtils.toJsonString(treeNode);
        // Passing descField as the callback key lets closedCallBack know which description and
        // JSON pair to fill.
        this.showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, source.descField);
    }

    /**
     * 弹窗过滤条件，公共模块能力
     *
     * @param conditionJson 已编辑的值，格式json
     * @param entityNumber  当前表单的标识
     * @param fieldNodes    可过滤字段的树
     * @param sourceCtrlKey 界面触发控件的键：根据触发控件的键不同，过滤不同的过滤条件值
     * @return void
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        // The dialog receives the existing condition JSON as "formula", which is null for a row
        // that has no condition yet. It also gets the entity name and the field tree, and opens
        // modally with a close callback to this plugin.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTCONDITION);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获得条件过滤，回传给依赖于条件过滤的字段
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        // A blank return, such as a dialog closed without a result, changes nothing, so the
        // previous condition stays.
        if (StringUtils.isNotBlank(conditionJson)) {
            // The JSON is parsed as a CRCondition, and its getExprDesc text is written first as a
            // provisional description.
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc();
            // Values are written to the entry's current row at callback time.
            int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);

            this.getModel().setValue(conditionFldKey, conditionJson, row);                                                     // 条件json
            this.getModel().setValue(descFldKey, exprTran, row);                    //条件描述
            // 对"业务限制描述"值重新计算补充默认值
		    // 获取过滤实体对象
            DynamicObject sourcebill = null;
            DynamicObject scheme = (DynamicObject) this.getModel().getValue("pricecontrolscheme", row);
            if(scheme!=null){
            	// The description key decides the entity: "ctlsrcconditondesc" uses controlsource,
            	// and any other key uses controlentity.
            	if (OpenSource.SOURCE.descField.equals(descFldKey)) {
            		sourcebill = scheme.getDynamicObject("controlsource");
            	}else{
            		sourcebill = scheme.getDynamicObject("controlentity");
            	}
            }
            if(sourcebill!=null){
	            // The description is rebuilt from the entity's cached metadata and the condition's
	            // filter, replacing the getExprDesc text. If the scheme or entity is missing, the
	            // provisional description stays.
	            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType((String)sourcebill.getPkValue())
	            		 , condition.getFilterCondition());
			    fb.buildFilter();
			    this.getModel().setValue(descFldKey, fb.getFilterStringDesc(), row);
            }
        }
    }
}
