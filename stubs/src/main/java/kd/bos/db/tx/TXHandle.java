// Stand-in for the host platform's TXHandle: an open transaction; the outermost one that is marked for rollback puts the store back as it was when it began.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private static boolean rollback;
    private static Object snapshot;

    TXHandle() {
        if (depth++ == 0) {
            rollback = false;
            snapshot = Store.snapshot();
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth == 0 && rollback) {
            Store.restore(snapshot);
        }
    }
}
