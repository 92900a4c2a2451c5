// Stand-in for the host platform's distributed lock (in-process; a key is held by one lock object at a time).
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new HashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return tryLock(0);
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (HELD.containsKey(key) && HELD.get(key) != this) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            HELD.put(key, this);
            return true;
        }
    }

    /** Releases the key if this lock holds it; harmless otherwise. */
    public void unlock() {
        synchronized (HELD) {
            if (HELD.remove(key, this)) {
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
