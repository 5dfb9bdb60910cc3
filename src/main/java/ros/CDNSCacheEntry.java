/*
 * Holds one IP's cached hostname, last-use time and geolocation JSON, and resolves the hostname
 * with a PTR query and a fallback lookup. name starts as the IP itself, so an entry whose lookup
 * fails keeps the IP as its name.
 */
package ros;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class CDNSCacheEntry {

    public long lastUsed;
    public String ip;
    public String name;
    public boolean resolved = false;
    boolean isRunning = false;
    public JSONObject geoip;
    private static Logger log = Logger.getLogger("CDNSCacheEntry");

    public CDNSCacheEntry(String srcIp) {
        this.geoip = new JSONObject();
        lastUsed = System.currentTimeMillis();
        ip = srcIp;
        name = srcIp;
    }

    /**
     * Takes the first PTR answer unless it equals the IP, and otherwise asks InetAddress for the
     * canonical host name. An exception is logged at debug level and leaves name unchanged, and
     * resolved is set afterwards whether or not the lookup succeeded.
     */
    public String resolve() {

        try {

            // Reverse (PTR) lookup, falling back to the system resolver

            Resolver res = new ExtendedResolver();
            Name rname = ReverseMap.fromAddress(ip);
            Message response = res.send(Message.newQuery(Record.newRecord(rname, Type.PTR, DClass.IN)));
            Record[] answers = response.getSectionArray(Section.ANSWER);
            if (answers.length != 0 && !answers[0].rdataToString().equals(ip)) {
                name = answers[0].rdataToString();
            } else {
                InetSocketAddress isa = new InetSocketAddress(ip, 0);
                InetAddress ia = isa.getAddress();
                name = ia.getCanonicalHostName();
            }
        } catch (Exception e) {
            log.debug(e);
        }
        resolved = true;

        return name;
    }

    public String toJSON() {
        // Builds the JSON by concatenation: name and ip are inserted as they are, and geoip
        // through its toString.
        return "{\"hostname\":\"" + name + "\",\"ip\":\"" + ip + "\",\"geoip\":" + geoip + "}";
    }
}
