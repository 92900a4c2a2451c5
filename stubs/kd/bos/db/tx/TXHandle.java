// Stand-in for the host platform's transaction handle: markRollback() undoes the writes made inside.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final TXHandle outer; // null for the outermost handle
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        }
        rollback = true;
    }

    @Override
    public void close() {
        if (outer == null) {
            TX.ended();
            Store.end(rollback);
        }
    }
}
