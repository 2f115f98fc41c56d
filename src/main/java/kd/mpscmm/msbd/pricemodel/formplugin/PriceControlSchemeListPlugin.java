/*
 * Blocks the opening of a list form when a license check says it must not open. preOpenForm reads
 * the service app id and the list's bill form id, then passes both to LicenseHelper.checkLicense.
 * If the result map's "isCancel" entry is TRUE, the open is cancelled with the returned
 * "cancelMessage". A modal notice form carrying that message is shown in place of the list.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.mpscmm.msbd.pricemodel.business.helper.LicenseHelper;

public class PriceControlSchemeListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        
        if (e.getFormShowParameter() != null) {
            String appId = e.getFormShowParameter().getServiceAppId();
            // The event source is cast to ListShowParameter, so a source of any other
            // show-parameter type throws ClassCastException here.
            String formId = ((ListShowParameter) e.getSource()).getBillFormId();
            Map<String, Object> result = LicenseHelper.checkLicense(appId, formId);
            // Boolean.TRUE.equals treats a missing, null or FALSE "isCancel" entry as permission
            // to open.
            if (Boolean.TRUE.equals(result.get("isCancel"))) {
                e.setCancelMessage((String) result.get("cancelMessage"));
                e.setCancel(true);
                e.setCancelFormShowParameter(buildCancelFormShowParameter((String) result.get("cancelMessage")));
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
        // The notice form gets an empty "messages" list and the cancel text. Its string form is
        // returned because setCancelFormShowParameter receives a string here.
        FormShowParameter licCheckLogShowParam = new FormShowParameter();
        licCheckLogShowParam.setFormId("lic_licchecknotice");
        licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
        List<String> messages = new ArrayList<>();
        licCheckLogShowParam.setCustomParam("messages", messages);
        licCheckLogShowParam.setCustomParam("cancelmessage", msg);
        return licCheckLogShowParam.toString();
    }

}
