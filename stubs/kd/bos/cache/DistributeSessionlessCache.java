// Stand-in for the host platform's shared cache: entries with expiry, kept in the data file under "$cache" so they
// outlive one runner call as the shared cache outlives one request.
package kd.bos.cache;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class DistributeSessionlessCache {
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    private JSONObject entries() {
        JSONObject all = Store.state("cache");
        JSONObject r = all.getJSONObject(region);
        if (r == null) {
            r = new JSONObject(true);
            all.put(region, r);
        }
        return r;
    }

    public String get(String key) {
        synchronized (Store.class) {
            JSONObject e = entries().getJSONObject(key);
            if (e == null || (e.getLongValue("expires") > 0 && e.getLongValue("expires") < System.currentTimeMillis())) {
                entries().remove(key);
                return null;
            }
            return e.getString("value");
        }
    }

    public void put(String key, String value) {
        put(key, value, 0);
    }

    public void put(String key, String value, int ttlSeconds) {
        synchronized (Store.class) {
            JSONObject e = new JSONObject(true);
            e.put("value", value);
            e.put("expires", ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : 0L);
            entries().put(key, e);
        }
    }

    public void remove(String key) {
        synchronized (Store.class) {
            entries().remove(key);
        }
    }

    /** Atomic counter: one more than before, starting at 1. */
    public long inc(String key) {
        synchronized (Store.class) {
            String v = get(key);
            long n = (v == null ? 0L : Long.parseLong(v)) + 1;
            put(key, String.valueOf(n));
            return n;
        }
    }
}
