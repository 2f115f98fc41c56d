// Stand-in for the host platform (kd.bos): opens transaction scopes.
package kd.bos.db.tx;

public class TX {
    /**
     * Opens no transaction here; the platform's requiresNew starts an independent one.
     */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
