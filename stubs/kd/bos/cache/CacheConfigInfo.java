// Stand-in for the platform's cache settings.
package kd.bos.cache;

public class CacheConfigInfo {
    int timeout;
    int maxItemSize;

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
    }

    public void setTimeToLive(boolean timeToLive) {
    }
}
