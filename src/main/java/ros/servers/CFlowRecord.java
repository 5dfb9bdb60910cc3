/*
 * Holds one network flow record as mutable public fields, with addresses kept as BigInteger and
 * MAC addresses as long. A record is built either by the full constructor or by the no-arg
 * constructor followed by direct field writes. The device is never a constructor argument and must
 * be assigned separately. getClone copies a record through the full constructor. toString and
 * toJSON render addresses through CROSUtils.inet_btoa, and toJSON also turns MACs into text with
 * CROSUtils.longToMac.
 */
package ros.servers;

import java.math.BigInteger;

import org.json.JSONObject;

import ros.CDevice;
import ros.CROSUtils;

public class CFlowRecord {
  public boolean userset;
  /**
   * Neither userset nor flowid is set by either constructor or carried over by getClone.
   */
  long flowid;
  public int getCustomerid() {
    return customerid;
  }public CFlowRecord(int customerid, int version,
      long now,int engineid, BigInteger srcadd, BigInteger dstadd, BigInteger nexthop,
      int inif, int outif, long packets, long bytes,
      long starttime, long duration, int srcport, int dstport,
      int flags, int proto, int tos, int appid, int srcas, int dstas,
      String user, String domain, long macsrc, long macdst,
      int posture, int spare, String url, int fwextcode, int fwevent,
      long samplerate,JSONObject meta) {
    // Fields outside the parameter list keep their declared defaults here: device, server, the
    // reverse counters, endtime, egress, forceAAUser, userset and flowid. A null address argument
    // replaces the BigInteger.ZERO default.
    this.customerid = customerid;
    this.samplerate = samplerate;
    this.version = version;
    this.now = now;
    this.meta = meta;
    this.engineid = engineid;
    this.srcadd = srcadd;
    this.dstadd = dstadd;
    this.nexthop = nexthop;
    this.inif = inif;
    this.outif = outif;
    this.packets = packets;
    this.bytes = bytes;
    this.starttime = starttime;
    this.duration = duration;
    this.srcport = srcport;
    this.dstport = dstport;
    this.flags = flags;
    this.proto = proto;
    this.tos = tos;
    this.appid = appid;
    this.srcas = srcas;
    this.dstas = dstas;
    this.user = user;
    this.domain = domain;
    this.macsrc = macsrc;
    this.macdst = macdst;
    this.posture = posture;
    this.spare = spare;
    this.url = url;
    this.fwextcode = fwextcode;
    this.fwevent = fwevent;
  }

  @Override
  public String toString() {
    // Produces one tab-separated line. MACs print as raw decimal longs, and customerid and
    // engineid appear under the labels tgsrc and tgdest.
    return "src:"+CROSUtils.inet_btoa(srcadd)+"\tdst:"+CROSUtils.inet_btoa(dstadd)+"\tmacsrc:"+macsrc+"\tmacdst:"+macdst
        +"\tdstport:"+dstport+"\tsrcport:"+srcport+"\tbytes:"+bytes+"\tpkts:"+packets
        + "\ttgsrc:" + customerid + "\ttgdest:" + engineid + "\tinif:" + inif + "\toutif:" + outif;
  }
  
  public CDevice getDevice() {return device;}
  public int getVersion() {return version;}
  public long getNow() {return now;}
  public int getEngineid() {return engineid;}
  public BigInteger getSrcadd() {return srcadd;}
  public BigInteger getDstadd() {return dstadd;}
  public BigInteger getNexthop() {return nexthop;}
  public long getSamplerate() {return samplerate;}
  public int getInif() {return inif;}
  public int getOutif() {return outif;}
  public long getPackets() {return packets;}
  public long getBytes() {return bytes;}
  public long getStarttime() {return starttime;}
  public long getDuration() {return duration;}
  public int getSrcport() {return srcport;}
  public int getDstport() {return dstport;}
  public int getFlags() {return flags;}
  public int getProto() {return proto;}
  public int getTos() {return tos;}
  public int getAppid() {return appid;}
  public int getSrcas() {return srcas;}
  public int getDstas() {return dstas;}
  public String getUser() {return user;}
  public String getDomain() {return domain;}
  public long getMacsrc() {return macsrc;}
  public long getMacdst() {return macdst;}
  public int getPosture() {return posture;}
  public int getSpare() {return spare;}
  public String getUrl() {   return url;  }
  public int getFwextcode() {return fwextcode;  }
  public int getFwevent() {return fwevent;}


    public int customerid;
  public JSONObject meta;
  public CDevice device;
  /**
   * The default of 5 applies only to records from the no-arg constructor, since the full
   * constructor overwrites it.
   */
  public int version = 5;
  public long now;
  public int engineid;
  public int server;
  /**
   * Addresses start at zero rather than null, so a record filled field by field can still be
   * rendered if some address is never set.
   */
  public BigInteger srcadd = BigInteger.ZERO;
  public BigInteger dstadd = BigInteger.ZERO;
  public BigInteger nexthop = BigInteger.ZERO;
  /**
   * Defaults to 1 for no-arg records; the full constructor takes the caller's value, including 0.
   */
  public long samplerate = 1;
  public int inif;
  public int outif;
  public long packets;
  public long bytes;
  /**
   * The reverse counters and endtime are not constructor parameters, so getClone resets them to
   * zero in the copy.
   */
  public long packets_reverse;
  public long bytes_reverse;
  public long starttime;
  public long endtime;
  public long duration;
  public int srcport;
  public int dstport;
  public int flags;
  public int proto;
  public int tos;
  public int appid;
  public int srcas;
  public int dstas;
  public String user = "";
  public String domain = "";
  public long macsrc;
  public long macdst;
  public int posture;
  public int spare;
  public String url = "";
  public int fwextcode;
  public int fwevent;

  public boolean egress = false;
  public boolean forceAAUser = false;


  public CFlowRecord(){
    
  }

  /**
   * The copy is shallow: the BigInteger addresses, the meta object and the device are the same
   * references as in this record. Any field not passed to the full constructor, such as egress or
   * packets_reverse, comes back at its default.
   */
  public CFlowRecord getClone(){
    CFlowRecord newrecord = new CFlowRecord(customerid,version,now,engineid,srcadd,dstadd,nexthop,inif,outif,packets,bytes,starttime,duration,srcport,dstport,
              flags,proto,tos,appid,srcas,dstas,user, domain,macsrc,macdst,
                posture, spare, url, fwextcode,fwevent,samplerate,meta);
    newrecord.device = device;
    return newrecord;
  }
  /**
   * device.ip is read unconditionally, so calling this on a record whose device was never assigned
   * throws NullPointerException. Only a subset of fields is emitted; customerid, nexthop,
   * starttime, the AS numbers and url are left out.
   */
  public JSONObject toJSON() {
    return new JSONObject()
    .put("device", CROSUtils.inet_btoa(device.ip))
    .put("srcadd", CROSUtils.inet_btoa(srcadd))
    .put("dstadd", CROSUtils.inet_btoa(dstadd))
    .put("inif", inif)
    .put("outif", outif)
    .put("packets", packets)
    .put("bytes", bytes)
    .put("duration", duration)
    .put("flags", flags)
    .put("srcport", srcport)
    .put("dstport", dstport)
    .put("proto", proto)
    .put("tos", tos)
    .put("appid", appid)
    .put("user", user)
    .put("domain", domain)
    .put("macsrc", CROSUtils.longToMac(macsrc))
    .put("macdst", CROSUtils.longToMac(macdst))
    .put("fwevent", fwevent)
    .put("fwextcode", fwextcode)
    ;

  }

}
