/*
 * Aggregates flow records that share a client, server, port, protocol, interfaces, source MAC,
 * TOS, flags and firewall codes into one two-way summary that can serve as a hash-map key. The
 * constructor orients the first record so that side 1 is the client and side 2 the server, fixes
 * those key fields, caches the hash and rounds the start time down to a PTC interval. Further
 * matching records go through update, which adds their counts to the direction they travelled and
 * widens the time span. getRecord then writes the summary out as one tab-separated line.
 */
package ros;

import java.math.BigInteger;

import ros.servers.CFlowRecord;

public class CCompositeFlowRecordPTC {
    /**
     * Counters ending in 1to2 cover records sent from client to server, and those ending in 2to1
     * cover server to client; update picks the side from f.server.
     */
    public long flows1to2;
    public long flows2to1;
    public long bytes1to2;
    public long bytes2to1;
    public long packets1to2;
    public long packets2to1;
    public long duration1to2;
    public long duration2to1;
    /**
     * Sum of the positive spare values of client-to-server records, so response1to2 /
     * responseCount1to2 is their mean. For example, spares of 30 and 50 give 80 over 2, a mean of
     * 40, while records with spare zero or below add to neither field.
     */
    public long response1to2;
    public long responseCount1to2;
    public long response2to1;
    public long responseCount2to1;
    /**
     * Computed once in the constructor and returned by hashCode; update rewrites fwevent and
     * fwextcode but does not recompute it.
     */
    public int hash;
    public BigInteger clientadd;
    public BigInteger serveradd;
    public int port;
    public int tos; // tos byte 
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

    /**
     * startTime is the first record's start rounded down to a multiple of PTCExpireDuration,
     * truestartTime is the earliest start seen and endTime is the latest end seen.
     */
    long startTime;
    long truestartTime;
    long endTime;

    /**
     * Merges one more record into the totals by widening the time span and adding bytes, packets,
     * duration and one flow to the direction it travelled. The record's addresses are not checked
     * against this summary's key here.
     */
    void update (CFlowRecord f) {    
        if (f.endtime > endTime) {
            endTime = f.endtime;
        }
        if (f.starttime < truestartTime) {
            truestartTime = f.starttime;
        }

        // A record sent by the server counts as 2to1, the same orientation the constructor uses
        // when it assigns clientadd and serveradd.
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
        // The firewall codes are replaced rather than merged: the latest record's codes are looked
        // up in its device's customer tables, and an unknown code becomes the empty string.
        fwevent = f.device.customerData.fwEventCodes.getOrDefault(f.fwevent, "");
        fwextcode = f.device.customerData.fwExitCodes.getOrDefault(f.fwextcode, "");
    }

    /**
     * Appends 31 tab-separated values, starting with ip and ending with endTime with no trailing
     * tab, so a reader can split the line by position. A null user, domain or url is written as
     * the text null.
     */
    void getRecord(StringBuffer kafkaSendString, BigInteger ip) {
        kafkaSendString.append(ip).append("\t");
        kafkaSendString.append(clientadd).append("\t");
        kafkaSendString.append(serveradd).append("\t");
        kafkaSendString.append(inif).append("\t");
        kafkaSendString.append(outif).append("\t");
        kafkaSendString.append(packets1to2).append("\t");
        kafkaSendString.append(bytes1to2).append("\t");
        kafkaSendString.append(duration1to2).append("\t");
        kafkaSendString.append(packets2to1).append("\t");
        kafkaSendString.append(bytes2to1).append("\t");
        kafkaSendString.append(duration2to1).append("\t");
        kafkaSendString.append(port).append("\t");
        kafkaSendString.append(flags).append("\t");
        kafkaSendString.append(proto).append("\t");
        kafkaSendString.append(tos).append("\t");
        kafkaSendString.append(user).append("\t");
        kafkaSendString.append(domain).append("\t");
        kafkaSendString.append(macsrc).append("\t");
        kafkaSendString.append(macdst).append("\t");
        kafkaSendString.append(response1to2).append("\t");
        kafkaSendString.append(responseCount1to2).append("\t");
        kafkaSendString.append(flows1to2).append("\t"); 
        kafkaSendString.append(response2to1).append("\t");                    
        kafkaSendString.append(responseCount2to1).append("\t"); 
        kafkaSendString.append(flows2to1).append("\t");                  
        kafkaSendString.append(url).append("\t");                  
        kafkaSendString.append(fwevent).append("\t");
        kafkaSendString.append(fwextcode).append("\t");                                 
        kafkaSendString.append(startTime).append("\t");
        kafkaSendString.append(truestartTime).append("\t");
        kafkaSendString.append(endTime);                                   
    }

    // Constructor
    public CCompositeFlowRecordPTC (CFlowRecord f) {

        // Copies the key and the times from the first record but adds none of its counts, so that
        // record's bytes, packets and flow count only if update is also called with it.
        truestartTime = f.starttime;
        endTime = f.endtime;
        // Rounds the start down to an interval boundary: a start of 125000 with an expire duration
        // of 60000 gives 125000 - 5000 = 120000.
        startTime = f.starttime - (f.starttime % f.device.customerData.ros.PTCExpireDuration);
        // For a record sent by the server, source and destination are swapped so that addresses,
        // interfaces and MACs read client-to-server; the port is then the server's source port,
        // and otherwise the destination port.
        if (f.server == 1) {
            serveradd = f.srcadd;
            port = f.srcport;
            clientadd = f.dstadd;
            inif = f.outif;
            outif = f.inif;
            macsrc = f.macdst;
            macdst = f.macsrc;
        } else {
            macsrc = f.macsrc;
            macdst = f.macdst;
            port = f.dstport;
            clientadd = f.srcadd;
            serveradd = f.dstadd;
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

        // The hash is the sum of the key-field hashes, so it is order-insensitive and may collide,
        // which equals resolves. It must only use fields that equals also compares. macdst is
        // not compared, so it is not hashed either and equal objects produce
        // equal hashes.
        hash = clientadd.hashCode() + serveradd.hashCode() + (int) macsrc + proto + port 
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
        CCompositeFlowRecordPTC test = (CCompositeFlowRecordPTC) o;
        // user, domain, url, the counters and the times are not compared, so two summaries with
        // different totals for the same key are equal.
        if (! clientadd.equals(test.clientadd)) {
            return false;
        }
        if (! serveradd.equals( test.serveradd)) {
            return false;
        }  
        if ((tos != test.tos) || (inif != test.inif) || (flags != test.flags)
                || outif != test.outif) {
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
