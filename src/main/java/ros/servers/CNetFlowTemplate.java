/*
 * Describes the layout of one exported flow template and reads field values out of data records
 * that follow that layout. The constructor sizes a table of {offset, length, type} triples. set is
 * then called once per template field: it adds the field's length to the record length and stores
 * a triple at that field's position, where well-known types reuse the instance's named slot arrays
 * so callers can reach, for example, the source address without scanning. The static decode
 * methods take any such triple plus the record's start in a packet buffer, check bounds, and then
 * convert the bytes to a number, address or string. Name, storage and description lookups ask the
 * vendor type registry first, and getTemplateTable renders the layout as HTML. Before an existing
 * template is filled again, length(int) must run so the record length restarts at zero and the
 * table matches the new field count.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CPENManager;
import ros.CPENType;
import ros.CROSUtils;

/**
 * This class defines a template that is used by version 9 and ipfix flow exports
 */
public class CNetFlowTemplate {
    private static Logger log = Logger.getLogger("CNetFlowTemplate");
    // Set when this template was last set
    long updateTime;

    /**
     * One row per field position in template order, each {offset in record, length in bytes, type
     * id}. Rows for recognised types are the very same array objects as the named slots below, so
     * a change to one shows in the other.
     */
    public int[][] flowfields;

    /**
     * Shown with sourceID and templateid in the heading that getTemplateTable writes.
     */
    public int templatesrcport;  // source port the template is fixed to
    /**
     * Every named slot uses the {offset, length, type} layout of a flowfields row. The starting
     * offset of -1 marks the field as absent, which decodeValue and decodeValueBI check and answer
     * with zero. set overwrites a slot in place, so a reference taken earlier sees the new values.
     */
    int[] device = new int[]{-1, 0, 0}; // device
    int[] engineid = new int[]{-1, 0, 0}; // engineid
    /**
     * srcadd is filled by types 8, 27 and 366, so it holds whichever of these set saw last. The
     * staIPV4Address flag marks the 366 case.
     */
    public int[] srcadd = new int[]{-1, 0, 0};  //source ip
    public int[] dstadd = new int[]{-1, 0, 0};  //dst ip
    /**
     * srcmac is filled by type 365, which also sets stationMac; dstmac is filled by type 367.
     */
    public int[] srcmac = new int[]{-1, 0, 0};  //source mac
    public int[] dstmac = new int[]{-1, 0, 0};  //dst mac
    public int[] srcport = new int[]{-1, 0, 0};  // srcport
    public int[] dstport = new int[]{-1, 0, 0};  //destination port
    /**
     * NAT slots take either of two type ids each: 225 or 40001 for the source address, 226 or
     * 40002 for the destination, 227 or 40003 for the source port, and 228 or 40004 for the
     * destination port.
     */
    int[] srcaddnat = new int[]{-1, 0, 0};  //source ip
    int[] dstaddnat = new int[]{-1, 0, 0};  //dst ip
    int[] srcportnat = new int[]{-1, 0, 0};  // srcport
    int[] dstportnat = new int[]{-1, 0, 0};  //destination port
    /**
     * nexthop is shared by types 15, 18 and 63.
     */
    int[] nexthop = new int[]{-1, 0, 0};   // nextwork hop
    /**
     * inif is filled by types 10 and 58, and outif by types 14 and 59.
     */
    int[] inif = new int[]{-1, 0, 0};  // input interface id
    int[] outif = new int[]{-1, 0, 0};  // output interace id
    /**
     * pkts takes type 2 or 298, while pktsTotal takes only type 299.
     */
    int[] pkts = new int[]{-1, 0, 0};   // packets
    int[] pktsTotal = new int[]{-1, 0, 0};   // packets
    /**
     * bytes takes types 1, 231 and 12346; bytesTotal takes 85, 232 and 12347.
     */
    public int[] bytes = new int[]{-1, 0, 0};   // bytes
    int[] bytesTotal = new int[]{-1, 0, 0};   // bytes
    int[] flowid = new int[]{-1, 0, 0};  // flow id
    int[] firstseen = new int[]{-1, 0, 0};  // mstime of first seen
    /**
     * scope is filled through the pseudo type -2 passed to set, not by a numbered field type.
     */
    int[] scope = new int[]{-1, 0, 0};  // scope
    int[] nbarappid = new int[]{-1, 0, 0};  // app id
    int[] nbarappname = new int[]{-1, 0, 0};  // app name
    /**
     * flowStart and flowEnd hold types 152 and 153, which decodeValueToLong reads using the
     * field's own recorded length.
     */
    int[] flowStart = new int[]{-1, 0, 0};
    int[] flowEnd = new int[]{-1, 0, 0};
    int[] fwevent = new int[]{-1, 0, 0};
    int[] direction = new int[]{-1, 0, 0};
    /**
     * fwextcode is filled by both type 33002 and type 147.
     */
    int[] fwextcode = new int[]{-1, 0, 0};
    /**
     * Filled by type 323, which also turns on doObservationTime.
     */
    int[] observationTime = new int[]{-1, 0, 0};
    /**
     * Filled by type 21, which turns on doFirstLastseen; firstseen above is filled by type 22,
     * which leaves that flag alone.
     */
    int[] lastseen = new int[]{-1, 0, 0};  // mstime of last seen
    int[] duration = new int[]{-1, 0, 0};  // flow duration
    int[] flags = new int[]{-1, 0, 0};  // tcp flags
    int[] proto = new int[]{-1, 0, 0};  // protocol
    int[] tos = new int[]{-1, 0, 0};  // tos
    int[] appid = new int[]{-1, 0, 0};  // appid
    int[] srcas = new int[]{-1, 0, 0};  // src as
    int[] dstas = new int[]{-1, 0, 0};  // dst as
    int[] spare = new int[]{-1, 0, 0};  // spare
    int[] potureid = new int[]{-1, 0, 0};  // pota user id
    int[] samplerid = new int[]{-1, 0, 0};  // sampler  id
    /**
     * userid is shared by types 371, 40000 and 56702, and the last one set wins.
     */
    int[] userid = new int[]{-1, 0, 0};  // user id
    int[] userdomain = new int[]{-1, 0, 0};  // user domain


