/*
 * Decides whether opening a price-model form should be cancelled for licensing reasons and returns
 * a map with an "isCancel" flag and a "cancelMessage" text, which is null when nothing is
 * cancelled. checkLicense reads the product version, current user and mode type from the license
 * service. Listed forms get a per-form license check. Under mode type 3 with a version outside 1.0
 * to 4.0, it also checks group membership and the licensed module set. Each failing check returns
 * at once with its message, and falling through every check yields isCancel false.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class LicenseHelper {
    private static final Log log = LogFactory.getLog(LicenseHelper.class);

    /**
     * Form ids that need a per-form check through checkByAppAndBizObj; the static block fills this
     * shared set once and later code only reads it.
     */
    private static HashSet<String> entitys = new HashSet<>();

    static {
        entitys.add("pms_pricecontrolscheme");
        entitys.add("pms_pricecontrolstrategy");
        entitys.add("pmp_pricecontrolscheme");
        entitys.add("pmp_pricecontrolstrategy");
        entitys.add("plat_quotescheme");
        entitys.add("plat_quotestrategy");
    }

    /**
     * appId is an application number resolved through AppMetadataCache, and a null formId skips
     * the per-form checks; an empty appId returns a not-cancelled result before any license
     * service call.
     */
    public static Map<String, Object> checkLicense(String appId, String formId) {

        Map<String, Object> result = new HashMap<>(8);
        if(StringUtils.isEmpty(appId)){
            result.put("isCancel", false);
            result.put("cancelMessage", null);
            return result;
        }
        String version = LicenseServiceHelper.getProductVersion();
        Long userId = UserServiceHelper.getCurrentUserId();
        log.info("userId:"+userId);
        // getId is called directly on the lookup result, so a non-empty appId must name a known
        // app.
        String appInnerId = AppMetadataCache.getAppInfo(appId).getId();
        log.info("appInnerId1:"+appInnerId);
        log.info("version:"+version);
        log.info("formId:"+formId);
        int productType = LicenseServiceHelper.getModeType();
        log.info("productType:"+productType);
        // Under mode type 2, only listed forms at version "1.0" are checked; anything else falls
        // past the mode-type-3 block to the default not-cancelled result.
        if (productType == 2 && formId != null
                && entitys.contains(formId)
                && "1.0".equals(version)) {

            LicenseCheckResult checkResult  = LicenseServiceHelper.checkByAppAndBizObj(appInnerId, formId, userId);
            Boolean isUserInGroup = checkResult.getHasLicense();
            // On false, the license service's own message becomes the cancel message; the Boolean
            // is unboxed here.
            if (!isUserInGroup) {
                result.put("isCancel", true);
                result.put("cancelMessage", checkResult.getMsg());
                return result;
            }
        }
        if (productType == 3) {
            // Under mode type 3, listed forms at versions 2.0, 3.0 or 4.0 get the per-form check
            // first.
            if (formId != null
                    && entitys.contains(formId)
                    && ("2.0".equals(version) || "3.0".equals(version) || "4.0".equals(version))) {

                LicenseCheckResult checkResult = LicenseServiceHelper.checkByAppAndBizObj(appInnerId, formId, userId);
                Boolean isUserInGroup = checkResult.getHasLicense();
                if (!isUserInGroup) {
                    result.put("isCancel", true);
                    result.put("cancelMessage", checkResult.getMsg());
                    return result;
                }
            }
            // Versions 1.0 to 4.0 stop here as not cancelled, so the group and module checks below
            // run only for other versions; for example, version "5.0" with appId "pms" goes on to
            // them.
            if ("1.0".equals(version) || "2.0".equals(version) || "3.0".equals(version) || "4.0".equals(version)) {
                result.put("isCancel", false);
                result.put("cancelMessage", null);
                return result;
            }
            String AppName = "";

            // Maps "pms" and "sm" to "sm" and "pmp" and "pm" to "pm", each with a localized app
            // name for the message; any other appId becomes null and AppName stays empty, so the
            // module check later accepts either app.
            if("pms".equals(appId) || "sm".equals(appId)){
                appId = "sm";
                AppName = ResManager.loadKDString("销售管理","LicenseHelper_0",
                        "mpscmm-msbd-pricemodel",new Object[0]);
            }else if("pmp".equals(appId) || "pm".equals(appId)){
                appId = "pm";
                AppName = ResManager.loadKDString("采购管理","LicenseHelper_1",
                        "mpscmm-msbd-pricemodel",new Object[0]);
            }else{
                appId = null;
            }
            // Template with one %1$s slot that each failure path below fills with AppName through
            // String.format.
            String msg = ResManager.loadKDString("没有\"财务+供应链+制造分组\"中\"%1$s\"模块许可，请联系管理员。",
                    "LicenseHelper_3",
                    "mpscmm-msbd-pricemodel",new Object[0]);
            // Checks the user against license group 401L; a null result is reported as a license
            // retrieval error and cancels.
            LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(userId, 401L);
            if (checkResult == null) {
                result.put("isCancel", true);
                result.put("cancelMessage", ResManager.loadKDString("获取许可异常。", "LicenseHelper_2",
                                        "mpscmm-msbd-pricemodel",new Object[0]));
                return result;
            }
            StringBuilder logResult = new StringBuilder("checkResult:");
            logResult.append(checkResult.getHasLicense()).append("||");
            logResult.append(checkResult.getMsg()!=null ? checkResult.getMsg() : "");
            log.info(logResult.toString());
            if(!checkResult.getHasLicense()){
                result.put("isCancel", true);
                String totalMsg = String.format(msg,AppName);
                result.put("cancelMessage", totalMsg);
                return result;
            }
            // Internal ids of the licensed modules; a null set is reported as the same retrieval
            // error.
            Set<String> appInnerIdSet = LicenseServiceHelper.getLicenseModules();
            log.info("appInnerIdSet:"+appInnerIdSet);
            if(appInnerIdSet == null){
                result.put("isCancel", true);
                result.put("cancelMessage", ResManager.loadKDString("获取许可异常。","LicenseHelper_2",
                        "mpscmm-msbd-pricemodel",new Object[0]));
                return result;
            }
            // With no mapped app, passing needs the sm or pm module; otherwise the mapped app's
            // own id must be in the set, and a match falls through to the final not-cancelled
            // result.
            if(appId == null){
                String smId = AppMetadataCache.getAppInfo("sm").getId();
                String pmId = AppMetadataCache.getAppInfo("pm").getId();
                if(appInnerIdSet.contains(smId) || appInnerIdSet.contains(pmId)){
                }else{
                    result.put("isCancel", true);
                    String totalMsg = String.format(msg,AppName);
                    result.put("cancelMessage", totalMsg);
                    return result;
                }
            }else{
                // Replaces the earlier appInnerId with the mapped app's id, so appId "pms" is
                // checked as "sm".
                appInnerId = AppMetadataCache.getAppInfo(appId).getId();
                log.info("appInnerId2:"+appInnerId);
                if(appInnerIdSet.contains(appInnerId)){
                }else{
                    result.put("isCancel", true);
                    String totalMsg = String.format(msg,AppName);
                    result.put("cancelMessage", totalMsg);
                    return result;
                }
            }
        }
        // Reached when no check cancelled, including every mode type other than 2 and 3.
        result.put("isCancel", false);
        result.put("cancelMessage", null);
        return result;
    }
}
