/*
 * Keeps one device's netflow tables within a disk limit. getStats scans the database manager's
 * shared netflowTables map for names matching this device, totalling their sizes and finding the
 * oldest timestamp. cleanDisk calls dropNetflowTable on the tables with that oldest timestamp and
 * rescans, repeating until the total fits getGig. check is the entry point and runs cleanDisk with
 * the current time. Each scan overwrites megCount, rowCount-free counters oldest and tables, so
 * the getters show the last scan.
 */
package ros;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CDeviceStoragePeriod {

        private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CDeviceStoragePeriod.class.getSimpleName());

        long megCount = 0;
        long rowCount = 0;
        private long oldest;
        CDevice device;

        @Override
        public String toString() {
                return name + " Flows/min:" + flowsPerMin + " Total Disk GB:" + getGig() + " Duration:" + duration + " forensicsWindow:" + forensicsWindow;
        }

        public CDeviceStoragePeriod(CDevice device) {
                this.device = device;
                // Matches names that start with netflow and contain _customerid_, some text,
                // _uniquedeviceid_ and more text. For customer 7 and device 42,
                // netflow_7_a_42_5000 matches, and splitting it on underscores gives 5000 as the
                // fifth part.
                p = Pattern.compile("netflow.*_" + device.customerData.customerid + "_.+?_" + device.uniquedeviceid + "_.+?");
        }

        public long getMegCount() {
                return megCount;
        }

        public long getGigCount() {
                return megCount / 1024;
        }

        public long getRowCount() {
                return rowCount;
        }

        public String getName() {
                return name;
        }

        public int getFlowsPerMin() {
                return flowsPerMin;
        }

        public long getDuration() {
                return duration;
        }

        public String getDurationH() {
                return CROSUtils.getTimeDiff(duration);
        }

        /**
         * A gigsallowed of -1, the initial value, or any other negative value falls back to the
         * server-wide deviceDiskSpace.
         */
        public int getGig() {
                if (gigsallowed > -1) {
                        return gigsallowed;
                }
                return device.customerData.ros.deviceDiskSpace;
        }

        public int getTables() {
                return tables;
        }

        public long getForensicsWindow() {
                return forensicsWindow;
        }

        String name = "Default";
        int flowsPerMin = 0;
        /**
         * Default retention of 21 days in milliseconds, 1,814,400,000. The long literal makes the
         * whole product long.
         */
        long duration = 1000l * 60 * 60 * 24 * 21;
        int gigsallowed = -1;
        int tables = 0;
        /**
         * Four hours in milliseconds, 14,400,000.
         */
        long forensicsWindow = 1000l * 60 * 60 * 4;
        Pattern p;

        void check(long now) {
                long start = System.currentTimeMillis();
                cleanDisk(start);
        }

        /**
         * True when the timestamp falls before now minus duration; with the 21-day default, that
         * is anything more than 21 days older than now.
         */
        private boolean tooOld(long now, long timestamp) {

                return timestamp < (now - duration);
        }

        // Drops this device's oldest netflow tables until the used space fits the allowed gigabytes
        private void cleanDisk(long now) {
                getStats();
                // With no matching tables there is nothing to drop.
                if (tables > 0) {

                        // oldest is 0 only when every matching table's timestamp part parsed as 0,
                        // because getStats treats 0 as not yet set.
                        if (oldest == 0) {
                                log.warn("Problem Removing 0 time  " + device.getDeviceNameDisplay());
                                return;
                        }

                        long t = 0;
                        // Integer division lets usage run up to 1023 MB over the limit. With
                        // getGig 25, a megCount of 26,600 gives 25 and stops, while 26,624 gives
                        // 26 and drops another batch.
                        while (megCount / 1024 > getGig()) {
                                for (Iterator<Map.Entry<String, Long>> it = device.customerData.ros.databaseManager.netflowTables.entrySet().iterator(); it.hasNext();) {
                                        Map.Entry<String, Long> v = it.next();
                                        if (p.matcher(v.getKey()).matches()) {
                                                // the fifth part of the table name is its timestamp
                                                String[] d = v.getKey().split("_");
                                                // Every matching table whose timestamp equals oldest
                                                // is dropped in the same pass, so several tables
                                                // sharing that timestamp go together.
                                                if (Long.parseLong(d[4]) == oldest) {
                                                        t = System.currentTimeMillis();
                                                        log.debug("Removing due to disk storage megCount:" + megCount + " " + (megCount / 1024) + ">" + getGig() + " " + v.getKey() + " " + device.getDeviceNameDisplay());

                                                        device.customerData.ros.databaseManager.dropNetflowTable("cleanDisk", v.getKey());
                                                        if (System.currentTimeMillis() - t > ROS.allowedDeleteTime) {
                                                                log.warn("Slow Remove due to disk storage megCount:" + megCount + " " + (megCount / 1024) + ">" + getGig() + " " + v.getKey() + " " + device.getDeviceNameDisplay() + " took:" + (System.currentTimeMillis() - t));
                                                        }
                                                        // Removing the entry through the iterator keeps the
                                                        // shared map in step, so the rescan below no longer
                                                        // counts the dropped table.
                                                        it.remove();

                                                }
                                        }
                                }
                                // Rescans to refresh megCount and oldest, which points the next
                                // pass at the next-oldest timestamp.
                                getStats();
                        }
                }

        }

        public long getOldest() {
                return oldest;
        }

        public String getOldestH() {
                return CROSUtils.getDate(oldest);
        }

        public long getUsedSpaceMB(Vector<Object[]> v) {
                long s = 0;
                long r = 0;
                for (Object[] o : v) {
                        // Each row must hold Long values at indexes 1 and 2, or the casts throw.
                        // Index 1 is divided by 1024 and summed into the result; index 2 is summed
                        // into rowCount as a side effect.
                        s += (long) o[1] / 1024;
                        r += (long) o[2];

                }
                rowCount = r;
                return s;

        }

        public void getStats() {
                long t = 0;
                long s = 0;
                int tablecount = 0;
                int count = 0;
                for (Iterator<Map.Entry<String, Long>> it = device.customerData.ros.databaseManager.netflowTables.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<String, Long> v = it.next();
                        if (p.matcher(v.getKey()).matches()) {
                                count++;
                                if (p.matcher(v.getKey()).matches()) {
                                        tablecount++;
                                        String[] d = v.getKey().split("_");
                                        // Keeps the smallest timestamp and treats 0 as unset: for
                                        // parts 900, 500 and 700 the result is 500. A malformed
                                        // part makes Long.parseLong throw NumberFormatException
                                        // out of the scan.
                                        if (t == 0 || t > Long.parseLong(d[4])) {
                                                t = Long.parseLong(d[4]);
                                        }
                                        s += (long) v.getValue() / 1024;

                                }
                        }
                }
                megCount = s;
                oldest = t;
                tables = count;
                // count is zero when nothing matches; a nonzero count with t still 0 is logged as
                // a warning.
                if (count == 0) {
                        log.debug("no flow tables tablecount==" + tablecount + "tables==" + tables + " oldest:" + oldest + " tables:" + device.customerData.ros.databaseManager.netflowTables.size() + " netflow_" + device.customerData.customerid + "_.+?_" + device.uniquedeviceid + "_.+?");
                } else if (t == 0) {
                        log.warn("tablecount==" + tablecount + "tables==" + tables + " oldest:" + oldest + " tables:" + device.customerData.ros.databaseManager.netflowTables.size() + " netflow_" + device.customerData.customerid + "_.+?_" + device.uniquedeviceid + "_.+?");
                }

        }

}
