// Stand-in for the platform's local memory cache: entries expire after the timeout; the oldest go past the size.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final long timeoutMillis;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(int timeoutSeconds, int maxItemSize) {
        this.timeoutMillis = timeoutSeconds * 1000L;
        this.entries = new LinkedHashMap<String, Object[]>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return maxItemSize > 0 && size() > maxItemSize;
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && timeoutMillis > 0 && System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry == null ? null : entry[0];
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutMillis});
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }
}
