/*
 * Aggregates flow records that share one key into a single cache entry. The constructor copies the
 * key fields and descriptive labels from a CFlowRecord, resolves traffic-group names and firewall
 * code texts, and sets an expiry time; update then adds each matching record's counters. The key
 * is ten fields: both addresses, both MAC values, protocol, the chosen port, type of service,
 * flags, and the input and output interfaces. hashCode and equals use exactly these ten, so a
 * hash-based collection merges records with equal keys whatever their counters or labels.
 */
package ros;

import java.math.BigInteger;

import ros.servers.CFlowRecord;

public class CFLowCacheSplunk {
    
    
    /**
     * Counters grow only through update, and flows counts update calls.
     */
    public long flows;
    public long bytes;
    public long packets;
    public long duration;
    /**
     * response sums the positive response values passed to update and responseCount counts them,
     * so response/responseCount is their mean; zero or negative values change neither.
     */
    public long response;
    public long responseCount;
    
    /*
    flow related information for the cache key
    */
    public int getHash() {
        return hash;
    }

    public BigInteger getSrcadd() {
        return srcadd;
    }

    public BigInteger getDstadd() {
        return dstadd;
    }

    public int getPort() {
        return port;
    }

    public int getTos() {
        return tos;
    }

    public int getFlags() {
        return flags;
    }

    public int getInif() {
        return inif;
    }

    public int getOutif() {
        return outif;
    }

    public long getMacsrc() {
        return macsrc;
    }

    public long getMacdst() {
        return macdst;
    }

    public int getProto() {
        return proto;
    }
    /*
    Cache keys
    */
    public int hash;
    public BigInteger srcadd,dstadd;
    public int port,tos,flags,inif,outif;
    public long macsrc,macdst;
    public int proto;
    /*
    flow values
    */

    public String user;
    public String domain;
    
    public String tgsrc,tgdest;
    public String fwext,fwevent;
    
    
    /**
     * endTime is startTime plus the device's splunkExpireDuration; e.g. start 1000 and duration
     * 60000 give 61000.
     */
    public long startTime;
    public long endTime;
    
    public String getTgsrc() {
        return tgsrc;
    }

    public String getTgdest() {
        return tgdest;
    }

    public String getFwext() {
        return fwext;
    }

    public String getFwevent() {
        return fwevent;
    }

    public String getUser() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public long getFlows() {
        return flows;
    }

    public long getBytes() {
        return bytes;
    }

    public long getPackets() {
        return packets;
    }

    public long getDuration() {
        return duration;
    }

    public long getResponse() {
        return response;
    }

    public long getResponseCount() {
        return responseCount;
    }

    public CFLowCacheSplunk(CFlowRecord r) {
        startTime =r.starttime;
        endTime=startTime+r.device.splunkExpireDuration;
        srcadd=r.srcadd;
        dstadd=r.dstadd;
        macsrc=r.macsrc;
        macdst=r.macdst;
        proto=r.proto;
        // Only one port enters the key: the source port when server is 1, otherwise the
        // destination port; e.g. server 1, srcport 443, dstport 51000 gives 443.
        if (r.server==1) port=r.srcport; else port=r.dstport;
        tgsrc=ROS.masterTrafficGroups.getTrafficGroupName(r.customerid);
        tgdest=ROS.masterTrafficGroups.getTrafficGroupName(r.engineid);
        // Unknown firewall event or exit codes map to an empty string rather than null.
        fwevent=r.device.customerData.fwEventCodes.getOrDefault(r.fwevent,"");
        fwext=r.device.customerData.fwExitCodes.getOrDefault(r.fwextcode,"");
        
        tos=r.tos;
        flags=r.flags;
        inif=r.inif;
        outif=r.outif;
        user=r.user;
        domain=r.domain;
        // The hash is an int sum that may wrap on overflow, and the MAC values add only their low
        // 32 bits through the int cast. It sums the same fields that equals compares, so equal
        // keys always give equal hashes.
        hash=srcadd.hashCode()+
                dstadd.hashCode()+
                (int)macsrc+
                (int)macdst+
                proto+
                port+
                tos+
                flags+
                inif+
                outif;
    }
    /**
     * Adds one record's counts; e.g. update(100,2,50,0) then update(200,3,10,30) leave bytes 300,
     * packets 5, flows 2, duration 60, response 30, responseCount 1.
     */
    void update(long b,long p,long d,int sp) {
        bytes+=b;
        packets+=p;
        flows++;
        duration+=d;
        if (sp>0) {
            response+=sp;
            responseCount++;
        }
    }
    
    //hash code from all the keys
    @Override
    public int hashCode() {
        
        return hash;
    }
    
    //equal means the keys are the same but doesnt care about values (they might be updated)
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        CFLowCacheSplunk e = (CFLowCacheSplunk) o;
        if (port!=e.port) return false;
        if (proto!=e.proto) return false;
        if (flags!=e.flags) return false;
        if (tos!=e.tos) return false;
        if (inif!=e.inif) return false;
        if (outif!=e.outif) return false;
        if (macsrc!=e.macsrc) return false;
        if (macdst!=e.macdst) return false;
        if (!srcadd.equals(e.srcadd)) return false;
        if (!dstadd.equals(e.dstadd)) return false;
       return true;
    }   
    
    @Override
    public String toString() {
        // Addresses and MAC values are rendered through CROSUtils; labels, times and duration are
        // left out.
        return 
        
             " srcadd:"+CROSUtils.inet_btoa(srcadd)
        +" :"+CROSUtils.inet_btoa(dstadd)
        +" flags:"+flags
        +" port:"+port
        +" proto:"+proto
        +" tos:"+tos
        +" inif:"+inif
        +" outif:"+outif
        +" responseCount:"+responseCount
        +" response:"+response
        +" bytes:"+bytes
        +" packets:"+packets
        +" flows:"+flows
        +" macsrc:"+CROSUtils.longToMac(macsrc)
        +" macdst:"+CROSUtils.longToMac(macdst);
    }
}
