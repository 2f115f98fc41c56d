// Stand-in for the host platform (kd.bos): an open form or list, and the host's entry points that open
// one with its plug-ins and act on it as its user does (user acts on controls: Control.click and
// BasedataEdit.openPicker; on values: the model's setValue and setEntryCurrentRowIndex).
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView {
    private final List<AbstractFormPlugin> plugins;
    private final PreOpenFormEventArgs openArgs;
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> disabled = new HashSet<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private IDataModel model;

    private FormView(FormShowParameter parameter, AbstractFormPlugin[] plugins) {
        this.plugins = Arrays.asList(plugins);
        this.openArgs = new PreOpenFormEventArgs(parameter);
    }

    /**
     * Opens a form with its plug-ins: preOpenForm; unless cancelled and unless it is a list, the record
     * (a BaseShowParameter's pkId, else a new one) is bound, then registerListener and afterBindData.
     */
    public static FormView open(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        // Only preOpenForm, registerListener and afterBindData are raised here; the platform also
        // raises afterCreateNewData and beforeBindData.
        FormView view = new FormView(parameter, plugins);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(view);
            plugin.preOpenForm(view.openArgs);
        }
        if (view.openArgs.isCancel() || parameter instanceof ListShowParameter) {
            return view;
        }
        Object pkId = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject data = pkId == null ? BusinessDataServiceHelper.newDynamicObject(parameter.getFormId())
                : BusinessDataServiceHelper.loadSingle(pkId, parameter.getFormId());
        view.model = new DataModel(data, args -> view.plugins.forEach(plugin -> plugin.propertyChanged(args)));
        for (IDataEntityProperty prop : data.getDataEntityType().getAllFields().values()) {
            view.controls.put(prop.getName(), prop instanceof BasedataProp ? new BasedataEdit((BasedataProp) prop)
                    : new Control(prop.getName()));
        }
        EventObject event = new EventObject(view);
        view.plugins.forEach(plugin -> plugin.registerListener(event));
        view.plugins.forEach(plugin -> plugin.afterBindData(event));
        return view;
    }

    public PreOpenFormEventArgs getOpenArgs() {
        return openArgs;
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void showTipNotification(String message) {
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (enable) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    public boolean isEnable(String key) {
        return !disabled.contains(key);
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The stand-in draws nothing, so there is nothing to redraw. */
    public void updateView(String key) {
    }

    /** The user closes the form shown last, handing back the data. */
    public void closeShownForm(Object returnData) {
        CloseCallBack callBack = shownForms.get(shownForms.size() - 1).getCloseCallBack();
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
    }

    /** The user deletes entry rows; false when a plug-in refused. */
    public boolean deleteEntryRows(String entryKey, int... rows) {
        EntryProp entry = (EntryProp) model.getDataEntityType().findProperty(entryKey);
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(entry, rows);
        plugins.forEach(plugin -> plugin.beforeDeleteRow(args));
        // No afterDeleteRow is raised here, unlike the platform.
        if (!args.isCancel()) {
            Arrays.stream(rows).boxed().sorted((a, b) -> b - a).forEach(row -> model.getEntryEntity(entryKey).remove((int) row));
        }
        return !args.isCancel();
    }

    /** The user runs an operation; save and submit store the record. False when a plug-in refused. */
    public boolean invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugins.forEach(plugin -> plugin.beforeDoOperation(args));
        // No afterDoOperation is raised here, unlike the platform.
        if (!args.isCancel() && ("save".equals(operateKey) || "submit".equals(operateKey))) {
            SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity(true)});
        }
        return !args.isCancel();
    }
}
