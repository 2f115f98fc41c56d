// Stand-in for the host platform (kd.bos): the user of the stand-in's one session.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    private static final long SESSION_USER_ID = 1L;

    public static long getCurrentUserId() {
        return SESSION_USER_ID;
    }
}
