/*
 * Background loop that performs database maintenance when flags on the shared CDatabaseManager
 * request it. Each flag is cleared by its handler before work starts, so a flag raised during a
 * pass causes another pass. rollup folds aged netflow tables into per-device daily tables and
 * records oldestrealtime in serverparams. checkFreeSpace calls the manager's reclaim methods until
 * free disk space reaches the configured floor. Exceptions from either step are logged and the
 * loop goes on.
 */
package ros;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class CDatabaseManagerLongLived implements Runnable {

    CDatabaseManager dm;
    private static final Logger log = Logger.getLogger("CDatabaseManagerLongLived");

    public CDatabaseManagerLongLived(CDatabaseManager dm) {
        this.dm = dm;
    }

    @Override
	public void run() {
		// Both steps run whenever either flag is set; each checks its own flag, so only the
		// flagged one does work.
		while (ROS.keepRunning) {
			if (dm.rollNetflowTableCleaner.get() || dm.rollup.get()) {
				log.debug("CDatabaseManagerLongLived running");
				try {
					rollup();
				} catch (Exception ex) {
					log.warn(ex, ex.fillInStackTrace());
				}
				try {
					checkFreeSpace();
				} catch (Exception ex) {
					log.warn(ex, ex.fillInStackTrace());
				}
				log.debug("CDatabaseManagerLongLived done");
			}

			try {
				// Polls once per second; an interrupt is logged and the loop continues until
				// keepRunning is false.
				Thread.sleep(1000);
			} catch (final InterruptedException ex) {
				log.warn(ex, ex.fillInStackTrace());
			}
		}
	}

	public void checkFreeSpace() {
		if (dm.rollNetflowTableCleaner.get()) {
			log.debug("checkFreeSpace start");
			dm.rollNetflowTableCleaner.set(false);
			// The flag is already cleared, so a request made while customerData is null is dropped
			// rather than retried.
			if (ROS.customerData == null) {
				return;
			}
			try {
				// reclaimSpaceMax runs only when the duration limit is positive and at most once
				// per 30 * 60000 = 1800000 ms; the timestamp is set again afterwards, so the
				// interval counts from the end of the reclaim.
				if (dm.ros.deviceDiskSpaceDurationMax > 0 && (System.currentTimeMillis() - dm.deviceDiskSpaceDurationMaxLastCheck) > (30 * 60000)) {
					dm.deviceDiskSpaceDurationMaxLastCheck = System.currentTimeMillis();
					dm.reclaimSpaceMax();
					dm.deviceDiskSpaceDurationMaxLastCheck = System.currentTimeMillis();
				} else {
					log.debug("no deviceDiskSpaceDurationMax:" + dm.ros.deviceDiskSpaceDurationMax + " " + (System.currentTimeMillis() - dm.deviceDiskSpaceDurationMaxLastCheck) + " "
							+ ((dm.deviceDiskSpaceDurationMaxLastCheck - System.currentTimeMillis()) > (30 * 60000)));
				}
				if (!dm.ros.monitorDiskEnabled || ROS.monitorDiskDrive == null || ROS.monitorDiskDrive.length() == 0) {
					log.debug("Disk monitoring not enabled, or no disk selected");
				} else {
					long currentFree = CROSUtils.getDiskSpaceGB(ROS.monitorDiskDrive);
					// A reading of -1 means free space could not be read, and no cleaning happens.
					if (currentFree == -1) {
						log.warn("Not checking free disk space, cant read free disk space on " + ROS.monitorDiskDrive + " netflowTables.size():" + dm.netflowTables.size());
					} else if (currentFree < dm.ros.monitorDiskSpace) {
						// Reclaims repeatedly, re-reading free space each time: with a floor of 20
						// and 15 free, reclaimSpace runs until a reading of at least 20 or -1.
						while (currentFree != -1 && currentFree < dm.ros.monitorDiskSpace) {
							log.warn("Cleaning disk to reclaim space , on " + ROS.monitorDiskDrive + " " + currentFree + " < allowed " + dm.ros.monitorDiskSpace + " netflowTables.size():"
									+ dm.netflowTables.size());
							dm.reclaimSpace();
							currentFree = CROSUtils.getDiskSpaceGB(ROS.monitorDiskDrive);
						}
						log.warn("Cleaning disk to reclaim space done, available on " + ROS.monitorDiskDrive + " " + currentFree + " less than allowed " + dm.ros.monitorDiskSpace
								+ " netflowTables.size():" + dm.netflowTables.size());
					} else {
						log.warn("Not Cleaning to reclaim disk space, enough available space on " + ROS.monitorDiskDrive + " " + currentFree + " > required " + dm.ros.monitorDiskSpace
								+ " netflowTables.size():" + dm.netflowTables.size());
					}
				}
			} catch (final Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
			log.debug("checkFreeSpace end");
		}
    }

	/**
	 * Start time of the latest rollup pass, used only for the duration logged at its end.
	 */
	long	rollupstart	= 0;

	/**
	 * Moves netflow tables older than the rollup cutoff into per-device daily tables; hourly realtime tables are renamed
	 * into the netflow hierarchy instead.
	 */
	public void rollup() {
		if (dm.rollup.get()) {
			log.debug("Rollup start");
			dm.rollup.set(false);
			if (ROS.doTableRollup > 0) {
				rollupstart = System.currentTimeMillis();
				// The cutoff is now minus ROS.doTableRollup, aligned to DAY by getModTime.
				final long cuttoff = CROSUtils.getModTime(System.currentTimeMillis() - ROS.doTableRollup, CDatabaseManager.DAY);
				Iterator<Map.Entry<String, Long>> it = dm.netflowTables.entrySet().iterator();
				log.warn("Rollup netflowTables:" + dm.netflowTables.size() + " start");
				int count = 0;
				while (it.hasNext()) {

					Map.Entry<String, Long> v = it.next();
					// Only names that split on "_" into six parts are handled: d[3] is the device
					// id, d[4] the start time, d[5] the window length, as in
					// netflow_0_5_12_1000_3600000. Other names are skipped.
					final String[] d = v.getKey().split("_");
					if (d.length == 6) {
						final long time = Long.parseLong(d[4]);
						final long window = Long.parseLong(d[5]);
						final long thistempDay = CROSUtils.getModTime(time, CDatabaseManager.DAY);
						int deviceid = Integer.parseInt(d[3]);
						// A table qualifies only if its whole window ends before the cutoff and is
						// shorter than a day, so daily tables are never rolled again.
						if (((time + window) < cuttoff) && window < CDatabaseManager.DAY) {
							// Keeps the latest end time among the tables rolled up.
							if (CDatabaseManager.oldestrealtime < time + window) {
								CDatabaseManager.oldestrealtime = time + window;
							}
							count++;
							// Hourly realtime tables are renamed in place into the netflow family
							// and moved from the netflowrt_0_5 parent to netflow_0_5 and the
							// device parent netflowd_0_5_<device>, instead of being copied into a
							// day table.
							if (window == 3600000L && v.getKey().startsWith("netflowrt")) {
								log.debug("Rollup of " + v.getKey() + " " + time + " " + window + " " + CROSUtils.getDate(time) + " " + "cuttoff:" + CROSUtils.getDate(cuttoff));

								final String newName = v.getKey().replace("netflowrt_", "netflow_");
								dm.netflowTables.put(newName, 0L);
								dm.executePrepared("alter table " + v.getKey() + "  rename to " + newName, null);
								dm.executePrepared("alter table " + newName + "  no  INHERIT netflowrt_0_5;", null);
								dm.executePrepared("alter table " + newName + " INHERIT netflow_0_5;", null);
								dm.executePrepared("alter table " + newName + " INHERIT netflowd_0_5_" + d[3] + ";", null);
								try {
									log.debug(" it.remove(); " + v.getKey() + " " + newName);
									it.remove();
								} catch (Exception e) {
									log.warn(e, e.fillInStackTrace());
								}
								
								
								
							} else {
								log.debug("Rollup of " + v.getKey() + " " + time + " " + window + " " + CROSUtils.getDate(time) + " " + "cuttoff:" + CROSUtils.getDate(cuttoff));
								// Other hourly tables are only removed from the tracking map and
								// left untouched in the database, yet they still add to count.
								if (window == 3600000L) {
									try {
										log.debug(" it.remove();");
										it.remove();
									} catch (Exception e) {
										log.warn(e, e.fillInStackTrace());
									}
									continue;
								}
								try {
									
									// Every qualifying table of the same device and day targets
									// the same day table name; an error here is logged and the
									// later steps still run.
									dm.executePrepared("create table  netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY + " ("
											+ "LIKE " + v.getKey() + " including constraints" + ") INHERITS" + " (netflow_0_5)"
											+ " with (OIDS=FALSE,autovacuum_enabled = false, toast.autovacuum_enabled = false) " + CDatabaseManager.getTableSpaceCommand() + ";", null, true);
									dm.executePrepared("alter table netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY + " INHERIT "
											+ "netflowd_0_5_" + d[3] + ";", null);
									dm.netflowTables.put("netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY, 0L);
								} catch (Exception e) {
									log.warn(e, e.fillInStackTrace());
								}
								// Detaches the source table from its parent and drops the source
								// window's time check from the day table by name, so the day-wide
								// check added next governs the table.
								try {
									if (v.getKey().startsWith("netflowrt")) {
										
										log.debug("alter table " + v.getKey() + "  no  INHERIT netflowrt_0_5;");
										dm.executePrepared("alter table " + v.getKey() + "  no  INHERIT netflowrt_0_5;", null);
										dm.executePrepared("alter table  netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY + " " + "drop  constraint "
												+ "netflowrt_0_" + deviceid + "_5_" + time + "_" + window + "_time_check;", null, true);
									} else {
										log.debug("alter table " + v.getKey() + "  no  INHERIT netflow_0_5");
										dm.executePrepared("alter table " + v.getKey() + "  no  INHERIT netflow_0_5;", null);
										dm.executePrepared("alter table  netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY + " " + "drop  constraint "
												+ "netflow_0_" + deviceid + "_5_" + time + "_" + window + "_time_check;", null, true);
									}
								} catch (Exception e) {
									log.warn(e, e.fillInStackTrace());
								}
								try {
									log.debug("alter table  netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY);
									// For day start D the check accepts firstseen from D inclusive
									// up to D + DAY exclusive.
									dm.executePrepared(
											"alter table  netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY + " " + "add constraint "
													+ "netflow_0_" + deviceid + "_5_" + thistempDay + "_" + CDatabaseManager.DAY + "_time_check"
													+ " check (firstseen >= " + thistempDay + "::bigint AND firstseen < " + (thistempDay + CDatabaseManager.DAY) + "::bigint);",
													null, true);
								} catch (Exception e) {
									log.warn(e, e.fillInStackTrace());
								}
								try {
									// Only netflowrt source rows are inserted into the day table;
									// every qualifying source table is then dropped.
									if (v.getKey().startsWith("netflowrt")) {
										log.debug("insert into netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY);
										dm.executePrepared(
												"insert into netflow_0_5_" + deviceid + "_" + thistempDay + "_" + CDatabaseManager.DAY + " (select * from " + v.getKey() + ")",
												null);
									}
									log.debug("drop table " + v.getKey());
									dm.executePrepared("drop table " + v.getKey(), null);
								} catch (Exception e) {
									log.warn(e, e.fillInStackTrace());
								}
								try {
									log.debug(" it.remove();");
									it.remove();
								} catch (Exception e) {
									log.warn(e, e.fillInStackTrace());
								}
							}

						}
					}
				}
				log.warn("Rollup netflowTables:" + dm.netflowTables.size() + " processed:" + count + " took:" + (System.currentTimeMillis() - rollupstart));
				log.warn("updating oldest realtime from " + dm.getStringFromDB("select value from serverparams where key='oldestrealtime'", "0"));
				// oldestrealtime is written to serverparams after every pass, even when nothing
				// was processed.
				dm.executePrepared("update serverparams set value=? where key ='oldestrealtime'", new Object[] { CDatabaseManager.oldestrealtime + "" });
				log.warn("updated oldest realtime to " + dm.getStringFromDB("select value from serverparams where key='oldestrealtime'", "0"));
				// Catalog vacuums and analyze run only when at least one table was processed,
				// compacting the catalogs churned by the renames, inheritance and constraint
				// changes.
				if (count > 0) {
					dm.executePrepared("vacuum full pg_catalog.pg_inherits;", null);
					dm.executePrepared("vacuum full pg_catalog.pg_constraint;", null);
					dm.executePrepared("vacuum full pg_catalog.pg_depend;", null);
					dm.executePrepared("vacuum full serverparams;", null);
					dm.executePrepared("analyze netflowrt;", null);
					dm.executePrepared("analyze netflow;", null);
			}
			} else {
				log.warn("ROS.doTableRollup > 0 " + (ROS.doTableRollup > 0));
			}
			log.debug("Rollup end");
		}
	}

}
