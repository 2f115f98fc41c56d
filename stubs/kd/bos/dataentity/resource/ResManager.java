// Stand-in for the host platform (kd.bos): localized texts; the stand-in gives the default text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String defaultText, String resourceId, String project, Object... params) {
        return defaultText;
    }
}
