/*
 * Builds one JSON snapshot of ingest health. It gathers receiver drop counts, the database drop
 * counter, operating-system memory and CPU figures from CROSUtils.os, sizes of the shared customer
 * data collections, and ZeroMQ endpoint counters. Receiver drops come from two sources: the v9
 * processors of a running stress test's netflow service, and the processor arrays of each server
 * whose type mentions flow. Each source is read inside its own try block, so an exception is
 * logged and the remaining figures are still gathered.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CNetflow;
import ros.servers.CServerBase;

public class CStatsGatherer {

    
    private static final Logger log = Logger.getLogger("CStatsGatherer");

    /**
     * The caller's now is stored as starttime and also used as the start of the timing log, so the
     * logged duration is the current time minus now.
     */
    public static JSONObject get(ROS ros,long now){
      log.warn("start:"+now);
        long start=now;
        JSONObject res=new JSONObject();

        res.put("starttime", now);

        long drops=0;

        JSONArray devices=new JSONArray();
        long totalscore=0;
        res.put("total", totalscore);

        // tester.runner is set to null when a stress run ends, so the stress-test drops are
        // counted only while a run is active and its service has been created.
        if (ros.stressTester.runner!=null&&ros.stressTester.runner.thisNetflowServer!=null){

            try{
                if (ros.stressTester.runner.thisNetflowServer!=null){
                    if (ros.stressTester.runner.thisNetflowServer!=null){
                        for (int i=0;i<ros.stressTester.runner.thisNetflowServer.processorssv9.length;i++){
                            if (ros.stressTester.runner.thisNetflowServer.processorssv9[i]!=null){
                                drops+=ros.stressTester.runner.thisNetflowServer.processorssv9[i].getDroppedReceiver();
                            }
                        }
                    }
                }
            }catch (Exception ex){
                log.warn(ex,ex.fillInStackTrace());
            }
        }


        for (CServerBase sb: ros.servers.values()) {
            try{
                // Only servers whose type contains "flow", in any case, are read as netflow servers, and their
                // processor arrays are cast to CNetflow[].
                if (sb.type.toLowerCase().contains("flow")){
                    // Each array is read from index 0 up to getModder()-2; with a modder of 4 that
                    // is indexes 0, 1 and 2.
                    int end=sb.getModder()-1;
                    // The casts all run before any drops are added, so a server whose arrays are
                    // not CNetflow[] contributes nothing. A null array with a positive end throws
                    // inside the inner loop only after earlier arrays were counted, and the catch
                    // keeps that partial sum.
                    CNetflow[][]pps=new CNetflow[][]{(CNetflow[])sb.getProcessorssv1(),(CNetflow[])sb.getProcessorssv2(),(CNetflow[])sb.getProcessorssv5(),(CNetflow[])sb.getProcessorssv7(),(CNetflow[])sb.getProcessorssv9(),(CNetflow[])sb.getProcessorsvIPFIX(),(CNetflow[])sb.getProcessorssflowV5()};
                    for (CNetflow[]po:pps){
                        for (int index=0;index<end;index++){
                            CNetflow p=po[index];
                            if (p!=null){
                                drops+=p.getDroppedReceiver();
                            }
                        }
                    }
                }
            }catch (Exception ex){
                log.warn(ex,ex.fillInStackTrace());
            }  
        }

        res.put("recDrops", drops);

        res.put("dbDrops",ROS.dbdrops);

        res.put("totalPhysicalMemorySize", CROSUtils.os.getTotalPhysicalMemorySize());
        res.put("memoryUsed", CROSUtils.memoryUsed(Runtime.getRuntime()));
        res.put("committedVirtualMemorySize",CROSUtils.os.getCommittedVirtualMemorySize());
        res.put("freePhysicalMemorySize", CROSUtils.os.getFreePhysicalMemorySize());
        res.put("freeSwapSpaceSize",CROSUtils.os.getFreeSwapSpaceSize());
        res.put("processCpuLoad",CROSUtils.os.getProcessCpuLoad());
        res.put("processCpuTime",CROSUtils.os.getProcessCpuTime());
        res.put("systemCpuLoad",CROSUtils.os.getSystemCpuLoad());
        res.put("totalSwapSpaceSize",CROSUtils.os.getTotalSwapSpaceSize());

        res.put("devices", ROS.customerData.devices.size());
        res.put("devicesWithFlows", ros.getFlowDevices());
        res.put("flowsPSHourly",ros.getFlowsPSHourly());
        res.put("flowsPSLatestMinute", ROS.customerData.flowsPerSecondAll());  
        res.put("macAddresses", ROS.customerData.allMACs.size());
        res.put("ipAddresses", ROS.customerData.allIPs.size());
        res.put("allowedSeenIPs", ROS.customerData.maxAllowedSeenIPs);
        res.put("dnsCache", ROS.customerData.dnsCache.cache.size());
        res.put("usersSeen", ROS.customerData.allUsers.size());
        res.put("usersToIP", ROS.customerData.usersToIP.size());
        res.put("eventCodes", ROS.customerData.fwEventCodes.size());
        res.put("exitCodes", ROS.customerData.fwExitCodes.size());
        res.put("interfaces", ROS.customerData.getInterfaceCount());

        // Without an endpoint the three ZeroMQ keys are still written, as -1, so the snapshot
        // keeps the same keys and a missing endpoint is told apart from a zero count.
        if (ros.zeromqEndpoint!=null){
            res.put("zmqBufferDrops", ros.zeromqEndpoint.vec.getDropped());    
            res.put("zmqSent", ros.zeromqEndpoint.sent);
            res.put("zmqDrops", ros.zeromqEndpoint.vec.dropped);
        }else{
            res.put("zmqBufferDrops", -1);    
            res.put("zmqSent", -1);
            res.put("zmqDrops", -1);
        }
        log.warn("done took:"+(System.currentTimeMillis()-start));
        log.warn(res.toString());
        return res;
    }
}
