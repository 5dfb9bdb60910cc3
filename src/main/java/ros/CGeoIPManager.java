/*
 * Answers location lookups for IP addresses from two sources: manual override ranges held in an
 * in-memory CIPRanges and persisted in the geoips table, and a GeoLite2 City database read through
 * the MaxMind reader. The constructor opens the database, then replays stored overrides into
 * memory. updateGeoIP and removeGeoIP edit overrides from request parameters, changing both memory
 * and table. getLocationString prefers an override and falls back to the database, while
 * getLocationJSON fills override values first and lets a successful database lookup overwrite
 * them.
 */
package ros;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.Location;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CGeoIPManager {
    private static final Logger log = Logger.getLogger("CGeoIPManager");
    ROS ros;

    public void updateGeoIP(PrintWriter p, Hashtable params, CUser thisUser) {
        log.debug(CROSUtils.getParamValue(params,"geoipoverride",""));
		Scanner scanner = new Scanner(CROSUtils.getParamValue(params,"geoipoverride",""));
        BigInteger ips[]=new BigInteger[2];
		while(scanner.hasNextLine()) {
			String line = scanner.nextLine();
            line=line.replaceAll("\t", ",");
            log.debug(line);
            if (line.startsWith("#")) {continue;}
            try {
                String[] d=line.split(",");
                log.debug(d.length);
                int pos=0;
                if (d.length==5||d.length==6) {
                    if (d.length==5) {
                        ips=CROSUtils.getIPRange(d[0].split("/"));
                    } else if (d.length==6) {
                        // pos shifts the later field indexes by one because the range takes two
                        // fields.
                        pos=1;
                        ips[0]=CROSUtils.inet_atob(d[0]);
                        ips[1]=CROSUtils.inet_atob(d[1]);
                    } 
                    addRange(ips[0],ips[1],d[pos+1].toUpperCase(),d[pos+2],limitPrecision(Double.valueOf(d[pos+3])),limitPrecision(Double.valueOf(d[pos+4])),false);
                } else {
                    log.warn("Unknown field length for \""+line+"\" "+d.length);
                }
            } catch (Exception e) {
                // A bad address or number on one line is logged and that line skipped; later lines
                // are still processed.
                log.warn(e,e.fillInStackTrace());
            }
		}
		scanner.close();
                
    }
    public CIPRanges ranges=new CIPRanges("geoip");

    /**
     * loading is true only when replaying rows read from geoips, so they are not written back.
     * Otherwise the row is upserted by its start and end address text: inserted when no row
     * matches, else updated.
     */
    public void addRange(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd,boolean loading) {
        ranges.add(start, end, countryiso, region,limitPrecision(lat),limitPrecision(longd));
        if (!loading) {
            if (ros.databaseManager.getLongFromDB("select count(*)::bigint from geoips where startip=? and endip=?", new Object[] {CROSUtils.inet_btoa(start),CROSUtils.inet_btoa(end)},0L)==0)
                ros.databaseManager.executePrepared("insert into geoips (startip,endip,iso,region,lat,longd) values (?,?,?,?,?,?)",
                    new Object[] {CROSUtils.inet_btoa(start),CROSUtils.inet_btoa(end),countryiso,region,limitPrecision(lat),limitPrecision(longd)});
            else ros.databaseManager.executePrepared("UPDATE geoips SET iso=?,region=?,lat=?,longd=? where startip=? and endip=?",
                    new Object[] {countryiso,region,limitPrecision(lat),limitPrecision(longd),CROSUtils.inet_btoa(start),CROSUtils.inet_btoa(end)});
        }
    }
    public DatabaseReader geoipdb;
    
    public CGeoIPManager(ROS r) {
        ros=r;
        try {
            // If the database file cannot be opened, geoipdb stays null and lookups use overrides
            // only.
            geoipdb = new DatabaseReader.Builder(new File(ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+"GeoLite2-City.mmdb")).withCache(new CHMCache()).build();
        } catch (IOException ex) {
            log.warn(ex,ex.fillInStackTrace());
        }
        // Runs after ros is set and after the ranges field initializer, both of which
        // loadGeoIPOverrides needs.
        loadGeoIPOverrides();
    }

    public CIPRanges getRanges() {return ranges;}

    public JSONObject getLocationJSON(String address) {
        JSONObject ret=new JSONObject();
        // Override values go in first; a successful database lookup below overwrites them, and a
        // failed one leaves them.
        CIPRange range=ranges.inRange(CROSUtils.inet_atob(address));
        if (range!=null) {
            ret.put("country", range.countryiso);
            ret.put("division", range.region);
            ret.put("lat", limitPrecision(range.lat));
            ret.put("lon", limitPrecision(range.longd));
        }
        // without a GeoIP database only the overrides answer
        if (geoipdb == null) {
            return ret;
        }
        try {

            CityResponse response=geoipdb.city(InetAddress.getByName(address));
            Location location = response.getLocation();
            ret.put("country",response.getCountry().getIsoCode());
            ret.put("division", response.getMostSpecificSubdivision().getName());
            // Coordinates are set only when the database has them, so missing ones keep any
            // override value.
            if (location.getLatitude()!=null) ret.put("lat", limitPrecision(location.getLatitude()));
            if (location.getLongitude()!=null) ret.put("lon", limitPrecision(location.getLongitude()));
        } catch (IOException ex) {
            log.debug(ex);
        } catch (GeoIp2Exception ex) {
            log.debug(ex);
        }

        return ret;
    }
    public DatabaseReader getGeoipdb() {
        return geoipdb;
    }
    
    /**
     * Rounds half up to 11 decimal places, e.g. 12.3456789012345 gives 12.34567890123; a null
     * argument throws when unboxed.
     */
    public static Double limitPrecision(Double ll) {
        return BigDecimal.valueOf(ll).setScale(11, RoundingMode.HALF_UP).doubleValue();
    }

    public String getLocationString(BigInteger address) {
        CIPRange range=ranges.inRange(address);
        if (range!=null) {
            // Each field is preceded by a tab: country, region, lat and lon.
            return "\t"+range.countryiso+"\t"+range.region+"\t"+limitPrecision(range.lat)+"\t"+limitPrecision(range.longd);
        }
        if (geoipdb == null) {
            // The fallback has an empty country and region and zero coordinates, keeping the same
            // field count.
            return "\t\t\t0\t0";
        }
        try {

            CityResponse response=geoipdb.city(InetAddress.getByName(CROSUtils.inet_btoa(address)));
            Location location = response.getLocation();
            Double lat=location.getLatitude();
            // Missing coordinates become 0 instead of null.
            if (lat==null) lat=new Double(0);
            Double longd=location.getLongitude();
            if (longd==null) longd=new Double(0);
            return "\t"+response.getCountry().getIsoCode()+"\t"+response.getMostSpecificSubdivision().getName()+"\t"+limitPrecision(lat)+"\t"+limitPrecision(longd);
        } catch (IOException ex) {
            log.debug(ex,ex.fillInStackTrace());
        } catch (GeoIp2Exception e) {} 

        return "\t\t\t0\t0";
    }

    private void loadGeoIPOverrides() {
        // Each row comes back as an Object[] in select order; lat and longd are read as
        // BigDecimal.
        Vector v=ros.databaseManager.getVectorFromDBprepared("select startip,endip,iso,region,lat,longd from geoips", null);
        for (int i=0;i<v.size();i++) {
            Object[] o=(Object[])(Object[])v.elementAt(i);
            addRange(CROSUtils.inet_atob((String)o[0]),CROSUtils.inet_atob((String)o[1]),(String)o[2],(String)o[3],((BigDecimal)o[4]).doubleValue(),((BigDecimal)o[5]).doubleValue(),true);
        }
    }

    public void removeGeoIP(PrintWriter p, Hashtable params, CUser thisUser) {
        String start=CROSUtils.getParamValue(params,"start","");
        String end=CROSUtils.getParamValue(params,"end","");
        // Memory removal uses the parsed addresses, while the delete matches the raw parameter
        // strings against the stored text.
        ranges.removeRange(CROSUtils.inet_atob(start), CROSUtils.inet_atob(end));
        ros.databaseManager.executePrepared("delete from geoips where startip=? and endip=?", new Object[] {start,end});
    }
}
