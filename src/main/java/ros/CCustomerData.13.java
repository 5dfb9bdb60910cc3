package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.servers.CNetflow;
import ros.servers.CNetflowIPFIX;
import ros.servers.CNetflowV1;
import ros.servers.CNetflowV2;
import ros.servers.CNetflowV5;
import ros.servers.CNetflowV7;
import ros.servers.CNetflowV9_2;
import ros.servers.CSFlowV5;

public class CCustomerData {

    public static final Vector<CMail> mailQueue = new Vector<CMail>(10);
    public static ROS ros;
    private static final Logger log = Logger.getLogger("CCustomerData");
    public Vector<CProfiler> profilers;
    String mailTo;
    public long sentMails;
    HashMap<String, Long> alertedTimes;
    public ConcurrentHashMap<Integer, CInterfaceList> interfaceLists = new ConcurrentHashMap<>();
    public ConcurrentHashMap<BigInteger, CDevice> devices;

    void getConfigurationForProfiles(JSONObject response) {

        JSONArray jsa = new JSONArray();
        for (CProfiler entry : this.profilers) {
            jsa.put(entry.toJSON());
        }

        log.debug(jsa);
        response.put("Profiles", jsa);
    }

    /**
     * Profiling stats are written on a new thread per call, so the caller never waits on it.
     */
    public void saveProfilingStats(long modTime) {
        Runnable r = new MyProfilingReporter(this, modTime);
        new Thread(r).start();
    }

    /**
     * Profilers are keyed by their id as text.
     */
    public JSONObject getProfilersJSON() {
        JSONObject jsa = new JSONObject();
        for (CProfiler entry : this.profilers) {
            jsa.put(entry.id + "", entry.toJSONShort());
        }

        return jsa;
    }

