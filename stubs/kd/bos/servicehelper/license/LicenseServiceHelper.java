// Stand-in for the host platform's licence server. It always refuses: no check grants a licence, the
// module set is empty, the mode is 3 and the product version lies outside 1.0-4.0. Nothing changes that.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String REFUSED = "No licence server: the licence is refused.";

    public static String getProductVersion() {
        return "0.0";
    }

    public static int getModeType() {
        return 3;
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, Long userId) {
        return new LicenseCheckResult(false, REFUSED);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false, REFUSED);
    }

    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }
}
