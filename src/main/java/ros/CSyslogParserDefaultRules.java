/*
 * Checks syslog lines against a list of user matchers kept by id, and the first matcher whose
 * match(s) succeeds decides what is built. Depending on the matcher type, the captured groups
 * become a forward and reverse pair of flow records, a user-to-IP binding, or a syslog event, all
 * written into the shared customer data. Flow pairs are checked against the blacklists, with a
 * whitelist hit on either address suppressing the event, and are then profiled and stored on the
 * device. The record builders read groups from m.m, so they rely on match having just run m.match
 * on the same line.
 */
package ros;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CSyslogParserDefaultRules {

    private static final Logger log = Logger.getLogger("CSyslogParserDefaultRules");

    Vector<CSyslogMatcherUser> matchers = new Vector<>();
    CCustomerData customerData;

    CSyslogParserDefaultRules(CCustomerData customerData) {
        this.customerData = customerData;
    }

    /**
     * Replaces any matcher with the same id, so a re-added matcher moves to the end of the list
     * and is tried last. The break matters: removing from the Vector and then continuing the
     * for-each would throw ConcurrentModificationException.
     */
    public void add(CSyslogMatcherUser m) {
        for (CSyslogMatcherUser m2 : matchers) {
            if (m.id == m2.id) {
                matchers.remove(m2);
                break;
            }
        }
        matchers.add(m);
    }

    /**
     * True if any whitelist entry's match accepts this device and address. An empty whitelist
     * gives false.
     */
    private boolean whiteListHit(CDevice d, BigInteger add) {
        return (customerData.ros.whitelist.entrySet().stream().anyMatch(e -> e.getValue().match(d, add)));
    }

    /**
     * Matchers are tried in list order and the first hit ends the search. It returns true even
     * when building the record threw, because those exceptions are dropped here. An exception from
     * the matching itself or from the event path is logged, and the method returns false.
     */
    boolean match(BigInteger deviceIP, String s) {
        try {
            for (CSyslogMatcherUser m : matchers) {
                if (m.match(s)) {
                    // Flow and user records are built only when more than one field is mapped.
                    // Events are handled below whatever the field count.
                    if (m.matcher.syslogFieldMatcher.size() > 1) {
                        // type 0: flows, type 1: users
                        if (m.matcher.type == 0) {
                            try {
                                createFlowRecord(deviceIP, m, System.currentTimeMillis());
                            } catch (Exception exp) {
                            }
                        } else if (m.matcher.type == 1) {
                            try {
                                createUserRecord(deviceIP, System.currentTimeMillis(), m);
                            } catch (Exception exp) {
                            }
                        }
                    }
                    // type 2: events
                    if (m.matcher.type == 2) {
                        createEventRecord(m);
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
        return false;
    }

    public Vector<CSyslogMatcherUser> getMatchers() {
        return matchers;
    }

    /**
     * Linear scan by id that returns null when no matcher has that id.
     */
    public CSyslogMatcherUser getMatcher(int id) {
        for (CSyslogMatcherUser m : matchers) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /**
     * Uses the iterator's own remove so that every matcher with this id can be dropped during the
     * scan.
     */
    void remove(int id) {
        Iterator<CSyslogMatcherUser> i = matchers.iterator();
        while (i.hasNext()) {
            CSyslogMatcherUser cLM = i.next();
            if (cLM.getId() == id) {
                i.remove();
            }
        }
    }

    /**
     * Scratch text for the captured group being handled. It is overwritten several times in each
     * createFlowRecord call.
     */
    String tempForFlowRecord;

    /**
     * Builds the forward record t from the captured fields, derives the reverse record n by
     * swapping the endpoints, raises blacklist events, and then profiles and stores both on the
     * device.
     */
    private void createFlowRecord(BigInteger srcIP, CSyslogMatcherUser m, long now) {
        CFlowRecord t;
        CDevice d;
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_device)) {
            // When the line names a device, its captured text is converted with inet_atob and used
            // instead of the packet's source address.
            d = customerData.getDevice(CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_device))), 5, now);
        } else {
            d = customerData.getDevice(srcIP, 5, now);
        }
        d.syslog = true;
        t = new CFlowRecord();
        t.meta = new JSONObject();
        t.now = now;
        t.macsrc = 0;
        t.macdst = 0;

        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_duration)) {
            t.duration = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_duration)));
        } else {
            t.starttime = now - 1;
        }
        // The start time is worked back from the duration, for example now 10000 and duration 300
        // give 9700.
        t.starttime = now - t.duration;
        t.device = d;

        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_nexthop)) {
            t.nexthop = CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_nexthop)));
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcas)) {
            t.srcas = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcas)));
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstas)) {
            t.dstas = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstas)));
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_fpr)) {
            t.spare = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_fpr)));
        }
        // Byte count prefers the source-bytes field, then the generic bytes field, and otherwise
        // defaults to 1000.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcbytes)) {
            t.bytes = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcbytes)));

        } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_bytes)) {
            t.bytes = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_bytes)));
        } else {
            t.bytes = 1000;
        }
        // A source MAC is taken only from an already known address with a non-zero last-seen MAC.
        // The source port is read only when the source IP was captured.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip)) {
            t.srcadd = CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcip)));
            CIPAddress known = customerData.allIPs.get(t.srcadd);
            if (known != null && known.lastSeenL3MAC != 0) {
                t.macsrc = known.lastSeenL3MAC;
            }
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcport)) {
                t.srcport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcport)));
            }
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstip)) {
            t.dstadd = CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstip)));
            // The destination is registered with t.inif as it stands here, before the interface
            // fields further down are read.
            CIPAddress aip = customerData.addIPAddress(d.ip, t.inif, t.dstadd, now);
            aip.hasBeenSeenOn(t, "", "", t.inif, aip.lastSeen, customerData.ros.databaseManager);
            if (aip.lastSeenL3MAC != 0) {
                t.macdst = aip.lastSeenL3MAC;
            }
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstport)) {
                t.dstport = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstport)));
            }
        }
        // A numeric protocol wins. A protocol name is upper-cased and looked up in
        // protocolNumbers, and an unknown name leaves proto unchanged.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_protonum)) {
            t.proto = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_protonum)));
        } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_protoname)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_protoname)).toUpperCase();
            if (CROSUtils.protocolNumbers.containsKey(tempForFlowRecord)) {
                t.proto = CROSUtils.protocolNumbers.get(tempForFlowRecord);
            }
        }
        // The application id comes from the captured app name when present. Otherwise the device
        // derives it from the flow fields set so far.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_appname)) {
            t.appid = ROS.customerData.addFWEventToAppid(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_appname)));
        } else {
            t.appid = d.getAppID(t);
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcint)) { // USE IF NAME!!!
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcint));
            // The interface is keyed by the hash of its captured name, and its name is overwritten
            // only if it was not set by hand.
            CInterface inter = d.getInterface(tempForFlowRecord.hashCode());
            if (!inter.manualname) {
                inter.setIfName(tempForFlowRecord, true);
            }
            t.inif = inter.ifindex;
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstint)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstint));
            CInterface inter = d.getInterfaceFromSyslog(tempForFlowRecord.hashCode(), tempForFlowRecord);
            t.outif = inter.ifindex;
        }
        // Event and exit texts are trimmed and registered, and the flow keeps the codes that
        // customerData returns for them.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_eventtype)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_eventtype)).trim();
            t.fwevent = customerData.addFWEvent(tempForFlowRecord);
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_exittype)) {
            tempForFlowRecord = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_exittype)).trim();
            t.fwextcode = customerData.addFWExit(tempForFlowRecord);
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_url)) {
            t.url = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_url));
        }
        // The user is trimmed, stripped of tabs and lower-cased, and the domain is read only
        // alongside a user. A blank or absent user hands the flow to getSeenUser instead of
        // binding a user to the source address.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_user)) {
            t.user = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_user)).trim().replaceAll("\t", "").toLowerCase();
            if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_userdomain)) {
                t.domain = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_userdomain)).trim().replaceAll("\t", "").toLowerCase();
            }
            if (t.user.isEmpty()) {
                customerData.getSeenUser(t);
            } else {
                customerData.addUserToIP(t.device, t.srcadd, t.user, t.domain, now, true);
            }
        } else {
            customerData.getSeenUser(t);
        }
        // The source address is recorded once interface, user and domain are known.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip)) {
            CIPAddress aip = customerData.addIPAddress(d.ip, t.inif, t.srcadd, now);
            aip.hasBeenSeenOn(t, t.user, t.domain, t.inif, aip.lastSeen, customerData.ros.databaseManager);
        }
        // The reverse record mirrors t: addresses, ports, interfaces, MACs and AS numbers are
        // swapped. Both records share the same meta object, and the user and domain are copied
        // only when t has a user.
        CFlowRecord n = t.getClone();
        n.srcadd = t.dstadd;
        n.dstadd = t.srcadd;
        n.srcport = t.dstport;
        n.dstport = t.srcport;
        n.inif = t.outif;
        n.outif = t.inif;
        if (t.user != null) {
            n.user = t.user;
            n.domain = t.domain;
        }
        n.macsrc = t.macdst;
        n.macdst = t.macsrc;
        n.srcas = t.dstas;
        n.dstas = t.srcas;
        n.meta = t.meta;

        // A blacklisted source marks t with -11, and otherwise a blacklisted destination marks it
        // with -12. The same test on n sees the swapped addresses, so a blacklisted destination of
        // t gives -12 on t and -11 on n.
        if (customerData.ros.allBlacklists.containsKey(t.srcadd)) {
            boolean rc = true;
            if (whiteListHit(t.device, t.srcadd) || whiteListHit(t.device, t.dstadd)) {
                rc = false;
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(t.srcadd));
            }
            if (rc) {
                t.posture = -11;
                customerData.addEvent(-11, t);
            }
        } else if (customerData.ros.allBlacklists.containsKey(t.dstadd)) {
            boolean rc = true;
            if (whiteListHit(t.device, t.srcadd) || whiteListHit(t.device, t.dstadd)) {
                rc = false;
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(t.dstadd));
            }
            if (rc) {
                t.posture = -12;
                customerData.addEvent(-12, t);
            }
        }
        if (customerData.ros.allBlacklists.containsKey(n.srcadd)) {
            boolean rc = true;
            if (whiteListHit(t.device, t.srcadd) || whiteListHit(t.device, t.dstadd)) {
                rc = false;
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(t.srcadd));
            }
            if (rc) {
                n.posture = -11;
                customerData.addEvent(-11, n);
            }
        } else if (customerData.ros.allBlacklists.containsKey(n.dstadd)) {
            boolean rc = true;
            if (whiteListHit(t.device, t.srcadd) || whiteListHit(t.device, t.dstadd)) {
                rc = false;
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(t.dstadd));
            }
            if (rc) {
                n.posture = -12;
                customerData.addEvent(-12, n);
            }
        }
        // Packet counts are filled in after the blacklist events were raised. Packets default to
        // 1, and the reverse bytes and packets fall back to the forward values when their own
        // fields are absent.
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcpkts)) {
            t.packets = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcpkts)));
        } else if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_pkts)) {
            t.packets = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_pkts)));
        } else {
            t.packets = 1;
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstbytes)) {
            n.bytes = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstbytes)));
        } else {
            n.bytes = t.bytes;
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstpkts)) {
            n.packets = Integer.parseInt(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstpkts)));
        } else {
            n.packets = t.packets;
        }

        customerData.profile(t);
        customerData.profile(n);
        d.store(t, false);
        d.store(n, false);
        // Each syslog flow counts as two flows, and firstFlow is set only once, by the first flow
        // stored.
        d.flowCount += 2;
        if (d.firstFlow == 0) {
            d.firstFlow = now;
        }
    }

    /**
     * Binds the captured user to the captured IP on the chosen device. Unlike the flow path, the
     * user is not lower-cased here, and the ip and user fields are read without a containsKey
     * check.
     */
    private void createUserRecord(BigInteger srcIP, long now, CSyslogMatcherUser m) {

        CDevice d;
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_device)) {
            d = customerData.getDevice(CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_device))), 5, now);
        } else {
            d = customerData.getDevice(srcIP, 5, now);
        }
        if (m.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_userdomain)) {
            domain = m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_userdomain)).trim().replaceAll("\t", "");
        } else {
            domain = "";
        }
        customerData.addUserToIP(d, CROSUtils.inet_atob(m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_ip))),
                m.m.group(m.matcher.syslogFieldMatcher.get(CCustomerData.syslog_user)).trim().replaceAll("\t", ""),
                domain, System.currentTimeMillis(), true);

    }

    /**
     * Holds the domain for createUserRecord, and an empty string when no domain field is mapped.
     */
    String domain;

    private void createEventRecord(CSyslogMatcherUser m) {
        // Events are filed under the trigger type registered by name as "Syslog".
        customerData.addEventSyslog(ROS.triggertypesByName.get("Syslog"), m);
    }

}