    // ints to identify this template
    public int templateid;  //template id in export
    /**
     * Sum of the len arguments passed to set since construction or since the last length(int)
     * call. For fields of 4, 4, 2 and 2 bytes it ends at 12.
     */
    public int length = 0; //length of single flow in bytes
    long sourceid;

    public long sourceID = 0; // source id the template id belongs to
    public boolean reverseFill = false;
    public int count = 0;
    public boolean doDecode = false;
    CDevice deviceObject;  //reference to the device
    public boolean doObservationTime = false;   // observation time field present
    public boolean doFirstLastseen = false;  // last seen field present
    boolean ipv6 = false;
    boolean nvzFlow = false;
    boolean stationMac = false;
    boolean staIPV4Address = false;
    /**
     * When true, toString lists every flowfields row instead of the bytes and address summary.
     */
    boolean isOptions = false;  // options template
    boolean isEvent = false;   //true if this template is for events not flows
    /**
     * Each entry is read by getTemplateTable as {offset, length, type, pen}, with the pen passed
     * to CPENManager. While the list is empty, the table falls back to flowfields.
     */
    public ArrayList<int[]> ipfixfields = new ArrayList<>();

    // create a new template
    CNetFlowTemplate(CDevice deviceObject, int templatesrcport, long sourceID, int templateid, int flowfieldcount) {
        this.templatesrcport = templatesrcport;
        this.sourceID = sourceID;
        // Milliseconds since the epoch at the moment of construction.
        updateTime = System.currentTimeMillis();
        this.deviceObject = deviceObject;
        this.templateid = templateid;

        // Rows start as {0,0,0} until set replaces them. A position never passed to set keeps type
        // 0, so hasFields(0) matches it.
        flowfields = new int[flowfieldcount][3];
    }

    // return a string representation of the object
    @Override
    public String toString() {
        // Options templates print each row as the index followed by offset, length and type,
        // separated by tabs. Other templates print only the bytes, srcadd and dstadd slots.
        if (isOptions) {
            StringBuilder sb = new StringBuilder();
            if (flowfields != null) {
                for (int i = 0; i < flowfields.length; i++) {
                    sb.append("flowfields is " + i + " " + flowfields[i][0] + " " + flowfields[i][1] + " " + flowfields[i][2] + "\t");
                }
            } else {
                sb.append("flowfields is null");
            }
            sb.append("\ttemplateid:" + templateid + " sourceID:" + sourceID + " flowfieldcount:" + flowfields.length);
            return sb.toString();
        }
        // The three slots are read directly, so a template without a bytes field shows "-1 0 0"
        // for it, the absent marker.
        return "bytes:" + bytes[0] + " " + bytes[1] + " " + bytes[2] + ", srcadd:" + srcadd[0] + " " + srcadd[1] + " " + srcadd[2] + ", dstadd:" + dstadd[0] + " " + dstadd[1] + " " + dstadd[2] + " templateid:" + templateid + " sourceID:" + sourceID + " flowfieldcount:" + flowfields.length;
    }

    /**
     * Decodes a time or sampling field from the byte[] data as a long.
     *
     * @param source      - int[] { offset,length, type};
     * @param data        - data record
     * @param fieldOffset - offset of the record in data
     * @return the value, or 0 for unsupported types
     */
    static public long decodeValueToLong(int[] source, byte[] data, int fieldOffset) {
        // start is the absolute buffer index: the record's start plus the field's offset within
        // the record. A record at 40 with a field offset of 8 gives 48.
        int start = fieldOffset + source[0];
        // Types 21, 22, 34 and 50 are always read as 4 unsigned bytes whatever length was
        // recorded. A buffer too short for them gives 0 rather than an exception.
        if ((source[2] == 21) || (source[2] == 22) || (source[2] == 34) || (source[2] == 50)) {
            if (!fits(data, start, 4))
                return 0l;
            return CROSUtils.toUInt(data, start);
        }else
        if ((source[2] == 323) || (source[2] == 152) || (source[2] == 153)) {
            if (!fits(data, start, source[1]))
                return 0l;
            return CROSUtils.toLong(data, start, source[1]);
        }
        // Every other type falls through to 0, including an untouched slot whose type is still 0.
        return 0l;
    }

