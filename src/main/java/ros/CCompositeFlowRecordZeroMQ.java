/*
 * Aggregates flow records into two-way summaries used as hash-map keys, like the PTC summary, but
 * the key here also includes srcas and dstas. The summary also carries the exporting device's IP
 * and an application name taken from the first record. The constructor orients the first record
 * client-to-server, fixes the key, caches the hash and rounds the start down to a ZeroMQ interval.
 * update then adds each further record's counts to the direction it travelled and widens the time
 * span.
 */
package ros;

import java.math.BigInteger;

import ros.servers.CFlowRecord;

public class CCompositeFlowRecordZeroMQ {
    /**
     * IP of the device of the first record; neither the hash nor equals uses it.
     */
    public BigInteger device;
    /**
     * Unlike the byte, packet and duration totals, the flow and response counters are int; their
     * getters widen them to long.
     */
    public int flows1to2;
    public int flows2to1;
    public long bytes1to2;
    public long bytes2to1;
    public long packets1to2;
    public long packets2to1;
    public long duration1to2;
    public long duration2to1;
    public int response1to2;
    public int responseCount1to2;
    public int response2to1;
    public int responseCount2to1;
    public int hash;
    public BigInteger clientadd;
    public BigInteger serveradd;
    public int port;
    public int tos; // tos byte 
    /**
     * Swapped along with the addresses when the first record came from the server, and part of
     * both the hash and equals.
     */
    public int srcas;
    public int dstas;
    public String appname;
    public int flags;
    public int inif;
    public int outif;
    public long macsrc;
    public long macdst;
    public int proto;
    public String user;
    public String domain;
    public String url;
    public String fwextcode;
    public String fwevent;

    long startTime;
    long truestartTime;
    long endTime;

    /**
     * Adds the record's bytes, packets, duration and one flow to the direction given by f.server,
     * with 1 meaning server to client, and widens the span to the earliest start and latest end.
     * Positive spare values add to the response sum and count, so the sum divided by the count
     * gives their mean.
     */
    void update (CFlowRecord f) {
        if (f.endtime > endTime) {
            endTime = f.endtime;
        }
        if (f.starttime < truestartTime) {
            truestartTime = f.starttime;
        }

        if (f.server == 1) {
            bytes2to1 += f.bytes;
            packets2to1 += f.packets;
            flows2to1++;
            duration2to1 += f.duration;
            if (f.spare > 0) {
                response2to1 += f.spare;
                responseCount2to1++;
            }
        } else {
            bytes1to2 += f.bytes;
            packets1to2 += f.packets;
            flows1to2++;
            duration1to2 += f.duration;
            if (f.spare > 0) {
                response1to2 += f.spare;
                responseCount1to2++;
            }
        }
        // keep the longest user name seen
        if (f.user != null && (user == null || f.user.length() > user.length())) {
            user = f.user;
            domain = f.domain;
        }
        // The firewall strings are overwritten with the latest record's lookups, and an unknown
        // code maps to the empty string.
        fwevent = f.device.customerData.fwEventCodes.getOrDefault(f.fwevent, "");
        fwextcode = f.device.customerData.fwExitCodes.getOrDefault(f.fwextcode, "");
    }
    // Constructor
    public CCompositeFlowRecordZeroMQ (CFlowRecord f) {
        device = f.device.ip;
        // Keys and times come from the first record, but its counts are not added here; only
        // update adds counts.
        truestartTime = f.starttime;
        endTime = f.endtime;
        // For example, a start of 125000 with ZEROMQExpireDuration 60000 becomes 120000, so
        // records starting in the same interval share this startTime.
        startTime = f.starttime - (f.starttime % f.device.customerData.ros.ZEROMQExpireDuration);
        // When the source is the server, the addresses, interfaces, srcas/dstas and MACs are
        // swapped so that every field reads client-to-server; the port is the server's port in
        // both branches.
        if (f.server == 1) {
            serveradd = f.srcadd;
            port = f.srcport;
            clientadd = f.dstadd;
            inif = f.outif;
            outif = f.inif;     
            srcas = f.dstas;
            dstas = f.srcas;
            macsrc = f.macdst;
            macdst = f.macsrc;
        } else {
            macsrc = f.macsrc;
            macdst = f.macdst;
            port = f.dstport;
            clientadd = f.srcadd;
            serveradd = f.dstadd;
            srcas = f.srcas;
            dstas = f.dstas;
            inif = f.inif;
            outif = f.outif;
        }

        proto = f.proto;
        tos = f.tos;
        flags = f.flags;
        url = f.url;
        user = f.user;
        domain = f.domain;
        fwevent = f.device.customerData.fwEventCodes.getOrDefault(f.fwevent, "");
        fwextcode = f.device.customerData.fwExitCodes.getOrDefault(f.fwextcode, "");
        // The application name comes from the static ROS.customerData rather than the record's
        // device, uses only the first record's appid, and is neither hashed nor compared.
        appname =  ROS.customerData.getApplicationName(f.appid, false);
        // The hash is a sum over exactly the fields that equals compares, so equal objects hash
        // alike. Because addition ignores order, swapped values such as srcas 5 with dstas 7
        // against srcas 7 with dstas 5 give the same sum, and equals tells them apart.
        hash = clientadd.hashCode() + srcas + dstas + serveradd.hashCode() + (int) macsrc + proto + port 
                + tos + flags + inif + outif + fwevent.hashCode() + fwextcode.hashCode();
    }

