// Stand-in for the host platform (kd.bos): a transaction scope; the stand-in's stores keep no transactions.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    /**
     * Commit and close do nothing here, unlike the platform's handle, which ends the transaction.
     */
    public void commit() {
    }

    @Override
    public void close() {
    }
}