    /**
     * Rate-limits alerts per exact message text: a message mails again only once its last send is
     * older than 4 hours (4 * 60 * 60 * 1000 = 14,400,000 ms). Any other text, even a
     * one-character change, mails at once.
     */
    public void systemAlert(String alertmessage) {
        try {
            //if it has never been sent, or at least 4 hours ago, send a new warning.
            if (!alertedTimes.containsKey(alertmessage) || (alertedTimes.get(alertmessage) < System.currentTimeMillis() - 4 * 60 * 60 * 1000L)) {
                alertedTimes.put(alertmessage, System.currentTimeMillis());
                mailQueue.add(new CMail(mailTo, "Valletia System Alert", alertmessage));
                sentMails++;
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            log.warn(mailTo);
            log.warn(mailQueue);
            log.warn(alertedTimes);
            log.warn(alertmessage);
        }
    }

    /**
     * Zeroes every per-device timing counter; devices added concurrently may or may not be
     * visited, since the iterator walks a live ConcurrentHashMap view.
     */
    public void clearTimedStats() {
        CDevice device = null;
        Iterator<CDevice> elements = devices.values().iterator();
        while (elements.hasNext()) {
            device = elements.next();
            device.statstimerAppid = 0;
            device.statstimerDup = 0;
            device.statstimerIP = 0;
            device.statstimerTG = 0;
            device.statstimerFPR = 0;
            device.statstimerBL = 0;
            device.statstimerSyn = 0;
            device.statstimerProfiler = 0;
            device.statstimerStore = 0;
            device.statstimerUser = 0;
        }
    }

    /**
     * Buckets summaryfpr rows by rounding firstseen down to a multiple of tw.getModder(); with a
     * modder of 300, firstseen 1000 falls into bucket 900. Time bounds are half-open: start
     * included, end excluded.
     */
    public JSONObject getFPRSummary(JSONObject request, CTimeWindow tw) {

        StringBuilder sb = new StringBuilder("select device,server,port, firstseen-(firstseen%" + tw.getModder() + ") as afirstseen,min(min)::int as minresponse,avg(avg)::int as avgresponse,max(max)::int as maxresponse,min(clients)::int as minclients,avg(clients)::int as avgclients,max(clients)::int as maxclients, min(flows)::int as minflows,avg(flows)::int as avgflows,max(flows)::int as maxflows from summaryfpr where  ");
        sb.append(" firstseen>=?");
        sb.append(" and firstseen<? ");
        log.debug("processInterfaces:" + request + " " + sb);
        ArrayList<Object> pre = new ArrayList<>();
        pre.add(tw.starttime);
        pre.add(tw.endtime);
        // Only the first element of each filter array is used; further devices, servers or ports
        // are ignored here.
        if (request.has("device")) {
            sb.append(" and device=?");
            pre.add(CROSUtils.inet_atob(request.getJSONArray("device").getString(0)));
        }

        if (request.has("server")) {
            sb.append(" and server=?");
            pre.add(CROSUtils.inet_atob(request.getJSONArray("server").getString(0)));
        }
        if (request.has("port")) {
            sb.append(" and port=?");
            pre.add(Integer.parseInt(request.getJSONArray("port").getString(0)));
        }

        log.debug("getFPRsummary:" + request + " " + sb);
        // Grouping is appended after the optional filters so every where clause stays before it.
        sb.append(" group by device,server,port,afirstseen order by device,server,port,afirstseen asc");
        return ros.databaseManager.getJsonArrayResults(this, sb.toString(), pre.toArray(), -1, -1);
    }

    /**
     * Same as getFPRSummary but aggregated across all devices, so there is no device filter or
     * column.
     */
    public JSONObject getFPRSummarySingle(JSONObject request, CTimeWindow tw) {

        StringBuilder sb = new StringBuilder("select server,port, firstseen-(firstseen%" + tw.getModder() + ") as afirstseen,min(min)::int as minresponse,avg(avg)::int as avgresponse,max(max)::int as maxresponse,min(clients)::int as minclients,avg(clients)::int as avgclients,max(clients)::int as maxclients, min(flows)::int as minflows,avg(flows)::int as avgflows,max(flows)::int as maxflows from summaryfpr where  ");
        sb.append(" firstseen>=?");
        sb.append(" and firstseen<? ");
        log.debug("processInterfaces:" + request + " " + sb);
        ArrayList<Object> pre = new ArrayList<>();
        pre.add(tw.starttime);
        pre.add(tw.endtime);

        if (request.has("server")) {
            sb.append(" and server=?");
            pre.add(CROSUtils.inet_atob(request.getJSONArray("server").getString(0)));
        }
        if (request.has("port")) {
            sb.append(" and port=?");
            pre.add(Integer.parseInt(request.getJSONArray("port").getString(0)));
        }

        log.debug("getFPRsummary:" + request + " " + sb);
        sb.append(" group by server,port,afirstseen order by server,port,afirstseen asc");
        return ros.databaseManager.getJsonArrayResults(this, sb.toString(), pre.toArray(), -1, -1);
    }

    /**
     * Unlike the summaries, this range includes endtime, and every element of each filter array
     * goes into an in() list. Values are appended into the SQL text rather than bound, and port
     * values must be JSON integers.
     */
    public JSONObject getFPROverview(JSONObject request, CTimeWindow tw) {
        StringBuilder sb = new StringBuilder("select device,server,port,min(min)::int,avg(avg)::int,max(max)::int,max(clients)::int, max(flows)::int from summaryfpr where  ");
        sb.append(" firstseen>=" + tw.starttime);
        sb.append(" and firstseen<=" + tw.endtime);
        log.debug("processInterfaces:" + request + " " + sb);
        if (request.has("device")) {
            sb.append(" and device in(");
            JSONArray jsa = request.getJSONArray("device");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }

        if (request.has("server")) {
            sb.append(" and server in(");
            JSONArray jsa = request.getJSONArray("server");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }

        if (request.has("port")) {
            sb.append(" and port in(");
            JSONArray jsa = request.getJSONArray("port");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(jsa.getInt(i));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }

        sb.append(" group by device,server,port order by device,server,port");
        log.debug("processFPROverview Where:" + sb.toString());
        log.debug("processFPROverview Where:" + request);
        Vector v = ros.databaseManager.getVectorFromDBKW2(sb.toString());

        // Builds device -> servers -> ports nesting keyed by dotted address and port text. Rows
        // arrive sorted by the group columns, and a repeated port keeps its first row.
        JSONObject d = new JSONObject();
        for (int i = 0; i < v.size(); i++) {

            Object[] o = (Object[]) v.elementAt(i);
            // Addresses come back as numeric values and are turned into BigInteger before
            // conversion to text.
            BigInteger dip = ((BigDecimal) o[0]).toBigInteger();
            String deviceip = CROSUtils.inet_btoa(dip);
            BigInteger sip = ((BigDecimal) o[1]).toBigInteger();
            String serverip = CROSUtils.inet_btoa(sip);
            int port = ((Number) o[2]).intValue();
            JSONObject thisDevice;
            if (!d.has(deviceip)) {
                thisDevice = new JSONObject()
                        .put("ipAddress", deviceip)
                        .put("ip", dip)
                        .put("servers", new JSONObject());
                d.put(deviceip, thisDevice);
            } else {
                thisDevice = d.getJSONObject(deviceip);
            }

            JSONObject thisServer;
            if (!thisDevice.getJSONObject("servers").has(serverip)) {
                thisServer = new JSONObject()
                        .put("ipAddress", serverip)
                        .put("ip", sip)
                        .put("ports", new JSONObject());
                thisDevice.getJSONObject("servers").put(serverip, thisServer);
            } else {
                thisServer = thisDevice.getJSONObject("servers").getJSONObject(serverip);
            }

            if (!thisServer.getJSONObject("ports").has(port + "")) {
                JSONObject thisPort = new JSONObject()
                        .put("port", port)
                        .put("min", ((Number) o[3]).intValue())
                        .put("avg", ((Number) o[4]).intValue())
                        .put("max", ((Number) o[5]).intValue())
                        .put("maxclients", ((Number) o[6]).intValue())
                        .put("maxflows", ((Number) o[7]).intValue());
                thisServer.getJSONObject("ports").put(port + "", thisPort);
            }
        }
        return d;
    }

    /**
     * Requests for an unknown list id are silently ignored; errors are logged, not thrown.
     */
    public void updateInterfaceListAdd(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListAdd:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {

                interfaceLists.get(paramValueInt).add(paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Site entries are stored with a "__" prefix so they live in the same list as interfaces
     * without clashing with them; the remove counterpart adds the same prefix.
     */
    public void updateInterfaceListAddSite(int paramValueInt, int tgid, boolean loading) {
        try {
            log.debug("updateInterfaceListAddSite:" + paramValueInt + " " + tgid);
            if (interfaceLists.containsKey(paramValueInt)) {

                interfaceLists.get(paramValueInt).add("__" + tgid, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public void updateInterfaceListRemove(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListRemove:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {

                interfaceLists.get(paramValueInt).remove(paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public void updateInterfaceListRemoveSite(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListRemoveSite:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {

                interfaceLists.get(paramValueInt).remove("__" + paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Rebuilds the lists from interfacefilters; column order is id, added, addedby, displayname,
     * settings, and the constructor takes them as id, displayname, settings, addedby, added. The
     * settings column must hold JSON text.
     */
    private void loadInterfaceFilters() {
        Object[] o;
        Vector ress = ros.databaseManager.getVectorFromDBprepared("select id,added,addedby,displayname,settings from interfacefilters", null);
        for (int i = 0; i < ress.size(); i++) {
            o = (Object[]) ress.elementAt(i);
            CInterfaceList flowdevicesinterfaces = new CInterfaceList(
                    this,
                    ((Number) o[0]).intValue(),
                    (String) o[3],
                    new JSONObject((String) o[4]),
                    (String) o[2],
                    (Long) o[1]);
            interfaceLists.put(flowdevicesinterfaces.id, flowdevicesinterfaces);
        }
    }

    /**
     * New lists start with empty settings and are put in memory only; the constructor receives the
     * customer data and may store it.
     */
    public void addInterfaceList(String displayName, CUser user) {
        CInterfaceList flowdevicesinterfaces = new CInterfaceList(
                this,
                ros.databaseManager.getNewUniqueID(),
                displayName,
                new JSONObject("{}"),
                user.email,
                System.currentTimeMillis());
        interfaceLists.put(flowdevicesinterfaces.id, flowdevicesinterfaces);
    }

    /**
     * The row is deleted before the map entry, and only for ids already loaded in memory.
     */
    public void removeInterfaceList(int listid) {
        if (interfaceLists.containsKey(listid)) {
            ros.databaseManager.executePrepared("delete from interfacefilters where id=?", new Object[]{listid});
            interfaceLists.remove(listid);
        }
    }

    /**
     * Adds a flow exporter to the per-version ignore set and persists it. The set is checked
     * first, so a repeat request writes no duplicate row. The debug line runs before the parameter
     * check, so it indexes CNetflow.ignore even when version is absent.
     */
    public void ignoreDeviceFromProcessingThread(CUser thisUser, Hashtable params) {
        log.debug("ignoreDeviceFromProcessingThread " + CROSUtils.getParamValueInt(params, "version", 0) + " " + CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")) + " " + CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))));
        if (params.containsKey("version") && params.containsKey("ip")) {
            if (!CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")))) {
                CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].add(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")));
                ros.databaseManager.executePrepared("insert  into netflowignores (version,ip) values (?,?)", new Object[]{CROSUtils.getParamValueInt(params, "version", 0), CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))});
            }
        } else {
            log.warn("Not enough parameters");
        }

    }

    /**
     * Mirror of ignoreDeviceFromProcessingThread: removes the exporter from the in-memory ignore
     * set and deletes its row, but only if the set held it, so the table is not touched for
     * unknown entries.
     */
    public void unignoreDeviceFromProcessingThread(CUser thisUser, Hashtable params) {
        log.debug("unignoreDeviceFromProcessingThread " + CROSUtils.getParamValueInt(params, "version", 0) + " " + CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")) + " " + CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))));
        if (params.containsKey("version") && params.containsKey("ip")) {

            if (CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")))) {
                CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].remove(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")));
                ros.databaseManager.executePrepared("delete from netflowignores where version=? and ip=?", new Object[]{CROSUtils.getParamValueInt(params, "version", 0), CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))});
            }
        } else {
            log.warn("Not enough parameters");
        }

    }

    /**
     * Stops one processor thread on every listener whose port matches. The slot is cleared before
     * stop() is called, so the server sees the slot as empty from then on. Unlisted versions fall
     * through to default and do nothing; a thread index outside the array throws out of the
     * lambda.
     */
    public void resetDeviceProcessingThread(CUser thisUser, Hashtable params) {
        if (params.containsKey("version") && params.containsKey("port") && params.containsKey("thread")) {

            ros.servers.values().forEach((server) -> {
                int tempport = -1;
                if (server.port.contains(":")) {
                    String temp[] = server.port.split(":");
                    tempport = Integer.parseInt(temp[1]);
                } else {
                    tempport = Integer.parseInt(server.port);
                }

                if (tempport == CROSUtils.getParamValueInt(params, "port", -1)) {

                    // Version numbers map to processor arrays: 1, 2, 5, 7 and 9 are NetFlow, 10 is
                    // IPFIX and 15 is sFlow v5.
                    switch (CROSUtils.getParamValueInt(params, "version", -1)) {
                        case 1:
                            if (server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV1 t = server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 2:
                            if (server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV2 t = server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 5:
                            if (server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV5 t = server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 7:
                            if (server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV7 t = server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 9:
                            if (server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV9_2 t = server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 10:
                            if (server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowIPFIX t = server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 15:
                            if (server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CSFlowV5 t = server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

}
