/*
 * Runs a netflow load test on its own thread. It starts a CServiceNetflow, then for each iteration
 * steps the flow rate from flowsteps up to flows and, inside that, the device count from
 * devicesteps up to devices. For each step it replays CStressTester's prepared v9 packets from
 * every simulated device address for durationpertest milliseconds, paced to about currentFlowRun
 * records per second. After each step addResults stores a JSON result in tester.results and a
 * stresstestresults row, then tearDown removes the simulated devices and their data. Clearing
 * tester.keepRunning or ROS.keepRunning ends the loops; the service is then stopped and
 * tester.runner is set back to null.
 */
package ros;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CServiceNetflow;

public class CStressTestRunner implements Runnable {

    private static Logger log = Logger.getLogger("CStressTestRunner"); 
    ROS ros;
    public long packets=0;
    long endTime;
    /**
     * Public step counters, read through the getters while the run is in progress to report which
     * device count and flow rate are active.
     */
    public int currentDeviceRun=0;
    public int currentFlowRun=0;
    public int devices;
    public int devicesteps;
    public int flows;
    public int flowsteps;
    public long durationpertest;
    public String startingIP;
    CStressTester tester;
    public String description;
    public int iterations;
    public int getFlowsteps() {
        return flowsteps;
    }
    
    public long getDurationpertest() {
        return durationpertest;
    }
    
    public int getIterations() {
        return iterations;
    }
    
    public String getDescription() {
        return description;
    }
    public boolean randomize=false;
    public boolean getRandomize() {
        return randomize;
    }
    
    /**
     * Both step counters start at their first step, so before run begins the getters report the
     * first device count and flow rate.
     */
    public CStressTestRunner(ROS ros,CStressTester tester,int devices,int devicesteps,int flows,int flowsteps,long durationpertest,String startingIP,String description,int iterations,boolean randomize){
        this.iterations=iterations;
        this.description=description;
        this.tester=tester;
        this.ros=ros;
        this.startingIP=startingIP;
        this.devices=devices;
        this.devicesteps=devicesteps;
        this.flows=flows;
        this.flowsteps=flowsteps;
        this.durationpertest=durationpertest;
        this.randomize=randomize;
        currentDeviceRun=devicesteps;
        currentFlowRun=flowsteps;
    }
    
    /**
     * Set once at construction. It is the lower bound on firstseen for teardown deletes, and
     * addResults stores it as firstseen with the time elapsed since it as duration.
     */
    final long thisStart=System.currentTimeMillis();
    public int currentIteration=1;
    public CServiceNetflow thisNetflowServer;

    public int getCurrentIteration() {
        return currentIteration;
    }
    
    /**
     * Writes val big-endian into two bytes. For example, 1030 is 0x0406, so buffer[pos] becomes 4
     * and buffer[pos+1] becomes 6; bits above 16 are dropped.
     */
    public void setShort(int val, byte[] buffer, int pos) {

        buffer[pos] = (byte) ((val >> 8) & 0x00FF);
        buffer[pos + 1] = (byte) ((val) & 0x00FF);
    }