    // Accessor methods
    public long getFlows1to2() {
        return flows1to2;
    }

    public long getFlows2to1() {
        return flows2to1;
    }   
   
    
    public long getBytes1to2() {
        return bytes1to2;
    }

    public long getBytes2to1() {
        return bytes2to1;
    }
    
    public long getPackets1to2() {
        return packets1to2;
    }

    public long getPackets2to1() {
        return packets2to1;
    }

    public long getDuration1to2() {
        return duration1to2;
    }

    public long getDuration2to1() {
        return duration2to1;
    }

    public long getResponse1to2() {
        return response1to2;
    }

    public long getResponseCount1to2() {
        return responseCount1to2;
    }

    public long getResponse2to1() {
        return response2to1;
    }

    public long getResponseCount2to1() {
        return responseCount2to1;
    }
    

    
    public int getHash() {
        return hash;
    }

    public BigInteger getClientadd() {
        return clientadd;
    }

    public BigInteger getServeradd() {
        return serveradd;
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
    
    public int getSrcas() {
        return srcas;
    }    
    
    public int getDstas() {
        return dstas;
    }    
    

    public long getMacdst() {
        return macdst;
    }

    public int getProto() {
        return proto;
    }

    
    public String getUser() {
        return user;
    }    
    
  
    public String getDomain() {
        return domain;
    }

    public String getUrl() {
        return url;
    }
    
    public String getFwextcode() {
        return fwextcode;
    }
    
    public String getFwevent() {
        return fwevent;
    }    
    
    // overriden methods for the java map
    
    @Override
    public int hashCode() {
        return hash;
    }
    

    @Override
    public boolean equals( Object o ) {
        // Identity Check
        if ( this == o ) {return true;}        // Null Check
        if (( o==null ) || (getClass()!= o.getClass())) {
            return false;           
        }
        CCompositeFlowRecordZeroMQ test = (CCompositeFlowRecordZeroMQ) o;
        // Like the PTC summary, this compares only key fields: counters, times, user, domain, url,
        // appname, device and macdst are ignored.
        if (! clientadd.equals(test.clientadd)) {
            return false;
        }
        if (! serveradd.equals( test.serveradd)) {
            return false;
        }  
        if ((tos != test.tos) || (inif != test.inif) || (flags != test.flags)
                || outif != test.outif || srcas != test.srcas || dstas != test.dstas) {
            return false;       
        }
       
        if (!  fwevent.equals(test.fwevent)) {
            return false;
        }
        
        if (!  fwextcode.equals(test.fwextcode)) {
            return false;
        }
        
        
        if ((macsrc != test.macsrc) || (proto != test.proto ) || (port != test.port)){
            return false;       
        }
        return true;
    }
    
}
