/*
 * Opens the price control scheme and strategy lists and the strategy form under service app ids,
 * and checks that the license check cancels the opening with a message naming the module. The
 * lists also carry a modal notice form holding the same message. An app id with no module mapping
 * yields an empty module name.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.mpscmm.msbd.pricemodel.business.helper.LicenseHelper;

class LicenseGateTest {

    /**
     * Opens the scheme list through its list plugin under the given app id and returns the open
     * arguments the plugin left.
     */
    private static PreOpenFormEventArgs openSchemeList(String appId) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("pms_pricecontrolscheme");
        list.setServiceAppId(appId);
        return FormView.open(list, new PriceControlSchemeListPlugin()).getOpenArgs();
    }

    @Test
    void strategyListIsRefusedWithTheNoticeForm() {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("pmp_pricecontrolstrategy");
        list.setServiceAppId("pmp");
        // The strategy list plugin refuses app pmp, and its notice parameter names the purchasing
        // module.
        PreOpenFormEventArgs refused = FormView.open(list, new PriceControlStrategyListPlugin()).getOpenArgs();
        assertTrue(refused.isCancel());
        assertTrue(refused.getCancelFormShowParameter().contains("采购管理"));
    }

    @Test
    void schemeListIsRefusedWithTheModuleNoticeAndOpensWithNoApp() {
        PreOpenFormEventArgs refused = openSchemeList("pms");
        String message = "没有\"财务+供应链+制造分组\"中\"销售管理\"模块许可，请联系管理员。";
        assertTrue(refused.isCancel());
        assertEquals(message, refused.getCancelMessage());
        // The cancel form parameter is JSON for the license notice form, shown modally, with the
        // message passed as a custom parameter.
        Map<?, ?> notice = SerializationUtils.fromJsonString(refused.getCancelFormShowParameter(), Map.class);
        assertEquals("lic_licchecknotice", notice.get("formId"));
        assertEquals("Modal", notice.get("showType"));
        assertEquals(message, ((Map<?, ?>) notice.get("customParams")).get("cancelmessage"));

        // Without a service app id, the list opens.
        assertFalse(openSchemeList(null).isCancel());
    }

    @Test
    void strategyFormIsRefusedWithoutNoticeForm() {
        BaseShowParameter form = new BaseShowParameter();
        form.setFormId("msbd_pricecontrolstrategy");
        form.setServiceAppId("pmp");
        FormView view = FormView.open(form, new PriceControlStrategyPlugin());
        assertTrue(view.getOpenArgs().isCancel());
        assertEquals("没有\"财务+供应链+制造分组\"中\"采购管理\"模块许可，请联系管理员。", view.getOpenArgs().getCancelMessage());
        // Unlike the lists, the form refusal carries no notice form and leaves the view without a
        // model.
        assertNull(view.getOpenArgs().getCancelFormShowParameter());
        assertNull(view.getModel());
    }

    @Test
    void unmappedAppIsRefusedWithAnEmptyModuleName() {
        // checkLicense gives its answer as a map holding isCancel and cancelMessage.
        Map<String, Object> result = LicenseHelper.checkLicense("other", "plat_quotescheme");
        assertEquals(true, result.get("isCancel"));
        assertEquals("没有\"财务+供应链+制造分组\"中\"\"模块许可，请联系管理员。", result.get("cancelMessage"));
    }
}
