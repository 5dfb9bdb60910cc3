/*
 * Keeps per-key byte and packet totals for one interface over one-minute periods and bounds how
 * many keys it holds. update takes each flow record. When the record's minute moves past the
 * current period, cleanOut logs the held entries and empties the map: the first keeplen after
 * sorting, or all of them when keeplen is 0. Once the map is full, a new key only gets in by
 * evicting the smallest byte count through updateWithNewMin, which also refreshes the shared min
 * field.
 */
package ros;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

class SummaryBuilder {
    private static final Logger log = Logger.getLogger("SummaryBuilder");
    int keeplen;
    int maxlen;
    /**
     * Maps each key to its running totals: values[0] is bytes and values[1] is packets.
     */
    HashMap<CByteArrayWrapper,CListEntry> summaryBA;
    int removed=0;
    String name = "";
    CInterfaceSummary inif;
    int keytype;
    CListEntry tempCListEntry;
    long thisbytes;
    
    public SummaryBuilder(String name, int keeplen,CInterfaceSummary inif, int keytype){
        this.inif=inif;
        this.name=name;
        this.keeplen=keeplen;
        this.keytype=keytype;
        // This changes only the parameter, so maxlen becomes 400 when keeplen is 0, while the
        // field stays 0 and turns off the size limit in update.
        if (keeplen==0) keeplen=100;
        this.maxlen=4*keeplen;
        summaryBA = new HashMap(maxlen);
        // Field initializers run before the constructor body, so thisWindow is already 60000 here
        // even though it is declared below.
        thisPeriod=CROSUtils.getModTime(System.currentTimeMillis(),thisWindow);
    }
    
    /**
     * Smallest byte count seen when inserting a new key; cleanOut resets it to Long.MAX_VALUE.
     */
    long min=Long.MAX_VALUE;
    long thisPeriod;
    long thisWindow=1000*60;
    long thisMin;
    int bytes=0;
    int src=1;
    int dst=1;
    void update(CFlowRecord flowRecord, CByteArrayWrapper key){
        thisMin=CROSUtils.getModTime(flowRecord.now,thisWindow);
        // A record from an earlier minute is not rejected; it is simply added to the current
        // period.
        if (thisMin>thisPeriod){
            cleanOut(thisPeriod);
            thisPeriod=thisMin;
        }
        if (summaryBA.containsKey(key)){
            tempCListEntry=(CListEntry)summaryBA.get(key);
            tempCListEntry.values[0]+=flowRecord.bytes;
            tempCListEntry.values[1]+=flowRecord.packets;
        }else if (keeplen==0||summaryBA.size()<=maxlen){
            summaryBA.put(key,new CListEntry(key,new long[]{flowRecord.bytes,flowRecord.packets}));
            if (min>flowRecord.bytes) min=flowRecord.bytes;
        }else if (min<flowRecord.bytes)  
            updateWithNewMin(key, flowRecord);
    }

    // Replaces the entry with the smallest byte count by the new key
    private void updateWithNewMin(CByteArrayWrapper key, CFlowRecord flowRecord) {
        // Worked example: the new record has 50 bytes and the scan meets entries of 30 then 20;
        // newlow goes 50→30→20, lastlow ends at 30, the 20 entry is removed and min becomes 30.
        long newlow=flowRecord.bytes;
                long lastlow=newlow;
                removed++;
                CByteArrayWrapper toRemove=null;
                for (Map.Entry<CByteArrayWrapper,CListEntry> entry : summaryBA.entrySet()) {
                    if (entry.getValue().values[0]<newlow){
                        toRemove=entry.getValue().key;
                        lastlow=newlow;
                        newlow=entry.getValue().values[0];
                    }
                }
                // If no entry is below the new byte count, toRemove stays null, nothing is removed
                // and the map grows by one.
                summaryBA.remove(toRemove);
                summaryBA.put(key,new CListEntry(key,new long[]{flowRecord.bytes,flowRecord.packets}));
                min=lastlow;
    }
    
    /**
     * The parameter shadows the field and is not read.
     */
    private void cleanOut(long thisPeriod){
        int count=0;
        if (keeplen!=0) {
            List<Map.Entry<CByteArrayWrapper,CListEntry>> list = new LinkedList(summaryBA.entrySet());
            
            Collections.sort(list, new Comparator<Map.Entry<CByteArrayWrapper, CListEntry>>() {
                @Override
                public int compare(final Map.Entry<CByteArrayWrapper, CListEntry> e1,
                    final Map.Entry<CByteArrayWrapper, CListEntry> e2) {
                    return e1.getValue().compareTo(e2.getValue());
                    }
            });
        
            for (Map.Entry<CByteArrayWrapper,CListEntry> entry : list) {
                log.debug(CROSUtils.inet_btoa(inif.device.ip)+"/"+inif.ifindex+" "+count+" "+name+" summaryB key:"+getKeyString(entry.getKey().data)+" bytes:"+entry.getValue().values[0]+" packets:"+entry.getValue().values[1]+" removed:"+removed+" "+keytype);
                count++;
                // Stops after keeplen entries, so only the head of the sorted order is logged.
                if (count >= keeplen) break;
            }
        }else
            for (Map.Entry<CByteArrayWrapper,CListEntry> entry : summaryBA.entrySet()) {
                log.debug(CROSUtils.inet_btoa(inif.device.ip) + "/"+inif.ifindex+" "+count+" "+name+" summaryB key:"+ (new BigInteger(entry.getKey().data))+" value:"+entry.getValue().values[0]);
                count++;
        }
        // Clearing the map and resetting min makes the next period start empty.
        summaryBA.clear();
        min=Long.MAX_VALUE;
        
    }
    private String getKeyString(byte[] data) {
        if (keytype==56701)
            return CROSUtils.getProtocolPortString(ByteBuffer.wrap(data).getInt());
        return CROSUtils.inet_btoa((new BigInteger(data)));
        
    }
        
}