    @Override
    public void run() {
        startup();
        // A fresh service is created for every run, and thisNetflowServer is what addResults and
        // CStatsGatherer read receiver counters from.
        thisNetflowServer=new CServiceNetflow(ros, "60035", "Netflow/IPFix/JFlow/Sflow", "{}", 0);
        thisNetflowServer.start();
        long pkts = 0;
        long rate = 0;
        // The fixed seed makes the random port sequence the same in every run with the same
        // settings.
        Random rn=new Random(1000);
        this.currentIteration=1;
        // With devices 30, devicesteps 10, flows 10000 and flowsteps 5000, one iteration runs six
        // steps: 10, 20 and 30 devices at 5000 flows, then the same at 10000.
        while (currentIteration <= iterations && tester.keepRunning) {
            currentFlowRun = flowsteps;
            while (currentFlowRun <= flows && tester.keepRunning) {
                currentDeviceRun = devicesteps;
                while (currentDeviceRun <= devices && tester.keepRunning) {
                    // Rebuilds the address list for this step's device count before the timed
                    // window starts.
                    generateTestsEntries(currentDeviceRun, currentFlowRun);

                    startTime = System.currentTimeMillis();
                    endTime = startTime + durationpertest;
                    // Unlike currentIteration, this counts every device and flow step across all
                    // iterations.
                    iteration++;
                    log.debug("Running devices:" + currentDeviceRun + " flows:" + currentFlowRun+" iteration:"+iteration+" of:"+iterations+" randomize:"+randomize);
                    int run = 0;
                    int pos=0;
                    // Start of the pacing window that the sleep calculation below measures
                    // against.
                    long startpktcount=System.currentTimeMillis();
                    while (tester.keepRunning&&ROS.keepRunning&&System.currentTimeMillis() < endTime) {
                        long n = System.currentTimeMillis();
                        // Cycles through the prepared buffers; with four buffers, run 6 uses
                        // buffer 2.
                        pos=run%CStressTester.V9_1B.length;
                        if (randomize){
                            
                           // vary addresses, protocol and ports in each of the 32 records
                           for (int i=0;i<CStressTester.RECORDS;i++){                    
                             // Each record starts RECORD_LENGTH bytes after the previous one;
                             // record 2 starts at 24 plus twice RECORD_LENGTH.
                             int offs=24+(i*CStressTester.RECORD_LENGTH);
                             CStressTester.V9_1B[pos][offs+8]=0;
                             CStressTester.V9_1B[pos][offs+20]=10;//src
                             
                             // For run 5, bytes 21 to 23 become 5, 6 and 1 and bytes 25 to 27
                             // become 7, 1 and 1; byte 28 alternates 6 and 17 by record parity,
                             // and byte 29 is run%3, here 2.
                             CStressTester.V9_1B[pos][offs+21]=(byte)((run+0)%16);
                             CStressTester.V9_1B[pos][offs+22]=(byte)((run+1)%8);
                             CStressTester.V9_1B[pos][offs+23]=(byte)((run+0)%4);
                             CStressTester.V9_1B[pos][offs+24]=10;//dst                
                             CStressTester.V9_1B[pos][offs+25]=(byte)((run+2)%15);
                             CStressTester.V9_1B[pos][offs+26]=(byte)((run+3)%7);
                             CStressTester.V9_1B[pos][offs+27]=(byte)((run+0)%4);
                             CStressTester.V9_1B[pos][offs+28]=(byte)((i%2)==0?6:17);
                             CStressTester.V9_1B[pos][offs+29]=(byte)(run%3);
                             // nextInt(run+1) is 0 to run, so the two ports fall in 1024 to
                             // 1024+run and 1025 to 1025+run. On run 0 they are exactly 1024 and
                             // 1025. The writes go into CStressTester's static buffer, so later
                             // replays of this pos carry them.
                             setShort((rn.nextInt(run+1) + 1024),CStressTester.V9_1B[pos],offs+30);
                             setShort((rn.nextInt(run+1) + 1025),CStressTester.V9_1B[pos],offs+32);
                           }
                        }
                        for (CStressIP t : ips) {
                            // The template packet is sent for each device on runs 10, 1010, 2010
                            // and so on, and counts as one in pkts. Each data packet counts as
                            // RECORDS records in pkts, but only one in the device's packet count.
                            if ((run % 1000) == 10) {
                                thisNetflowServer.processPacket(t.ip, (short) 1024, CStressTester.templateV9_1B, n);
                                t.packets += 1;
                                pkts += 1;
                            }
                            pkts += CStressTester.RECORDS;
                            t.packets += 1;
                            thisNetflowServer.processPacket(t.ip, (short) 1024, CStressTester.V9_1B[pos], n);
                        }

                        // pace the packet rate once more than 1000 have been sent
                        if (pkts>1000){
                            long diff=System.currentTimeMillis()-startpktcount;  
                            // When more than a second has already passed, the rate is at or below
                            // target, so no sleep happens and only the window is reset.
                            if (diff>1000){
                               log.debug("Not Sleeping  currentFlowRun:"+currentFlowRun+" pkts:"+pkts);
                            }else{
                            // The sleep is 1000*pkts/currentFlowRun-diff milliseconds. For
                            // example, 1056 records after 200 ms at 5000 flows/s gives
                            // 1000*1056/5000-200, about 11 ms, which holds the rate near
                            // currentFlowRun records per second.
                            div=(float)currentFlowRun/(float)pkts;
                             try {
                                sleeper=(float)1000/div-(float)diff;
                                Thread.sleep(Math.max(0L,(long)sleeper));
                            } catch (InterruptedException ex) {
                                java.util.logging.Logger.getLogger(CStressTester.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            }
                            // Restarts the count and the window after every check, whether or not
                            // it slept.
                            pkts=0;
                            startpktcount=System.currentTimeMillis();
                        }
                        run++;
                    }
                    // Results are skipped when the whole program is stopping, but teardown still
                    // runs so test devices and rows are removed.
                    if (ROS.keepRunning){
                        addResults();
                    }
                    tearDown();
                    currentDeviceRun += devicesteps;
                }
                currentFlowRun += flowsteps;
            }
            currentIteration++;
        }
       // Clearing tester.runner is what CStatsGatherer's guard checks to know that no run is
       // active.
       thisNetflowServer.stop();
       tester.runner=null;
    }
    
    public CServiceNetflow getThisNetflowServer() {
        return thisNetflowServer;
    }

    public int getCurrentDeviceRun() {
        return currentDeviceRun;
    }

    
    
    /**
     * Counts completed device and flow steps over the whole run; see the increment inside run.
     */
    public int iteration=0;

    public int getCurrentFlowRun() {
        return currentFlowRun;
    }
    
    
    public String getStartingIP(){
      return startingIP;  
    }

    public long getEndTime() {
        return endTime;
    }
    public long startTime=0;
    public ArrayList<CStressIP> ips;

    public long getStartTime() {
        return startTime;
    }

    
    public int getIteration() {
        return iteration;
    }
    
    
    public int getDevices() {
        return devices;
    }

    public int getDevicesteps() {
        return devicesteps;
    }
    
   
    public int getFlows() {
        return flows;
    }

  
    /**
     * Waits five seconds, then removes every simulated device found in the customer data. With
     * Postgres it deletes only rows of those devices with firstseen after thisStart, and drops
     * matching per-device netflow tables. Otherwise it truncates the netflow and summary tables
     * outright.
     */
    private void tearDown() {
        log.debug("Teardown");
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(CStressTestRunner.class.getName()).log(Level.SEVERE, null, ex);
        }
        long start=System.currentTimeMillis();
       
        if (ROS.isPostgres){
           HashSet<Integer>ids=new HashSet<Integer>();
          for (CStressIP t : ips) {
            
            // The int address is turned to text and back through inet_atob to build the key that
            // the devices map is indexed by.
            if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {
                CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));
                // The collected unique ids select which per-device netflow tables are dropped
                // below.
                ids.add(dev.uniquedeviceid);
                ros.deviceManager.removeDevice(dev);
            ros.databaseManager.executePrepared("delete from searchips where firstseen >? and device=? ", new Object[]{thisStart,dev.ip}, true);
            ros.databaseManager.executePrepared("delete from summarydscp where firstseen >? and device=? ", new Object[]{thisStart,dev.ip}, true);
            ros.databaseManager.executePrepared("delete from summaryfpr where firstseen >? and device=? ", new Object[]{thisStart,dev.ip}, true);

            ros.databaseManager.executePrepared("delete from summaryinterfaces where firstseen >? and device=? ", new Object[]{thisStart,dev.ip}, true);
            ros.databaseManager.executePrepared("delete from summarytraffic where firstseen >? and device=? ", new Object[]{thisStart,dev.ip}, true);
            ros.databaseManager.executePrepared("delete from summaryinterfaces where firstseen >? and device=? ", new Object[]{thisStart,dev.ip}, true);
        
            ros.databaseManager.executePrepared("delete from events where firstseen >? and device=? ", new Object[]{thisStart,dev.ip}, true);
            }
          }
          
          // drop the per-device netflow tables of the removed test devices
          Vector<Object[]> v = ros.databaseManager.getVectorFromDB("SELECT table_name FROM information_schema.tables where table_name like 'netflow%0\\_5\\_%\\_%' ORDER BY table_schema,table_name;");
            for (int i=0;i<v.size();i++){
                Object[]o=v.elementAt(i);
                String name=(String)o[0];
                // The fourth underscore-separated part of the table name is parsed as a device id;
                // a name whose part d[3] is 42 is dropped only when 42 is in ids.
                String[]d=name.split("_");
                if (ids.contains(Integer.parseInt(d[3]))){
                    ros.databaseManager.executePrepared("drop table "+name, (Object[][]) null, true);
                }
            }
        
        }else{
          for (CStressIP t : ips) {
            
            if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {
                CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));
                ros.deviceManager.removeDevice(dev);
            }
          }
            
            ros.databaseManager.executePrepared("truncate table netflow;", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table  searchips", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summarydscp", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summaryfpr", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summaryinterfaces", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summarytraffic", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summaryinterfaces", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table events", (Object[][]) null, true);
        }

      log.debug("Teardown done in "+(System.currentTimeMillis()-start));
    }

    /**
     * Builds one result record for the step that just ended: host statistics, the step settings
     * and times, netflow table statistics, per-device stats, per-receiver counters and health. It
     * appends the record to tester.results, inserts it into stresstestresults, and then calls
     * cleanNamedTables with the current time.
     */
    private void addResults() {
        log.warn("addResults");
        JSONObject res = new JSONObject();
        
        JSONObject serverstats=new JSONObject();
        
        serverstats.put("totalPhysicalMemorySize", CROSUtils.os.getTotalPhysicalMemorySize());
        serverstats.put("memoryUsed", CROSUtils.memoryUsed(Runtime.getRuntime()));
        serverstats.put("committedVirtualMemorySize",CROSUtils.os.getCommittedVirtualMemorySize());
        serverstats.put("freePhysicalMemorySize", CROSUtils.os.getFreePhysicalMemorySize());
        serverstats.put("freeSwapSpaceSize",CROSUtils.os.getFreeSwapSpaceSize());
        serverstats.put("processCpuLoad",CROSUtils.os.getProcessCpuLoad());
        serverstats.put("processCpuTime",CROSUtils.os.getProcessCpuTime());
        serverstats.put("systemCpuLoad",CROSUtils.os.getSystemCpuLoad());
        serverstats.put("totalSwapSpaceSize",CROSUtils.os.getTotalSwapSpaceSize());
        
        
        res.put("currentIteration", currentIteration);
        res.put("iteration", iteration);
        res.put("iterations", iterations);
        res.put("durationpertest", durationpertest);
        res.put("serverstats",serverstats);
        res.put("starttime", startTime);
        res.put("endtime", endTime);
        res.put("devices", currentDeviceRun);
        res.put("description", description);
        res.put("flows", currentFlowRun);
        long drops=0;
        JSONObject tableStata=ros.databaseManager.getNamedTableStatsNetflow();
        res.put("saving",tableStata);
        JSONArray devicesstats = new JSONArray();
        long totalscore = 0;
        // Only addresses still present as devices are reported, and each device's stats total is
        // added into the step's total.
        for (CStressIP t : ips) {
            if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {
                CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));
                JSONObject j = dev.getStatsJSON();
                totalscore += j.getLong("total");
                devicesstats.put(new JSONObject().put("ip", CROSUtils.inet_itoa(t.ip)).put("stats", j));
            }
        }
        res.put("total", totalscore);
        res.put("devicesstats", devicesstats);
        JSONArray receivers=new JSONArray();

        if (thisNetflowServer != null) {
            for (int i = 0; i < thisNetflowServer.processorssv9.length; i++) {
                if (thisNetflowServer.processorssv9[i] != null) {
                    JSONObject receiver = new JSONObject();
                    receiver.put("" + i, new JSONObject());
                    // drops sums getDroppedReceiver over every non-null v9 processor and is stored
                    // both in the JSON and in the receiverdrops column.
                    drops += thisNetflowServer.processorssv9[i].getDroppedReceiver();
                    receiver.put("dropped", thisNetflowServer.processorssv9[i].getDroppedReceiver());
                    receiver.put("received", thisNetflowServer.processorssv9[i].getReceived());
                    receiver.put("max", thisNetflowServer.processorssv9[i].getMax());
                    receiver.put("id", i);
                    receivers.put(receiver);

                }
            }

        }
        
        
       
        res.put("drops", drops);
        res.put("receivers",receivers);
        // The current time in milliseconds serves as the record id.
        res.put("id", System.currentTimeMillis());
        res.put("health",ros.healthJSON(ros,true));
        tester.results.put(res);
        // The dbdrops column takes flowTabledrops from the table statistics, and duration is
        // measured from thisStart, the runner's construction, not from this step's start.
        ros.databaseManager.executePrepared("insert into stresstestresults (description,firstseen,duration,devices,flows,iterations,runperiod,dbdrops,receiverdrops,results) values (?,?,?,?,?,?,?,?,?,?)",new Object[]{description,thisStart,System.currentTimeMillis()-thisStart,this.currentDeviceRun,this.currentFlowRun,currentIteration,durationpertest,tableStata.get("flowTabledrops"),drops,res.toString()});
        ros.databaseManager.cleanNamedTables(System.currentTimeMillis());
        log.warn("addResults done");
    }
    /**
     * Hold the last pacing ratio and sleep length, shared across loop passes.
     */
    float div;
    float sleeper;
    public ArrayList<CStressIP> getIps() {
        return ips;
    }

    private void startup() {
    }

    /**
     * Reuses one list across steps and fills it with thdevices consecutive integer addresses from
     * startingIP; for 3 devices these are start, start+1 and start+2.
     */
    private void generateTestsEntries(int thdevices, int thflows) {

        if (ips!=null){
          ips.clear();  
        }else{
            ips=new ArrayList<CStressIP>();
        }

        int start = CROSUtils.inet_atoi(startingIP);
        for (int i = 0; i < thdevices; i++) {
            ips.add(new CStressIP(ros,  start + i));

        }
    }
}
