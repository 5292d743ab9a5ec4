// Stand-in for the platform's distributed lock, held in this process: a key is held by one lock instance at a time.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final ConcurrentHashMap<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (HELD.putIfAbsent(key, this) != null && HELD.get(key) != this) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Frees the key only when this instance holds it. */
    public void unlock() {
        HELD.remove(key, this);
    }
}
