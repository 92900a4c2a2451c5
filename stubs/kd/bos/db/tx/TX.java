// Stand-in for the host platform's transactions: required() joins the open one or starts one.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TX {
    private static final ThreadLocal<TXHandle> OUTER = new ThreadLocal<>();

    public static TXHandle required() {
        if (Store.begin()) {
            TXHandle h = new TXHandle(null);
            OUTER.set(h);
            return h;
        }
        return new TXHandle(OUTER.get());
    }

    static void ended() {
        OUTER.remove();
    }
}
