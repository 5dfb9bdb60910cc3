/*
 * Represents one blacklist source: its url, display name, severity, confidence, refresh period and
 * the set of listed addresses held as BigInteger values. The set is filled from license data when
 * the version given there differs from lastseen. For customer lists it is instead filled by
 * fetching the url as text once updatePeriod has passed. save writes the source's metadata to
 * blacklistsources, saveLocal writes a local list's entries under its id, and updateAll adds the
 * entries to a shared per-address count.
 */
package ros;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CBlacklistSubscription {
    ROS ros;
    public String url;
    /**
     * After updateFromLicense this holds a version or lastupdated value; after updateCustomerlist
     * it holds a millisecond timestamp.
     */
    public long lastseen=0;
    public String display;
    public long updatePeriod;
    /**
     * Replaced as a whole on each refresh rather than changed in place, so a caller holding the
     * old set keeps an unchanged view.
     */
    public HashSet<BigInteger> entries=new HashSet<>();
    private static final Logger log=Logger.getLogger("CBlacklistSubscription");
    public int confidence;
    public int severity;
    public long hits;
    public boolean customerprovided;
    public long getHits() {
        return hits;
    }

    public int getConfidence() {
        return confidence;
    }
    public int getSeverity() {
        return severity;
    }

    @Override
    public String toString(){
          return display+" "+url+" "+entries.size()+" "+lastseen;
    }
    public HashSet getEntries() {
        return entries;
    }

    public ROS getRos() {
        return ros;
    }

    public String getUrl() {
        return url;
    }
    public long getLastseen() {
        return lastseen;
    }

    public boolean getCustomerprovided(){
        return customerprovided;
    }

    public boolean isLocalList=false;

    /**
     * Stays -1 until it is set from outside; saveLocal keys its rows by it.
     */
    public int id=-1;
    public int getId() {
        return id;
    }
    // Sorted, comma-separated list of all entries as addresses
    public String getEntriesText(){
        // Sorting the BigInteger values orders entries by number rather than by text; for example,
        // 2 comes before 10. An empty set gives an empty string.
        List<BigInteger> sortedList=new ArrayList<>(entries);
        Collections.sort(sortedList);
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<sortedList.size() ;i++){
            sb.append(CROSUtils.inet_btoa(sortedList.get(i)  ));
            if(i<sortedList.size()-1)sb.append(",");
        }
        return sb.toString();
    }
    /**
     * Entries start empty and lastseen starts at 0.
     */
    public CBlacklistSubscription(String url,String display,long updatePeriod,boolean customerprovided,ROS ros,int severity,int confidnece,boolean isLocalList){
        this.isLocalList=isLocalList;
        this.severity=severity;
        this.confidence=confidnece;
        this.customerprovided=customerprovided;
        this.ros=ros;
        this.display=display;
        this.updatePeriod=updatePeriod;
        this.url=url;
    }

    public String getDisplay(){
        return display;
    }
    public long getUpdatePeriod(){
        return updatePeriod;
    }

    public boolean isCustomerprovided() {
        return customerprovided;
    }

    /**
     * Severity and confidence are overwritten only when present. The list is replaced only when
     * listdata is present and its version differs from lastseen.
     */
    void updateFromLicense(JSONObject jso) {
        if(jso.has("severity")){
            severity=jso.getInt("severity");
        }
        if(jso.has("confidence")){
            confidence=jso.getInt("confidence");
        }
        if(jso.has("listdata")){
                // version wins over lastupdated. With neither key the version is 0, so while
                // lastseen is still 0 the data is skipped.
                long lastVersion=0;
                if(jso.has("version")){
                    lastVersion=jso.getLong("version");
                }else if(jso.has("lastupdated")){
                    lastVersion=jso.getLong("lastupdated");
                }
            if(lastseen!=lastVersion){
                JSONArray listdata=jso.getJSONArray("listdata");
                log.debug("updateFromLicense"+this+" jso.getLong(\"version\"):"+lastVersion+" listdata.length:"+listdata.length());
                // Built apart from entries and assigned after the loop, so a bad element throws
                // before entries or lastseen change.
                HashSet<BigInteger> tempentries=new HashSet<>();
                for(int i=0;i<listdata.length();i++){
                    tempentries.add(listdata.getBigInteger(i));
                }
                this.entries=tempentries;
                this.lastseen=lastVersion;
                log.debug("updateFromLicense done from license"+this);
            }
        }
    }

    /**
     * Counts how many subscriptions list each address. Example: an address in this list that
     * earlier lists counted at 2 becomes 3, and an address not yet counted gets 1.
     */
    void updateAll(HashMap<BigInteger, Integer> allBlacklists) {
        Iterator<BigInteger>  it=entries.iterator();
        while(it.hasNext()){
            BigInteger t=it.next();
            if(allBlacklists.containsKey(t)){
                allBlacklists.put(t,(  allBlacklists.get(t)+1 ));
            }else{
                allBlacklists.put(t,(  1));
            }
        }
    }

    JSONObject toJSON() {
        JSONObject ret=new JSONObject();
        ret.put("name",display);
        ret.put("url",url);
        return ret;

    }

    /**
     * Runs only once more than updatePeriod milliseconds have passed since lastseen. With lastseen
     * at 0, the first call fetches.
     */
    void updateCustomerlist() {
        if((System.currentTimeMillis()-lastseen)>updatePeriod){
        // Stamped before the fetch, so even a failed fetch waits a full period before the next
        // try.
        lastseen=System.currentTimeMillis();
        HashSet<BigInteger> tempentries=new HashSet<>();
        String line = null;
        BufferedReader bufReader = new BufferedReader(new StringReader(CROSUtils.getHTTPFile(ros,url)));
        try {
            while ((line = bufReader.readLine()) != null) {
                line=line.trim();
                // Blank lines and lines starting with # or // are skipped, and lines that are not
                // an IP are dropped without notice.
                if(!line.isEmpty() && !line.startsWith("#")&& !line.startsWith("//")){
                    if(CROSUtils.isIP(line) ){
                        tempentries.add(CROSUtils.inet_atob(line));
                    }
                }
            }
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(CBlacklistSubscription.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Also reached after a read error, in which case the set becomes whatever lines were read.
        this.entries=tempentries;
        }
    }

    void save() {
        // Inserts when no row has this url and otherwise updates every other column, so url acts
        // as the key.
        if(ros.databaseManager.getLongFromDB("select count(*)::bigint from blacklistsources where url=?",new Object[]{url},0l)==0l){


                ros.databaseManager.executePrepared("insert into blacklistsources "+
              "(url,display,updateperiod,customerprovided,severity,confidence) values (?,?,?,?,?,?)",new Object[]{
                    url,display,updatePeriod,customerprovided,severity,confidence
                });
        }else{
             ros.databaseManager.executePrepared("update blacklistsources set "+
                         " display=?, customerprovided=? , severity=? , confidence=?, updateperiod=? where url=?"
                        ,new Object[]{
                    display,customerprovided,severity,confidence,updatePeriod,url
                });
        }
    }

    void saveLocal() {
         // Deletes every stored row for this list id, then inserts one row per entry as address
         // text, so the table mirrors the current set. An empty set leaves no rows.
         ros.databaseManager.executePrepared("delete from blacklistslocalentries where list=?",new Object[]{
                    id
                });
       for( BigInteger s:entries){
         ros.databaseManager.executePrepared("insert into blacklistslocalentries "+
              "(list,entry) values (?,?)",new Object[]{
                    id,CROSUtils.inet_btoa(s)
                });
       }
    }
}