    // true if n bytes starting at start lie within data
    private static boolean fits(byte[] data, int start, int n) {
        // Written as start <= data.length - n instead of start + n <= data.length so a large start
        // cannot overflow int and slip past the check. For a 10-byte buffer, start 8 and n 4 give
        // 8 <= 6, so false. Null data, a negative start or a negative n also give false.
        return data != null && start >= 0 && n >= 0 && start <= data.length - n;
    }

    public int length() {
        return length;
    }

    // resets the length and resizes the field table if the field count changed
    public void length(int flowfieldcount) {
        // Must run before a fresh round of set calls on a reused template, because set only adds
        // to length. Without the reset, a 12-byte layout set twice would report 24.
        length = 0;
        // A new table is allocated only when the count differs. With the same count the old rows
        // stay in place until set replaces them.
        if (flowfields.length != flowfieldcount)
            flowfields = new int[flowfieldcount][3];
    }

    /**
     * Decodes an address field from the byte[] data as a BigInteger.
     *
     * @param source      - int[] { offset,length, type};
     * @param data        - data record
     * @param fieldOffset - offset of the record in data
     * @return the value, or zero for absent or unsupported fields
     */
    static public BigInteger decodeValueBI(int[] source, byte[] data, int fieldOffset) {
        // An offset of -1 is the named-slot marker for a field the template does not carry.
        if (source[0] == -1)
            return BigInteger.valueOf(0);

        // Only address-like types are decoded here: IPv4 and IPv6 source, destination and next
        // hop, the station address, and NAT addresses. Every other type gives zero.
        if ((source[2] == 27) || (source[2] == 366) || (source[2] == 28) || (source[2] == 63)
                ||  (source[2] == 8) || (source[2] == 12) || (source[2] == 18)
                || (source[2] == 225)|| (source[2] == 226) || (source[2] == 40001)
                || (source[2] == 40002)
                ) {
            int start = fieldOffset + source[0];
            // A zero or negative length is refused, as is one that would run past the end of the
            // buffer.
            if (source[1] <= 0 || !fits(data, start, source[1]))
                return BigInteger.ZERO;
            // BigInteger reads the bytes as a big-endian two's-complement number, so an address
            // whose first byte has the high bit set, such as 0xC0, comes out negative. Four bytes
            // cover IPv4 and sixteen cover IPv6.
            return new BigInteger(Arrays.copyOfRange(data, start, start + source[1]));
        }

        return BigInteger.ZERO;
    }

    /**
     * Decodes a field from the byte[] data according to its type and length.
     *
     * @param source      - int[] { offset,length, type};
     * @param data        - data record
     * @param fieldOffset - offset of the record in data
     * @return the decoded value, 0 for an absent field, -1 if it can't be decoded
     */
    static public Object decodeValue(int[] source, byte[] data, int fieldOffset) {
        // An absent field returns the Integer 0, which is kept apart from the -1 returned when the
        // bytes cannot be read.
        if (source[0] == -1)
            return 0;

        int start = fieldOffset + source[0];

        // Branches are tried in order and the first match wins, so the type checks come before the
        // length checks. Type 22 with a recorded length of 8 is still read as 4 unsigned bytes.
        if ((source[2] == 21) || (source[2] == 22) || (source[2] == 34) || (source[2] == 50) || (source[2] == 12346)|| (source[2] == 12347)) {
            if (!fits(data, start, 4))
                return -1;
            return CROSUtils.toUInt(data, start);
        }

        // Address types give a BigInteger of the field's full length. Unlike in decodeValueBI,
        // types 225, 226, 366, 40001 and 40002 are not in this list, so they fall through to the
        // length branches: a 4-byte NAT address comes back as an Integer.
        if ((source[2] == 27) || (source[2] == 28) || (source[2] == 63) 
                || (source[2] == 8) || (source[2] == 12)  || (source[2] == 18)) {
            if (source[1] <= 0 || !fits(data, start, source[1]))
                return -1;
            return new BigInteger(Arrays.copyOfRange(data, start, start + source[1]));
        }

        // From here the branch is picked by length alone, and a 1-byte field gives an unsigned
        // value from 0 to 255.
        if (source[1] == 1) {
            if (!fits(data, start, 1))
                return -1;
            return CROSUtils.unsignedByteToInt(data[start]);
        }

        // Two bytes give an unsigned short; a port of 443 stored as 0x01 0xBB decodes to 443.
        if (source[1] == 2) {
            if (!fits(data, start, 2))
                return -1;
            return CROSUtils.toUShort(data, start);
        }

        // The cast to int keeps the low 32 bits, so an unsigned value above 2147483647 comes back
        // negative.
        if (source[1] == 4) {
            if (!fits(data, start, 4))
                return -1;
            return (int) CROSUtils.toUInt(data, start);
        }

        // Text types reach this branch only when their length is not 1, 2 or 4, since the numeric
        // branches above take those lengths first. The string uses the platform default charset,
        // and trim drops padding spaces and control characters at both ends.
        if ((source[2] == 371) || (source[2] == 40000)|| (source[2] == 56701)|| (source[2] == 56702)) {
            if (!fits(data, start, source[1]))
                return -1;
            return new String(data, start, source[1]).trim();
        }

        // Any remaining 8-byte field is read as a long. Other lengths, such as 3, or 16 for a
        // non-address type, end at -1.
        if (source[1] == 8) {
            if (!fits(data, start, 8))
                return -1;
            return CROSUtils.toLong(data, start);
        }

        return -1;
    }

