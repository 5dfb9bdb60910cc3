/*
 * Keeps a fixed-size ring of recent flow keys for one device. put reports whether a flow is new.
 * It scans every slot for the same rounded start time, ports, protocol and addresses, returning
 * false on a match. Otherwise it overwrites the slot at position and advances it, so once the ring
 * is full the oldest key is replaced.
 */
package ros;

import ros.servers.CFlowRecord;

public class CKCircularArraylistDeduper {
    public CFlowMatcher[] entries=null;
    CDevice d;
    CKCircularArraylistDeduper(CDevice d,int capacity){
        this.d=d;
        entries=new CFlowMatcher[capacity];
        for(int i=0;i<capacity;i++){
            entries[i]=new CFlowMatcher();
        }

    }
    public int position=0;
    long maxdiff;
    long mindiff=0;
    long sdiff;
    long ediff;
    long flowStartFuzzy;
    /**
     * Example: a start time of 1000 rounds to 896, so any start from 896 to 1023 counts as the
     * same time.
     */
    public boolean put(CFlowRecord flowRecord){
        // start time with the low 7 bits cleared, so nearby starts match
        flowStartFuzzy =flowRecord.starttime & ~0x7f;

        for(CFlowMatcher entrie:entries){
            if (entrie.starttime==flowStartFuzzy){
                if(entrie.srcport==flowRecord.srcport)
                    if(entrie.dstport ==flowRecord.dstport)
                        if(entrie.proto ==flowRecord.proto)
                            if(entrie.srcadd.equals(flowRecord.srcadd))
                                if(entrie.dstadd.equals(flowRecord.dstadd))
                                    return false;
            }
        }
        // The wrap is checked before writing, so position can equal entries.length between calls.
        // With capacity 0 this index still fails.
        if(position>=entries.length) position=0;
        entries[position].starttime =flowRecord.starttime & ~0x7f;
        entries[position].srcport=flowRecord.srcport;
        entries[position].dstport=flowRecord.dstport;
        entries[position].proto=flowRecord.proto;
        entries[position].srcadd=flowRecord.srcadd;
        entries[position].dstadd=flowRecord.dstadd;
        position++;
        return true;
    }
}
