/*
 * Caches reverse-DNS results by IP string in a concurrent map whose size and age limits come from
 * the running arguments. resolve handles a miss on the calling thread, doing the DNS lookup
 * through CDNSCacheEntry and adding geolocation JSON from ROS. resolveOld instead starts a
 * CDNSResolver thread and polls until it finishes, and add stores a name the caller supplies. Both
 * resolve paths refresh lastUsed on a hit and then call doClean, which evicts entries not used
 * within a shrinking age window while the map exceeds maxCacheSize.
 */
package ros;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class CDNSCache {

    private static final Logger log = Logger.getLogger("CDNSCache");
    ROS ros;

    ConcurrentHashMap<String, CDNSCacheEntry> cache;
    int maxCacheSize;
    long maxCacheAge;

    public ConcurrentHashMap<String, CDNSCacheEntry> getCache() {
        return cache;
    }

    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public long getMaxCacheAge() {
        return maxCacheAge;
    }

    public CDNSCacheEntry resolveOld(String srcIp) {
        CDNSCacheEntry entry;
        if (cache.containsKey(srcIp)) {
            entry = cache.get(srcIp);
            entry.lastUsed = System.currentTimeMillis();
        } else {
            entry = new CDNSCacheEntry(srcIp);
            CDNSResolver resolver = new CDNSResolver(entry);
            new Thread(resolver).start();
            // Polls every 5 ms until resolved is set, which CDNSResolver does even when its lookup
            // fails; an interrupt is logged and the wait goes on.
            while (!entry.resolved) {
                log.debug("Waiting on resolution " + entry);
                try {
                    Thread.sleep(5l);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CDNSCache.class.getName()).log(Level.SEVERE, null, ex);

                }
            }
            cache.put(srcIp, entry);
        }
        try {
            doClean();
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(CDNSCache.class.getName()).log(Level.SEVERE, null, ex);
        }
        return entry;
    }

    public CDNSCache(ROS r) {
        cache = new ConcurrentHashMap<String, CDNSCacheEntry>();
        ros = r;
        maxCacheSize = 500;
        maxCacheAge = 3600000; // default 1 Hour
        // These arguments replace the defaults above and must parse as numbers, since parseInt and
        // parseLong throw NumberFormatException otherwise.
        maxCacheSize = Integer.parseInt(r.runningargs.get("dnsmaxcachesize"));
        maxCacheAge = Long.parseLong(r.runningargs.get("dnsmaxcacheage"));

    }

    public String getExisting(String srcIp) {
        // An entry whose name still equals its IP never got a hostname, so it returns the empty
        // string, the same as a missing entry.
        if (cache.containsKey(srcIp) && !cache.get(srcIp).name.equals(srcIp)) {
            return cache.get(srcIp).name;
        } else {
            return "";
        }
    }

    public void add(String srcIp, String name) {
        CDNSCacheEntry entry = null;
        try {
            // For an existing entry only the name changes and lastUsed keeps its old value, so a
            // supplied name does not delay its eviction.
            if (cache.containsKey(srcIp)) {
                entry = cache.get(srcIp);
                entry.name = name;
            } else {
                entry = new CDNSCacheEntry(srcIp);
                entry.name = name;
                entry.resolved = true;
                cache.put(srcIp, entry);
            }
        } catch (Exception e) {
            log.warn(e + "\n" + srcIp, e.fillInStackTrace());
        }
    }

    public CDNSCacheEntry resolve(String srcIp) {
        CDNSCacheEntry entry = null;
        try {
            if (cache.containsKey(srcIp)) {
                entry = cache.get(srcIp);

                entry.lastUsed = System.currentTimeMillis();
            } else {
                // A miss is resolved synchronously; if the geolocation call throws, the warning is
                // logged and the entry is returned without being cached, so the next call resolves
                // it again.
                entry = new CDNSCacheEntry(srcIp);
                entry.resolve();
                entry.geoip = ros.getLocationJson(srcIp);
                cache.put(srcIp, entry);
            }
        } catch (Exception e) {
            log.warn(e + "\n" + srcIp, e.fillInStackTrace());
        }
        doClean();
        return entry;
    }

    /**
     * Evicts in passes while the map is larger than maxCacheSize, each pass removing entries last
     * used before now minus thisAge. A pass that removes fewer than a tenth of maxCacheSize (at
     * least 1) halves the age, for example 3600000, then 1800000, then 900000 ms. Once the age
     * would fall below 2 ms, cleaning stops even if the map is still too large.
     */
    private void doClean() {
        long oldest;
        int removed = 0;
        long time = System.currentTimeMillis();
        int iterations = 0;
        long thisAge = maxCacheAge;
        while (cache.size() > maxCacheSize) {
            oldest = System.currentTimeMillis() - thisAge;
            iterations++;
            int passStart = removed;
            Iterator<CDNSCacheEntry> it = cache.values().iterator();
            while (it.hasNext()) {
                CDNSCacheEntry entry = it.next();
                if (entry.lastUsed < oldest) {
                    it.remove();
                    removed++;
                }
            }
            // removed accumulates over all passes, but each pass is judged on its own removals.
            if (removed - passStart < Math.max(1, maxCacheSize / 10)) {
                thisAge = thisAge / 2;
                if (thisAge < 2) {
                    log.debug("doClean to soon removing:" + removed + " iterations:" + iterations + " took:" + (System.currentTimeMillis() - time) + " cache.size():" + cache.size() + " " + thisAge);
                    return;
                }
                log.debug("doClean removing:" + removed + " iterations:" + iterations + " took:" + (System.currentTimeMillis() - time) + " cache.size():" + cache.size() + " " + thisAge);
            }
        }
        if (removed > 10) {
            log.debug("doClean removed:" + removed + " iterations:" + iterations + " took:" + (System.currentTimeMillis() - time) + " cache.size():" + cache.size());
        }
    }
}