    /**
     * Reads one unsigned byte at the field's offset and returns 0 instead of throwing when that
     * byte lies outside the buffer.
     */
    static public int unsignedByteToInt(int[] source, byte[] data, int fieldOffset) {
        int start = fieldOffset + source[0];
        if (!fits(data, start, 1))
            return 0;
        return CROSUtils.unsignedByteToInt(data[start]);
    }


    /**
     * Builds one of two tables. IPFIX entries carry a pen, so each row adds the vendor name, field
     * name, storage field and description from CPENManager. Otherwise each flowfields row prints
     * its three ints followed by the name looked up with pen 0.
     */
    public String getTemplateTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("<h3 >Port:" + templatesrcport + " Source:" + sourceID + " ID:" + templateid + "</h3>");
        // The layout depends only on whether ipfixfields has entries, not on isOptions.
        if (ipfixfields.size() > 0) {
            sb.append("<table class='table'><thead><tr><th>Offset</th><th>Length</th><th>Type</th><th>Pen</th><th>Name</th><th>Storage Field</th><th>Description</th></tr></thead><tbody>");
            // Each entry must hold at least four ints, because i[3] is read as the pen.
            for (int[] i : ipfixfields) {
                sb.append("<tr>");
                sb.append("<td>" + i[0] + "</td>");
                sb.append("<td>" + i[1] + "</td>");
                sb.append("<td>" + i[2] + "</td>");
                // The vendor name lookup is passed an empty default, so an unknown pen shows just
                // its number.
                sb.append("<td>" + i[3] + " " + CPENManager.getVendorName(i[3], "") + "</td>");
                sb.append("<td>" + CNetFlowTemplate.templateFieldIDToName(i[2], i[3]) + "</td>");
                sb.append("<td>" + CNetFlowTemplate.templateFieldIDStorage(i[2], i[3]) + "</td>");
                sb.append("<td>" + CNetFlowTemplate.templateFieldIDTitle(i[2], i[3]) + "</td>");
                sb.append("</tr>");
            }
        } else {
            sb.append("<table class='table'><thead><tr><th>Offset</th><th>Length</th><th>Type</th><th>Display</th></tr></thead><tbody>");
            for (int[] i : flowfields) {
                sb.append("<tr>");
                // Prints offset, length and type in that order, which matches the first three
                // header columns.
                for (int j : i) {
                    sb.append("<td>");
                    sb.append(j);
                    sb.append("</td>");
                }
                sb.append("<td>" + CNetFlowTemplate.templateFieldIDToName(i[2]) + "</td>");
                sb.append("</tr>");
            }
        }
        sb.append("</tbody></table>");
        return sb.toString();
    }

    /**
     * Pen 0 lets the built-in name table answer when the registry has no entry.
     */
    public static String templateFieldIDToName(int id) {
        return templateFieldIDToName(id, 0);
    }
    /**
     * Returns an empty string when the registry has no entry for this pen and type pair.
     */
    public static  String templateFieldIDTitle(int id, int penid) {
        CPENType pt = CPENManager.getType(penid, id);
        if (pt != null)
            return pt.description;
        return "";

    }
    /**
     * Unlike templateFieldIDToName, the fallback here is "Type " plus the id, for example "Type
     * 8", and never a name from the built-in table.
     */
    public static String templateFieldIDNameForStorage(int id, int penid) {
        CPENType pt = CPENManager.getType(penid, id);
        if (pt != null)
            return pt.display;
        else
            return "Type "+id;

    }

    /**
     * Returns the registry's type string for the pair, or an empty string when it is unknown.
     */
    public static String templateFieldIDType(int id, int penid) {
        CPENType pt = CPENManager.getType(penid, id);
        if (pt != null)
            return pt.getType();
        return "";

    }
    /**
     * Supplies the Storage Field column of getTemplateTable; the result is empty when the pair is
     * unknown.
     */
    public static String templateFieldIDStorage(int id, int penid) {
        CPENType pt = CPENManager.getType(penid, id);
        if (pt != null)
            return pt.getStorageField();
        return "";

    }

    /**
     * A registry entry wins for any pen. A non-zero pen without an entry returns the bare id, and
     * only pen 0 falls back to the switch. With no entry, id 8 gives "IPV4_SRC_ADDR" for pen 0 but
     * "8" for pen 9.
     */
    public static String templateFieldIDToName(int id, int penid) {
        CPENType pt = CPENManager.getType(penid, id);
        if (pt != null)
            return pt.display;
        if (penid != 0)
            return "" + id;
        // map the template id to a simple name
        switch (id) {
            case 1:
                return "IN_BYTES";
            case 2:
                return "IN_PKTS";
            case 3:
                return "FLOWS";
            case 4:
                return "PROTOCOL";
            case 5:
                return "SRC_TOS";
            case 6:
                return "TCP_FLAGS";
            case 7:
                return "L4_SRC_PORT";
            case 8:
                return "IPV4_SRC_ADDR";
            case 9:
                return "SRC_MASK";
            case 10:
                return "INPUT_SNMP";
            case 11:
                return "L4_DST_PORT";
            case 12:
                return "IPV4_DST_ADDR";
            case 13:
                return "DST_MASK";
            case 14:
                return "OUTPUT_SNMP";
            case 15:
                return "IPV4_NEXT_HOP";
            case 16:
                return "SRC_AS";
            case 17:
                return "DST_AS";
            case 18:
                return "BGP_IPV4_NEXT_HOP";
            case 19:
                return "MUL_DST_PKTS";
            case 20:
                return "MUL_DST_BYTES";
            case 21:
                return "LAST_SWITCHED";
            case 22:
                return "FIRST_SWITCHED";
            case 23:
                return "OUT_BYTES";
            case 24:
                return "OUT_PKTS";
            case 25:
                return "MIN_PKT_LNGTH";
            case 26:
                return "MAX_PKT_LNGTH";
            case 27:
                return "IPV6_SRC_ADDR";
            case 28:
                return "IPV6_DST_ADDR";
            case 29:
                return "IPV6_SRC_MASK";
            case 30:
                return "IPV6_DST_MASK";
            case 31:
                return "IPV6_FLOW_LABEL";
            case 32:
                return "ICMP_TYPE";
            case 33:
                return "MUL_IGMP_TYPE";
            case 34:
                return "SAMPLING_INTERVAL";
            case 35:
                return "SAMPLING_ALGORITHM";
            case 36:
                return "FLOW_ACTIVE_TIMEOUT";
            case 37:
                return "FLOW_INACTIVE_TIMEOUT";
            case 38:
                return "ENGINE_TYPE";
            case 39:
                return "ENGINE_ID";
            case 40:
                return "TOTAL_BYTES_EXP";
            case 41:
                return "TOTAL_PKTS_EXP";
            case 42:
                return "TOTAL_FLOWS_EXP";
            case 43:
                return "*Vendor Proprietary*";
            case 44:
                return "IPV4_SRC_PREFIX";
            case 45:
                return "IPV4_DST_PREFIX";
            case 46:
                return "MPLS_TOP_LABEL_TYPE";
            case 47:
                return "MPLS_TOP_LABEL_IP_ADDR";
            case 48:
                return "FLOW_SAMPLER_ID";
            case 49:
                return "FLOW_SAMPLER_MODE";
            case 50:
                return "FLOW_SAMPLER_RANDOM_INTERVAL";
            case 51:
                return "*Vendor Proprietary*";
            case 52:
                return "MIN_TTL";
            case 53:
                return "MAX_TTL";
            case 54:
                return "IPV4_IDENT";
            case 55:
                return "DST_TOS";
            case 56:
                return "IN_SRC_MAC";
            case 57:
                return "OUT_DST_MAC";
            case 58:
                return "SRC_VLAN";
            case 59:
                return "DST_VLAN";
            case 60:
                return "IP_PROTOCOL_VERSION";
            case 61:
                return "DIRECTION";
            case 62:
                return "IPV6_NEXT_HOP";
            case 63:
                return "BPG_IPV6_NEXT_HOP";
            case 64:
                return "IPV6_OPTION_HEADERS";
            case 65:
                return "*Vendor Proprietary*";
            case 66:
                return "*Vendor Proprietary*";
            case 67:
                return "*Vendor Proprietary*";
            case 68:
                return "*Vendor Proprietary*";
            case 69:
                return "*Vendor Proprietary*";
            case 70:
                return "MPLS_LABEL_1";
            case 71:
                return "MPLS_LABEL_2";
            case 72:
                return "MPLS_LABEL_3";
            case 73:
                return "MPLS_LABEL_4";
            case 74:
                return "MPLS_LABEL_5";
            case 75:
                return "MPLS_LABEL_6";
            case 76:
                return "MPLS_LABEL_7";
            case 77:
                return "MPLS_LABEL_8";
            case 78:
                return "MPLS_LABEL_9";
            case 79:
                return "MPLS_LABEL_10";
            case 80:
                return "IN_DST_MAC";
            case 81:
                return "OUT_SRC_MAC";
            case 82:
                return "IF_NAME";
            case 83:
                return "IF_DESC";
            case 84:
                return "SAMPLER_NAME";
            case 85:
                return "IN_ PERMANENT _BYTES";
            case 86:
                return "IN_ PERMANENT _PKTS";
            case 87:
                return "Vendor Proprietary";
            case 88:
                return "FRAGMENT_OFFSET";
            case 89:
                return "FORWARDING STATUS";
            case 90:
                return "MPLS PAL RD";
            case 91:
                return "MPLS PREFIX LEN";
            case 92:
                return "SRC TRAFFIC INDEX";
            case 93:
                return "DST TRAFFIC INDEX";
            case 94:
                return "APPLICATION DESCRIPTION";
            case 95:
                return "APPLICATION TAG";
            case 96:
                return "APPLICATION NAME";
            case 98:
                return "postipDiffServCodePoint";
            case 99:
                return "replication factor";
            case 100:
                return "DEPRECATED";
            case 102:
                return "layer2packetSectionOffset";
            case 103:
                return "layer2packetSectionSize";
            case 104:
                return "layer2packetSectionData";
            case 136:
                return "flow_end_reason";
            case 147:
                return "wlanSSID";
            case 148:
                return "FlowID";
            case 152:
                return"flowStartTimeMilliseconds";

            case 153:
                return "flowEndTimeMilliseconds";
            case 163:
                return "flowEndReason";
            case 176:
                return "ICMP_IPV4_TYPE";
            case 177:
                return "ICMP_IPV4_CODE";
            case 178:
                return "ICMP_IPV6_TYPE";
            case 179:
                return "ICMP_IPV6_CODE";
            case 180:
                return "UDP_SRC_PORT";
            case 181:
                return "UDP_DST_PORT";
            case 182:
                return "TCP_SRC_PORT";
            case 183:
                return "TCP_DST_PORT";
            case 194:
                return "ip_tos";
            case 195:
                return "ipDiffServCodePoint";
            case 210:
                return "paddingOctets";
            case 225:
                return"postNATSourceIPv4Address";
            case 226:
                return "postNATDestinationIPv4Address";
            case 227:
                return "postNAPTsourceTransportPort";
            case 228:
                return"postNAPTdestinationTransportPort";
            case 229:
                return "natOriginatingAddressRealm";
            case 230:
                return "natEvent";
            case 231:
                return "initiatorOctets";
            case 232:
                return"responderOctets";
            case 233:
                return "firewallEvent";
            case 235:
                return "ingressVRFID";
            case 298:
                return "initiatorPkts";
            case 299:
                return"responderPkts";
            case 323:
                return"observationTimeMilliseconds";
            case 351:
                return "layer2SegmentId";
            case 365:
                return "staMacAddress";
            case 366:
                return "staIPv4Address";
            case 367:
                return "wtpMacAddress";
            case 371:
                return "userName";
            case 33000:
                return "INGRESS_ACL_ID";
            case 33001:
                return "EGRESS_ACL_ID";
            case 33002:
                return "fw_ext_event";
            case 40000:
                return "AAA_USERNAME";
            case 40001:
                return "XLATE_SRC_ADDR_IPV4";
            case 40002:
                return "XLATE_DST_ADDR_IPV4";
            case 40003:
                return "XLATE_SRC_PORT";
            case 40004:
                return "XLATE_DST_PORT";
            case 40005:
                return "fw_event";
            case 56701:
                return "PA_APPID";
            case 56702:
                return "PA_USERID";

            // Ids missing from the table, such as 97 or 101, return the id as text, the same as
            // the non-zero pen path.
            default:
                return "" + id;
        }
    }

    /**
     * Set the array for specific field
     *
     * @param flowtemplid    - template id
     * @param ftype          - type of field
     * @param fieldpos       - position of the field in the template
     * @param len            - length
     * @param offsetinrecord - offset in the record
     */
    void set(int flowtemplid, int ftype, int fieldpos, int len, int offsetinrecord) {
        // length grows on every call whatever the type, including the scope pseudo type and
        // unknown types, so it equals the record size only if set runs exactly once per field.
        // Types 8, 12, 7 and 11 with lengths 4, 4, 2 and 2 give 12. fieldpos must be below
        // flowfields.length, or the assignment throws ArrayIndexOutOfBoundsException.
        length += len;
        switch (ftype) {
           // Scope fields arrive with the pseudo type -2 so they share this switch with ordinary
           // fields, and -2 is what gets stored as their type.
           case -2:
                // scope
                scope[2] = ftype;
                scope[1] = len;
                scope[0] = offsetinrecord;
                flowfields[fieldpos] = scope;
                break;
            // ipv4 srcaddress
            case 8:
                // Each named case writes type, length and offset into its slot and then puts that
                // same array at fieldpos; the slot is reused, not copied.
                srcadd[2] = ftype;
                srcadd[1] = len;
                srcadd[0] = offsetinrecord;
                flowfields[fieldpos] = srcadd;
                break;
            // Type 27 shares srcadd with type 8, so later reads find one source address slot for
            // either IPv4 or IPv6. A template carrying both ends with both rows pointing at the
            // slot as it was last written.
            case 27:
                srcadd[2] = ftype;
                srcadd[1] = len;
                srcadd[0] = offsetinrecord;
                flowfields[fieldpos] = srcadd;
                break;
            //ipv4 dst address
            case 12:
                dstadd[2] = ftype;
                dstadd[1] = len;
                dstadd[0] = offsetinrecord;
                flowfields[fieldpos] = dstadd;
                break;
            case 28:
                dstadd[2] = ftype;
                dstadd[1] = len;
                dstadd[0] = offsetinrecord;
                flowfields[fieldpos] = dstadd;
                break;
            // source port
            case 7:
                srcport[2] = ftype;
                srcport[1] = len;
                srcport[0] = offsetinrecord;
                flowfields[fieldpos] = srcport;
                break;
            // dst port
            case 11:
                dstport[2] = ftype;
                dstport[1] = len;
                dstport[0] = offsetinrecord;
                flowfields[fieldpos] = dstport;
                break;

            // pkts
            case 299:
                // Type 299 goes to pktsTotal, while 298 and 2 go to pkts further down.
                pktsTotal[2] = ftype;
                pktsTotal[1] = len;
                pktsTotal[0] = offsetinrecord;
                flowfields[fieldpos] = pktsTotal;
                break;
            // Types 231, 12346 and 1 all land in bytes; 232, 85 and 12347 land in bytesTotal.
            case 231:
                bytes[2] = ftype;
                bytes[1] = len;
                bytes[0] = offsetinrecord;
                flowfields[fieldpos] = bytes;
                break;
            case 232:
                bytesTotal[2] = ftype;
                bytesTotal[1] = len;
                bytesTotal[0] = offsetinrecord;
                flowfields[fieldpos] = bytesTotal;
                break;
            case 323:
                observationTime[2] = ftype;
                observationTime[1] = len;
                observationTime[0] = offsetinrecord;
                flowfields[fieldpos] = observationTime;
                // Lets readers know a 323 observation timestamp is present in each record.
                doObservationTime =true;
                break;
            case 85:
                bytesTotal[2] = ftype;
                bytesTotal[1] = len;
                bytesTotal[0] = offsetinrecord;
                flowfields[fieldpos] = bytesTotal;
                break;
            case 12346:
                bytes[2] = ftype;
                bytes[1] = len;
                bytes[0] = offsetinrecord;
                flowfields[fieldpos] = bytes;
                break;
            case 12347:
                bytesTotal[2] = ftype;
                bytesTotal[1] = len;
                bytesTotal[0] = offsetinrecord;
                flowfields[fieldpos] = bytesTotal;
                break;
            // packets
            case 298:
                pkts[2] = ftype;
                pkts[1] = len;
                pkts[0] = offsetinrecord;
                flowfields[fieldpos] = pkts;
                break;

            case 2:
                pkts[2] = ftype;
                pkts[1] = len;
                pkts[0] = offsetinrecord;
                flowfields[fieldpos] = pkts;
                break;
            // bytes
            case 1:
                bytes[2] = ftype;
                bytes[1] = len;
                bytes[0] = offsetinrecord;
                flowfields[fieldpos] = bytes;
                break;
            // flow id
            case 148:
                flowid[2] = ftype;
                flowid[1] = len;
                flowid[0] = offsetinrecord;
                flowfields[fieldpos] = flowid;
                break;
            case 152:
                flowStart[2] = ftype;
                flowStart[1] = len;
                flowStart[0] = offsetinrecord;
                flowfields[fieldpos] = flowStart;
                break;

            case 153:
                flowEnd[2] = ftype;
                flowEnd[1] = len;
                flowEnd[0] = offsetinrecord;
                flowfields[fieldpos] = flowEnd;
                break;

            case 10:
                inif[2] = ftype;
                inif[1] = len;
                inif[0] = offsetinrecord;
                flowfields[fieldpos] = inif;
                break;

            case 58:
                inif[2] = ftype;
                inif[1] = len;
                inif[0] = offsetinrecord;
                flowfields[fieldpos] = inif;
                break;

            case 48:
                samplerid[2] = ftype;
                samplerid[1] = len;
                samplerid[0] = offsetinrecord;
                flowfields[fieldpos] = samplerid;
                break;

            case 33002:
                fwextcode[2] = ftype;
                fwextcode[1] = len;
                fwextcode[0] = offsetinrecord;
                flowfields[fieldpos] = fwextcode;
                break;


            // Type 147 is stored in fwextcode, the same slot that type 33002 uses.
            case 147:
                fwextcode[2] = ftype;
                fwextcode[1] = len;
                fwextcode[0] = offsetinrecord;
                flowfields[fieldpos] = fwextcode;
                break;

            case 95:
                nbarappid[2] = ftype;
                nbarappid[1] = len;
                nbarappid[0] = offsetinrecord;
                flowfields[fieldpos] = nbarappid;
                break;

            case 96:
                nbarappname[2] = ftype;
                nbarappname[1] = len;
                nbarappname[0] = offsetinrecord;
                flowfields[fieldpos] = nbarappname;
                break;

            case 61:
                direction[2] = ftype;
                direction[1] = len;
                direction[0] = offsetinrecord;
                flowfields[fieldpos] = direction;
                break;

            case 225:
                srcaddnat[2] = ftype;
                srcaddnat[1] = len;
                srcaddnat[0] = offsetinrecord;
                flowfields[fieldpos] = srcaddnat;
                break;

            case 40001:
                srcaddnat[2] = ftype;
                srcaddnat[1] = len;
                srcaddnat[0] = offsetinrecord;
                flowfields[fieldpos] = srcaddnat;
                break;

            case 226:
                dstaddnat[2] = ftype;
                dstaddnat[1] = len;
                dstaddnat[0] = offsetinrecord;
                flowfields[fieldpos] = dstaddnat;
                break;
            case 40002:
                dstaddnat[2] = ftype;
                dstaddnat[1] = len;
                dstaddnat[0] = offsetinrecord;
                flowfields[fieldpos] = dstaddnat;
                break;

            case 227:
                srcportnat[2] = ftype;
                srcportnat[1] = len;
                srcportnat[0] = offsetinrecord;
                flowfields[fieldpos] = srcportnat;
                break;
            case 40003:
                srcportnat[2] = ftype;
                srcportnat[1] = len;
                srcportnat[0] = offsetinrecord;
                flowfields[fieldpos] = srcportnat;
                break;

            case 228:
                dstportnat[2] = ftype;
                dstportnat[1] = len;
                dstportnat[0] = offsetinrecord;
                flowfields[fieldpos] = dstportnat;
                break;
            case 40004:
                dstportnat[2] = ftype;
                dstportnat[1] = len;
                dstportnat[0] = offsetinrecord;
                flowfields[fieldpos] = dstportnat;
                break;

            case 233:
                fwevent[2] = ftype;
                fwevent[1] = len;
                fwevent[0] = offsetinrecord;
                flowfields[fieldpos] = fwevent;
                break;

            case 40005:
                fwevent[2] = ftype;
                fwevent[1] = len;
                fwevent[0] = offsetinrecord;
                flowfields[fieldpos] = fwevent;
                break;

            case 16:
                srcas[2] = ftype;
                srcas[1] = len;
                srcas[0] = offsetinrecord;
                flowfields[fieldpos] = srcas;
                break;
            case 17:
                dstas[2] = ftype;
                dstas[1] = len;
                dstas[0] = offsetinrecord;
                flowfields[fieldpos] = dstas;
                break;

            case 371:
                userid[2] = ftype;
                userid[1] = len;
                userid[0] = offsetinrecord;
                flowfields[fieldpos] = userid;
                break;

            case 40000:
                userid[2] = ftype;
                userid[1] = len;
                userid[0] = offsetinrecord;
                flowfields[fieldpos] = userid;
                break;


            case 14:
                outif[2] = ftype;
                outif[1] = len;
                outif[0] = offsetinrecord;
                flowfields[fieldpos] = outif;
                break;

            case 59:
                outif[2] = ftype;
                outif[1] = len;
                outif[0] = offsetinrecord;
                flowfields[fieldpos] = outif;
                break;


            case 15:  // ip next hop
                nexthop[2] = ftype;
                nexthop[1] = len;
                nexthop[0] = offsetinrecord;
                flowfields[fieldpos] = nexthop;
                break;
            case 18:
                nexthop[2] = ftype;
                nexthop[1] = len;
                nexthop[0] = offsetinrecord;
                flowfields[fieldpos] = nexthop;
                break;

            case 63:
                nexthop[2] = ftype;
                nexthop[1] = len;
                nexthop[0] = offsetinrecord;
                flowfields[fieldpos] = nexthop;
                break;
            case 21:
                lastseen[2] = ftype;
                lastseen[1] = len;
                lastseen[0] = offsetinrecord;
                flowfields[fieldpos] = lastseen;
                 // Only type 21 raises doFirstLastseen; type 22 below fills firstseen without
                 // touching it.
                 doFirstLastseen =true;
                break;
            case 22:
                firstseen[2] = ftype;
                firstseen[1] = len;
                firstseen[0] = offsetinrecord;
                flowfields[fieldpos] = firstseen;
                break;

            case 365:
               // Type 365 sets stationMac and fills srcmac; type 367 below fills dstmac.
               stationMac = true;
                srcmac[2] = ftype;
                srcmac[1] = len;
                srcmac[0] = offsetinrecord;
                flowfields[fieldpos] = srcmac;
                break;


            case 366:
                // Type 366 shares srcadd with types 8 and 27, and staIPV4Address records that the
                // address came from this type.
                staIPV4Address = true;
                srcadd[2] = ftype;
                srcadd[1] = len;
                srcadd[0] = offsetinrecord;
                flowfields[fieldpos] = srcadd;
                break;

            case 367:
                dstmac[2] = ftype;
                dstmac[1] = len;
                dstmac[0] = offsetinrecord;
                flowfields[fieldpos] = dstmac;
                break;

            case 56701:
                appid[2] = ftype;
                appid[1] = len;
                appid[0] = offsetinrecord;
                flowfields[fieldpos] = appid;
                break;

            // Type 56702 shares userid with types 371 and 40000.
            case 56702:
                userid[2] = ftype;
                userid[1] = len;
                userid[0] = offsetinrecord;
                flowfields[fieldpos] = userid;
                break;

            case 4:
                proto[2] = ftype;
                proto[1] = len;
                proto[0] = offsetinrecord;
                flowfields[fieldpos] = proto;
                break;

            case 5:
                tos[2] = ftype;
                tos[1] = len;
                tos[0] = offsetinrecord;
                flowfields[fieldpos] = tos;
                break;

            case 6:
                flags[2] = ftype;
                flags[1] = len;
                flags[0] = offsetinrecord;
                flowfields[fieldpos] = flags;
                break;

            default:
                // Types without a named slot get a fresh triple, so they can be reached only by
                // position in flowfields or through hasFields.
                flowfields[fieldpos] = new int[]{offsetinrecord, len, ftype};
                break;
        }
    }

    /**
     * Returns true only if every listed type appears in the template, and an empty array gives
     * true. Each lookup scans all rows, so the cost is the list size times the field count.
     */
    boolean hasAllFields(int[] eventTypesField) {
         for (int i =0; i < eventTypesField.length; i++) {
             if (!hasFields(eventTypesField[i])) return false;
         }
        return  true;
    }

    /**
     * Compares only the type column. Because rows start at {0,0,0}, asking for type 0 matches any
     * position set has not filled, and asking for -2 matches a scope field.
     */
    boolean hasFields(int eventTypesField) {
        for (int j = 0; j < flowfields.length; j++) {
            if (flowfields[j][2]== eventTypesField) {
                return true;
            }
        }

        return  false;
    }
}
