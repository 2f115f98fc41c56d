/*
 * Drives an entry grid of calculation-strategy rows, where each row picks a strategy and edits two
 * more values through modal dialogs: a precondition filter and a quote term sign. A click on
 * either description field reads the current row, builds the dialog parameters and opens the
 * dialog; closedCallBack tells the results apart by the two action-id constants and writes them
 * back into the row. Changing a row's strategy clears the dependent fields and suggests a sign
 * from the strategy's formulas. After binding, the descriptions are rebuilt from the stored sign
 * and tag, and before save or submit, rows without a strategy are removed.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;

/**
 * Implements the F7 listener interface so registerListener can attach this instance to the
 * calstrategy field.
 */
public class QuoteStrategyCalEntryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String NUMBER = "number";
    // 报价计算前提
    private static final String CALSTRATEGYCON = "_cal_strategy_con_";
    // 报价条件
    private static final String MULPRICETERM = "_mul_price_term_";

    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up first, so listeners are attached only to controls present in
        // this view.
        if (this.getView().getControl("calpreconditiondesc") != null) {
            this.addClickListeners("calpreconditiondesc");
        }
        if (this.getView().getControl("quotetermsigndesc") != null) {
            this.addClickListeners("quotetermsigndesc");
        }

        BasedataEdit calStrategy = this.getView().getControl("calstrategy");
        if (calStrategy != null) {
            calStrategy.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Passed by reference into loadCalEntryCaption, which sets it whenever it writes a
        // description, so the caller can tell whether any row was touched.
        AtomicBoolean change = new AtomicBoolean(false);
        // 刷新分录中报价条件及计算前提的描述
        this.loadCalEntryCaption(change);
        if (change.get()) {
            // 强制重置为未修改，避免提示“数据已变更”
            this.getModel().setDataChanged(false);
        }
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String clickKey = control.getKey();
        // With no current row the index is negative and the click is ignored.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("calentry");
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection calEntryList = this.getModel().getEntryEntity("calentry");
        DynamicObject calEntry = calEntryList.get(rowIndex);
        DynamicObject calStrategy = calEntry.getDynamicObject("calstrategy");

        // Both dialogs depend on the row's strategy, so neither opens until one is chosen.
        if ("calpreconditiondesc".equals(clickKey) || "quotetermsigndesc".equals(clickKey)) {
            if (calStrategy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“计算策略”。", "QuoteStrategyCalEntryPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
                return;
            }
            if ("calpreconditiondesc".equals(clickKey)) {
                DynamicObject quoteEntity = calStrategy.getDynamicObject("quoteentity");
                if (quoteEntity == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先为计算策略设置“取价实体”。", "QuoteStrategyCalEntryPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));
                    return;
                }
                // The quote entity's number is used both to build the field tree and, as a custom
                // parameter, by the condition dialog.
                String entityNumber = quoteEntity.getString("number");
                String calPreCondition = calEntry.getString("calprecondition_tag");
                // 构建前提描述表达式设置窗口参数，并打开
                BillTreeBuildParameter parameter = new BillTreeBuildParameter(MetadataServiceHelper.getDataEntityType(entityNumber));
                // Builds the field tree of the quote entity and serializes it to JSON, so the
                // dialog can offer that entity's fields for the condition.
                TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
                String treeNodeStr = SerializationUtils.toJsonString(treeNode);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("msbd_pricecondition");
                // The stored condition JSON goes in as the starting formula; for a new row it is
                // empty or null.
                showParameter.getCustomParams().put("formula", calPreCondition);
                showParameter.getCustomParams().put("entitynumber", entityNumber);
                showParameter.getCustomParams().put("treenodes", treeNodeStr);
                // This action id routes the dialog's result to the precondition branch of
                // closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, CALSTRATEGYCON));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
            if ("quotetermsigndesc".equals(clickKey)) {
                String quoteTermSign = calEntry.getString("quotetermsign");
                // The cast requires the strategy's primary key to be a Long.
                Long calStrategyId = (Long)calStrategy.getPkValue();
                // 找出计算策略配置的所有报价字段 字段描述+字段
                List<String[]> parameterList = queryPriceTermField(calStrategyId);
                // 打开报价条件设置窗口
                selectQuoteTermSign(parameterList , quoteTermSign);
            }
        }
    }

    /**
     * @Description 找出计算策略配置的所有报价字段 字段描述+字段
     */
    private List<String[]> queryPriceTermField(Long calStrategyId){
        // Reloads the full strategy by id rather than using the row's reference, then turns each
        // formula row into a [name, sign] pair in row order; a strategy with no formula rows
        // yields an empty list.
        DynamicObject calStrategy = BusinessDataServiceHelper.loadSingle(calStrategyId, "msbd_calculationstrategy");
        List<String[]> parameterList = new ArrayList<String[]>(16);
        DynamicObjectCollection calFormulaList = calStrategy.getDynamicObjectCollection("calformula");
        for (DynamicObject calFormula : calFormulaList) {
            String quoteSignName = calFormula.getString("quotesignname");
            String quoteSign = calFormula.getString("quotesign");
            String[] parameter = {quoteSignName , quoteSign};
            parameterList.add(parameter);
        }
        return parameterList;
    }

    /**
     * @Description 选择报价条件的字段
     */
    private void selectQuoteTermSign(List<String[]> list , String sign) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("plat_quotesignsetting");
        // The pairs are sent as a JSON array of two-element arrays, for example [["Unit
        // price","price"]].
        parameter.setCustomParam("priceresultfieldlist", SerializationUtils.toJsonString(list));
        // An empty sign is not sent at all, so the dialog opens with no preselection.
        if (StringUtils.isNotEmpty(sign)) {
           parameter.setCustomParam("sign", sign); 
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id routes the result to the quote-term branch of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, MULPRICETERM));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();// 弹窗标识
        Object returnData = e.getReturnData();// 返回值
        IDataModel model = this.getModel();
        // 选择报价条件
        if (StringUtils.equals(MULPRICETERM, actionId)) {
            // A null result means the dialog closed without a choice, and the row is left as it
            // was.
            if (returnData == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)returnData;
            // The dialog's terminationsigndesc and terminationsign keys map onto the row's
            // description and sign fields.
            model.setValue("quotetermsigndesc", map.get("terminationsigndesc"));
            model.setValue("quotetermsign", map.get("terminationsign"));
        }
        // 设置计算前提
        if (StringUtils.equals(CALSTRATEGYCON, actionId)) {
            if (returnData == null) {
                return;
            }
            // The condition dialog returns its result as a JSON string; a blank string is ignored
            // by the check below.
            String conditionJson = (String)returnData;
            if (StringUtils.isNotBlank(returnData)) {
                // Results are written to the current row of the entry.
                int row = getModel().getEntryCurrentRowIndex("calentry");
                CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                // 存储表达式描述及表达式tag
                String exprTran = condition.getExprDesc();
                // The expression description written here is a fallback; when the strategy has a
                // quote entity, it is replaced below by the filter's readable description.
                model.setValue("calpreconditiondesc", exprTran, row);
                model.setValue("calprecondition_tag", conditionJson, row);
                // 转换为可读的字段描述显示
                DynamicObject calcStrategy = (DynamicObject)getModel().getValue("calstrategy", row);
                if (calcStrategy != null) {
                    DynamicObject qutebill = calcStrategy.getDynamicObject("quoteentity");
                    if (qutebill != null) {
                        FilterBuilder fb =
                            new FilterBuilder(EntityMetadataCache.getDataEntityType((String)qutebill.getPkValue()), condition.getFilterCondition());
                        fb.buildFilter();
                        getModel().setValue("calpreconditiondesc", fb.getFilterStringDesc(), row);
                    }
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String itemKey = source.getOperateKey();
        // Only save and submit prune the entry; other operations leave empty rows in place.
        if ("save".equals(itemKey) || "submit".equals(itemKey)) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection calStrategyList = bill.getDynamicObjectCollection("calentry");
            int entrySize = calStrategyList.size();
            // Walks backward so that removing row i does not shift rows still to be visited. For
            // example, with rows 0 to 3 where rows 1 and 3 lack a strategy, row 3 and then row 1
            // are removed, leaving the old rows 0 and 2. A forward walk would skip the row after
            // each removal.
            for (int i = entrySize - 1; i >= 0; i--) {
                DynamicObject row = calStrategyList.get(i);
                DynamicObject calStrategy = row.getDynamicObject("calstrategy");
                if (calStrategy == null) {
                    calStrategyList.remove(i);
                }
            }
            // Rows were removed directly on the data entity, so the grid is refreshed to show the
            // change.
            getView().updateView("calentry");
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        // Only the first change-set entry is tested for a real change, and newValue is taken from
        // it.
        if (CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            switch (fieldName) {
                case "calstrategy":// 清空
                    IDataModel model = getModel();
                    ChangeData[] changeSet = e.getChangeSet();
                    // Every entry in the change set is handled, each with its own row index.
                    for (int i = 0; i < changeSet.length; i++) {
                        Object newCalStrategy = changeSet[i].getNewValue();
                        int rowIndex = changeSet[i].getRowIndex();
                        // 清空重置后续字段值
                        model.setValue("calpreconditiondesc", null, rowIndex);
                        model.setValue("calprecondition", null, rowIndex);
                        model.setValue("calprecondition_tag", null, rowIndex);
                        model.setValue("quotetermsigndesc", null, rowIndex);
                        model.setValue("quotetermsign", null, rowIndex);
                        DynamicObject calStrategy = (DynamicObject)newCalStrategy;
                        if (calStrategy != null && !calStrategy.getDynamicObjectCollection("calformula").isEmpty()) {
                            // 带出建议设置的报价条件標識
                            DynamicObjectCollection calFormulaList = calStrategy.getDynamicObjectCollection("calformula");
                            // The suggested quote term comes from the last formula row of the
                            // strategy; a strategy with no formulas suggests none.
                            DynamicObject calFormula = calFormulaList.get(calFormulaList.size() - 1);
                            String quoteSignName = calFormula.getString("quotesignname");
                            String quoteSign = calFormula.getString("quotesign");
                            // Suggests a sign, for example a last formula row with name "Unit
                            // price" and sign "price" sets those two values on the row.
                            model.setValue("quotetermsign", quoteSign, rowIndex);
                            model.setValue("quotetermsigndesc", quoteSignName, rowIndex);
                        }
                    }
                    break;
                case "calpreconditiondesc":// 清空
                    // When the description is emptied, the hidden condition and its JSON tag are
                    // cleared too, so no stored condition outlives its visible text.
                    if (newValue == null || "".equals(newValue)) {
                        int rowIndex = e.getChangeSet()[0].getRowIndex();
                        this.getModel().setValue("calprecondition", null, rowIndex);
                        this.getModel().setValue("calprecondition_tag", null, rowIndex);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @Description 刷新分录中报价条件及计算前提的描述
     */
    private void loadCalEntryCaption(final AtomicBoolean change) {
        // Visits every row; rows without a strategy, or whose strategy has no quote entity, are
        // skipped unchanged.
        for (int row = 0; row < this.getModel().getEntryRowCount("calentry"); row++) {
            DynamicObject calStrategy = (DynamicObject)getModel().getValue("calstrategy", row);
            if (calStrategy != null) {
                DynamicObject quotebill = calStrategy.getDynamicObject("quoteentity");
                if (quotebill != null) {
                    String terminateSign = (String)getModel().getValue("quotetermsign", row);
                    // The quote entity's key serves as the entity number for loading its metadata,
                    // which getCaption needs to resolve the sign's field path.
                    MainEntityType mainType = MetadataServiceHelper.getDataEntityType((String)quotebill.getPkValue());
                    // The flag is set whenever a description is written, even if the new text
                    // equals the old one.
                    if (StringUtils.isNotEmpty(terminateSign)) {
                        String quoteSignName = this.getCaption(terminateSign, mainType);
                        getModel().setValue("quotetermsigndesc", quoteSignName, row);
                        change.set(true);
                    }

                    String conditonJson = (String)getModel().getValue("calprecondition_tag", row);
                    if (StringUtils.isNotEmpty(conditonJson)) {
                        // PriceHelper turns the stored JSON tag into a filter builder for the
                        // quote entity, whose readable description replaces the stored text.
                        FilterBuilder filterBuilder = PriceHelper.convertFullStringToQFilter(conditonJson, (String)quotebill.getPkValue());
                        filterBuilder.buildFilter();
                        getModel().setValue("calpreconditiondesc", filterBuilder.getFilterStringDesc(), row);
                        change.set(true);
                    }
                }
            }
        }
    }

    private String getCaption(String terminateSign, MainEntityType entityType) {
        // Splits on a literal dot; the regex escape is needed because a bare dot would match any
        // character.
        String[] terminateSign_sub = terminateSign.split("\\.");
        // A sign with no dot is passed to the caption builder unchanged.
        if (terminateSign_sub.length > 1) {
            String tempFieldId = terminateSign_sub[0];
            IDataEntityProperty findProperty = entityType.findProperty(tempFieldId);
            // The prefix is dropped only when the first segment names an entry property.
            // "entryx.price" becomes "price" if entryx is an entry, while "material.name" stays
            // whole if material is not one.
            if (findProperty instanceof EntryProp) {
                // Only the first segment is stripped; "entry.field.sub" becomes "field.sub", and
                // later dots stay in place.
                int index = terminateSign.indexOf('.', 0);
                terminateSign = terminateSign.substring(index + 1);
            }
        }
        // Builds the caption for the remaining property path within the entity type.
        String quoteSignName = EntityParseHelper.buildPropFullCaption(entityType, terminateSign);
        return quoteSignName;
    }
}
