/*
 * Turns flagged flow records into stored and forwarded events. Producers call addEvent to append a
 * record to the Vector for its event type in eventVectors, and run drains those vectors every 100
 * ms through processAddedEvents. That method builds a JSON document for each blacklist hit and
 * passes it to addDNSToEventAndSubmit. addEventforProfiler builds profiler exception events and
 * submits them directly on the caller's thread. Submission fires the trigger manager, sends syslog
 * and mail where their flags allow, and appends a tab-separated row to a bounded saved-table
 * buffer, with the JSON in the data column and GeoIP location in the last four columns.
 */
package ros;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.Location;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CEventHandler implements Runnable {

        private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CEventHandler.class.getSimpleName());

        ROS ros;

        /**
         * Stays null when the GeoLite2 city file cannot be opened; getLocationString then writes
         * empty location fields.
         */
        DatabaseReader geoipdb;

        CEventHandler(ROS ros) {

                this.ros = ros;
                try {
                        // Opens resourceLocation/prepos/GeoLite2-City.mmdb, with a CHMCache in
                        // front of the reader for repeated reads.
                        geoipdb = new DatabaseReader.Builder(new File(ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "GeoLite2-City.mmdb")).withCache(new CHMCache()).build();
                } catch (IOException ex) {
                        // A failed open is only logged, so the handler still runs, just without
                        // location data.
                        java.util.logging.Logger.getLogger(CEventHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
        }

        @Override
        public void run() {
                while (ROS.keepRunning) {
                        try {

                                processAddedEvents();
                                // Sleeps 100 ms between drains; an interrupt is logged and the
                                // loop continues while keepRunning holds.
                                Thread.sleep(100);
                        } catch (InterruptedException ex) {
                                java.util.logging.Logger.getLogger(CDatabaseManager.class.getName()).log(Level.SEVERE, null, ex);
                        }
                }

        }

        /**
         * Returns the last four row columns, each preceded by a tab: country ISO code, subdivision
         * name, latitude and longitude. A null geoipdb, an I/O error or a GeoIP error such as an
         * unknown address gives the fallback, which has an empty country and division and 0 for
         * both coordinates. A null code or name from the reader is written as the text null by the
         * string concatenation.
         */
        String getLocationString(BigInteger address) {
                if (geoipdb == null) {
                        return "\t\t\t0\t0";
                }
                try {
                        CityResponse response = geoipdb.city(InetAddress.getByName(CROSUtils.inet_btoa(address)));
                        Location l = response.getLocation();

                        return "\t" + response.getCountry().getIsoCode() + "\t" + response.getMostSpecificSubdivision().getName() + "\t" + l.getLatitude() + "\t" + l.getLongitude();
                } catch (IOException ex) {
                        log.warn(ex, ex.fillInStackTrace());
                } catch (GeoIp2Exception ex) {
                        log.warn(ex, ex.fillInStackTrace());
                }
                return "\t\t\t0\t0";

        }

        /**
         * Only code -20 is handled; any other value builds and submits nothing. The event is named
         * Profiler Exception with the source address as Eventer. Its row targets the destination
         * address with the destination's location, sets the category to the profile name, and sets
         * confidence and severity both to 100.
         */
        void addEventforProfiler(CProfiler aThis, int EVENT_PROFILEREXCEPTIONS01, CFlowRecord flowRecord, String profilename) {

                switch (EVENT_PROFILEREXCEPTIONS01) {
                        case -20:

                                // Starts from the record's JSON and adds time and a readable timeH
                                // taken from flowRecord.now, then the Eventer, profile, event name
                                // and application name. This same object becomes the data column
                                // and the syslog and mail payload.
                                JSONObject fd = flowRecord.toJSON().put("time", flowRecord.now).put("timeH", CROSUtils.getDateLong(flowRecord.now));
                                fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));

                                fd.put("Profile", profilename);
                                fd.put("eventname", "Profiler Exception");

                                fd.put("Application", ROS.customerData.getApplicationName(Integer.valueOf(flowRecord.appid)));
                                // Under Postgres the table name gets a suffix of starttime rounded
                                // down to the events window. For example, starttime 7,300,000 with
                                // a window of 3,600,000 gives events_7200000; otherwise the name
                                // is plain events. The column list travels in the name. The row is
                                // prefd, then the JSON, then postfd: customerid 0, device IP,
                                // starttime, event code, source type 8, event source, message,
                                // datatype 1, the JSON as data, then datasource, category,
                                // confidence, severity, target and four location columns, ending
                                // in a newline.
                                addDNSToEventAndSubmit(
                                        flowRecord.now,
                                        ROS.triggertypesByName.get("Profile Exception"),
                                        fd,
                                        "events" + (ROS.isPostgres ? "_" + (flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country,division,latit,longd)",
                                        null,
                                        false,
                                        ROS.eventsWindow,
                                        "0\t" + flowRecord.device.ip + "\t" + (flowRecord.starttime) + "\t" + EVENT_PROFILEREXCEPTIONS01 + "\t" + 8 + "\t" + CROSUtils.inet_btoa(flowRecord.srcadd) + "\tProfiler Exception " + aThis.name + "(" + aThis.id + ")\t1\t",
                                        "\tProfiler\t" + profilename + "\t100\t100\t" + CROSUtils.inet_btoa(flowRecord.dstadd) + getLocationString(flowRecord.dstadd) + "\n"
                                );
                                break;
                }
        }

        /**
         * Maps an event type code to its pending flow records. The map is guarded by its own
         * monitor, while each Vector is drained outside that lock.
         */
        HashMap<Integer, Vector<CFlowRecord>> eventVectors = new HashMap<>();

        void processAddedEvents() {
                HashMap<Integer, Vector<CFlowRecord>> snapshot;
                synchronized (eventVectors) {
                        // Copies only the map under the lock. The Vectors are shared, so records
                        // that addEvent appends to an existing type during the drain may be taken
                        // in this same pass. A type first added after the copy waits for the next
                        // call.
                        snapshot = new HashMap<>(eventVectors);
                }
                // Each type's vector is drained fully before the next one starts; HashMap
                // iteration order decides which type goes first.
                snapshot.forEach((eventTypes, flowRecordVector) -> {
                        log.debug("Processing processAddedEvents events type " + eventTypes + " " + flowRecordVector.size());
                        // Vectors are emptied but never removed from the map, so every type seen
                        // once keeps an entry.
                        while (!flowRecordVector.isEmpty()) {
                                // remove(0) takes records oldest first. A record is gone before it
                                // is processed, so one that fails is logged and not retried.
                                CFlowRecord flowRecord = flowRecordVector.remove(0);
                                log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                try {

                                        // -12: black list destination hit, -11: black list source hit
                                        switch (eventTypes) {

                                                case -12:
                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        // For a destination hit, the blacklist is looked up
                                                        // by destination address and its hit counter is
                                                        // raised. The event's Eventer is the destination,
                                                        // while the row's target is the source with the
                                                        // source's location.
                                                        CBlacklistSubscription blacklist = ros.getBlacklistName(flowRecord.dstadd);
                                                        blacklist.hits++;
                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        // fd.toString() becomes the data column. org.json
                                                        // escapes tabs and newlines inside string values, so
                                                        // that field's text cannot split the tab-separated
                                                        // row.
                                                        JSONObject fd = flowRecord.toJSON().put("time", flowRecord.now).put("timeH", CROSUtils.getDateLong(flowRecord.now));
                                                        fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.dstadd));
                                                        fd.put("Black List Type", "Destination");

                                                        fd.put("Black List", blacklist.url);
                                                        fd.put("eventname", "Black List Dst");
                                                        fd.put("Application", ROS.customerData.getApplicationName(Integer.valueOf(flowRecord.appid)));
                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        addDNSToEventAndSubmit(
                                                                flowRecord.now,
                                                                ROS.triggertypesByName.get("Black List Dst"),
                                                                fd,
                                                                "events" + (ROS.isPostgres ? "_" + (flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country,division,latit,longd)",
                                                                null,
                                                                false,
                                                                ROS.eventsWindow,
                                                                "0\t" + flowRecord.device.ip + "\t" + (flowRecord.starttime) + "\t" + eventTypes + "\t" + 8 + "\t" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\tBlack List Dst Hit(" + blacklist.display + ") " + CROSUtils.inet_btoa(flowRecord.srcadd) + "->" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\t1\t",
                                                                "\t" + blacklist.url + "\t" + blacklist.display + "\t" + blacklist.confidence + "\t" + blacklist.severity + "\t" + CROSUtils.inet_btoa(flowRecord.srcadd) + getLocationString(flowRecord.srcadd) + "\n"
                                                        );
                                                        break;
                                                case -11:
                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        // Mirrors the destination case: the lookup and
                                                        // Eventer use the source address, and the row's
                                                        // target is the destination with its location.
                                                        blacklist = ros.getBlacklistName(flowRecord.srcadd);
                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        blacklist.hits++;
                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        fd = flowRecord.toJSON().put("time", flowRecord.now).put("timeH", CROSUtils.getDateLong(flowRecord.now));
                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
                                                        fd.put("Black List", blacklist.url);
                                                        fd.put("Black List Type", "Source");
                                                        fd.put("Application", ROS.customerData.getApplicationName(Integer.valueOf(flowRecord.appid)));

                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        fd.put("eventname", "Black List Src");
                                                        log.debug(eventTypes + "\n" + flowRecord.toJSON());
                                                        addDNSToEventAndSubmit(
                                                                flowRecord.now,
                                                                ROS.triggertypesByName.get("Black List Src"),
                                                                fd,
                                                                "events" + (ROS.isPostgres ? "_" + (flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country,division,latit,longd)",
                                                                null,
                                                                false,
                                                                ROS.eventsWindow,
                                                                "0\t" + flowRecord.device.ip + "\t" + (flowRecord.starttime) + "\t" + eventTypes + "\t" + 8 + "\t" + CROSUtils.inet_btoa(flowRecord.srcadd) + "\tBlack List Src Hit(" + blacklist.display + ") " + CROSUtils.inet_btoa(flowRecord.srcadd) + "->" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\t1\t",
                                                                "\t" + blacklist.url + "\t" + blacklist.display + "\t" + blacklist.confidence + "\t" + blacklist.severity + "\t" + CROSUtils.inet_btoa(flowRecord.dstadd) + getLocationString(flowRecord.dstadd) + "\n"
                                                        );
                                                        break;
                                                // Records of any other type are removed from their
                                                // vector and dropped.
                                                default:

                                                        break;
                                        }
                                } catch (Exception e) {
                                        log.warn(e + "\n" + eventTypes + "\n" + flowRecord.toJSON(), e.fillInStackTrace());
                                }
                        }
                });
        }

        /**
         * Returns the live map, not a copy; code that reads or changes it should lock on it as
         * addEvent does.
         */
        public HashMap<Integer, Vector<CFlowRecord>> getEventVectors() {
                return eventVectors;
        }

        /**
         * The lock makes the check-and-create of a type's Vector atomic, so two first records of
         * the same type end up in a single Vector.
         */
        void addEvent(int eventTypes, ros.servers.CFlowRecord flowRecord) {
                log.debug("Processing addEvent events type " + eventTypes + " " + flowRecord);
                synchronized (eventVectors) {
                        if (!eventVectors.containsKey(eventTypes)) {
                                log.debug("Processing add eventVectors " + eventTypes);
                                eventVectors.put(eventTypes, new Vector<>());
                        }
                        eventVectors.get(eventTypes).add(flowRecord);
                }
        }

        // Hands the event to the trigger runner, forwards it by syslog and mail where enabled, and queues its row for the events table
        public void addDNSToEventAndSubmit(long now, Integer triggertype, JSONObject fd, String savedTableName, String createStatement, boolean unlimited, long maxAge, String prefd, String postfd) {
                if (null != triggertype) {
                        // The trigger goes out first. A null triggertype, as when a name is
                        // missing from triggertypesByName, skips the trigger, syslog and mail but
                        // still queues the row below.
                        ROS.customerData.eventRunnerManager.addTrigger(now, triggertype, fd);
                }
                if (ros.syslogSender.syslogEnabled && null != triggertype) {
                        // Each code has its own syslog flag, checked only when syslogEnabled is
                        // on. Codes not listed here, such as 13 or 20 to 23, are never forwarded
                        // by syslog.
                        switch (triggertype) {
                                case 10:
                                        if (ros.syslogSender.syslogEnabledBlackListSrc) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 11:
                                        if (ros.syslogSender.syslogEnabledBlackListDst) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 12:
                                        if (ros.syslogSender.syslogEnabledProfile) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 14:
                                        if (ros.syslogSender.syslogEnabledSynSrcNetworkSweep) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 15:
                                        if (ros.syslogSender.syslogEnabledSynSrcPort) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 16:
                                        if (ros.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 17:
                                        if (ros.syslogSender.syslogEnabledSynDstUnreachableServer) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 18:
                                        if (ros.syslogSender.syslogEnabledSynDstPortSweep) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 19:
                                        if (ros.syslogSender.syslogEnabledSynDstNetworkAndPortSweep) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 24:
                                        if (ros.syslogSender.syslogEnabledDeviceRestartsSendingFlows) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                                case 25:
                                        if (ros.syslogSender.syslogEnabledDeviceStopsSendingFlows) {
                                                ros.syslogSender.send(fd.toString());
                                        }break;
                        }
                }
                // As in the syslog branch, the null check guards the switch.
                if (ROS.customerData.mailEnabled && null != triggertype) {
                        // Mail uses the customer-wide mailEnabled switch together with per-code
                        // mail flags held on syslogSender; the listed codes match the syslog ones.
                        switch (triggertype) {
                                case 10:
                                        if (ros.syslogSender.mailEnabledBlackListSrc) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 11:
                                        if (ros.syslogSender.mailEnabledBlackListDst) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 12:
                                        if (ros.syslogSender.mailEnabledProfile) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 14:
                                        if (ros.syslogSender.mailEnabledSynSrcNetworkSweep) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 15:
                                        if (ros.syslogSender.mailEnabledSynSrcPort) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 16:
                                        if (ros.syslogSender.mailEnabledSynSrcNetworkAndPortSweep) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 17:
                                        if (ros.syslogSender.mailEnabledSynDstUnreachableServer) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 18:
                                        if (ros.syslogSender.mailEnabledSynDstPortSweep) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 19:
                                        if (ros.syslogSender.mailEnabledSynDstNetworkAndPortSweep) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 24:
                                        if (ros.syslogSender.mailEnabledDeviceRestartsSendingFlows) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                                case 25:
                                        if (ros.syslogSender.mailEnabledDeviceStopsSendingFlows) {
                                                ros.syslogSender.sendMail(fd);
                                        }break;
                        }
                }
                // getSavedTable receives the table name, createStatement, unlimited and maxAge.
                // The row is encoded with the platform default charset. A false result from
                // addLimited raises a system alert that rows on this table are being dropped.
                if (!ros.databaseManager.getSavedTable(
                        savedTableName,
                        createStatement,
                        unlimited,
                        maxAge).myvector.addLimited(
                                (prefd
                                + fd.toString()
                                + postfd
                                ).getBytes()
                        )
                ) {
                        ROS.customerData.systemAlert("Dropping rows on table " + savedTableName);
                }
        }
}
