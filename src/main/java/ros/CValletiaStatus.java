/*
 * Exposes runtime counters for monitoring as a standard JMX MBean through CValletiaStatusMBean.
 * Each getter computes its value when called. Some come from shared static ROS state: device,
 * user, code and cache sizes and drop counters. Others come from the ROS instance given to the
 * constructor: traffic-group subnets, the hourly flow rate, the SYN monitor and netflow tables.
 * Memory, disk, swap and CPU figures come from CROSUtils.
 */
package ros;

/*
Monitors valletia internal status to help with debugging
*/
public class CValletiaStatus implements CValletiaStatusMBean {
    /**
     * Used only for state held on the instance; most getters go through static ROS fields instead.
     */
    ROS ros;

    public CValletiaStatus(ROS r) {
        ros=r;
        
    }

    @Override
    public Integer getDevices() {
        // Reads the static ROS.customerData, not the instance passed to the constructor.
        return ROS.customerData.getDevices().size();
    }
    

    @Override
    public Integer getSite_ip_ranges() {
        return ros.getCTrafficGroups().getSubnetsList().size();
    }

    @Override
    public Long getLatest_flows_ps() {
        return ROS.customerData.flowsPerSecondAll();
    }
    @Override
    public Long getAverage_flows() {
        return ros.getFlowsPSHourly();
    }
    @Override
    public Integer getDns_cache() {
        return ROS.customerData.getDnsCache().getCache().size();
    }

    @Override
    public Integer getUsers_seen() {
        return ROS.customerData.allUsers.size();
    }

    @Override
    public Integer getUsers_seen_to_ip() {
        return ROS.customerData.usersToIP.size();
    }

    @Override
    public Integer getEvent_codes() {
        return ROS.customerData.getFwEventCodes().size();
    }

    @Override
    public Integer getExt_codes() {
        return ROS.customerData.getFwExitCodes().size();
    }

    @Override
    public Integer getApp_ids() {
        return ROS.customerData.getFwEventCodesToAppIDs().size();
    }

    @Override
    public Integer getDedups() {
        return ROS.customerData.getDedupes().size();
    }

    @Override
    public Integer getSyn_sources() {
        return ros.synMonitor.getSynners().size();
    }

    @Override
    public Integer getSyn_destinations() {
        return ros.synMonitor.getSynnees().size();
    }

    @Override
    public Integer getNetflow_tables() {
        return ros.databaseManager.netflowTables.size();
    }

    @Override
    public Long getPhysical_memory() {
        return CROSUtils.os.getTotalPhysicalMemorySize();
    }

    @Override
    public Long getFree_physical_memory() {
        return CROSUtils.os.getFreePhysicalMemorySize();
    }

    @Override
    public Long getUsed_memory() {
        // Used memory comes from the JVM Runtime through CROSUtils.memoryUsed, unlike the
        // operating-system figures around it.
        return CROSUtils.memoryUsed(Runtime.getRuntime());
    }

    @Override
    public Long getDisk_space_gb() {
        // Reports disk space for the drive named by ROS.monitorDiskDrive.
        return CROSUtils.getDiskSpaceGB(ROS.monitorDiskDrive);
    }

    @Override
    public Long getCommitted_virtual_memory_size() {
        return CROSUtils.os.getCommittedVirtualMemorySize();
    }

    @Override
    public Long getReceiver_ignored() {
        return ROS.customerData.getRos().receiverIgnored();
    }

    @Override
    public Long getDatabase_drops() {
        // Returns the static counter as is; nothing here resets it.
        return ROS.dbdrops;
    }

    @Override
    public Long getZmq_drops() {
        // -1 means zeromqEndpoint is null, which keeps it apart from a real count of zero drops.
        if (ROS.customerData.getRos().zeromqEndpoint!=null) return ROS.customerData.getRos().zeromqEndpoint.vec.getDropped();
        return -1L;
    }

    @Override
    public Long getReceiver_drops() {
        return ROS.customerData.getRos().receiverDrops();
    }

    @Override
    public Long getFree_swap_size() {
        return CROSUtils.os.getFreeSwapSpaceSize();
    }

    @Override
    public Double getProcess_cpu_load() {
        return CROSUtils.os.getProcessCpuLoad();
    }

    @Override
    public Long getProcess_cpu_time() {
        return CROSUtils.os.getProcessCpuTime();
    }

    @Override
    public Double getSystem_load() {
        return CROSUtils.os.getSystemCpuLoad();
    }

    @Override
    public Long getTotal_swap_space_size() {
        return CROSUtils.os.getTotalSwapSpaceSize();
    }
    /**
     * These fields mirror the attribute names and start at -1; the getters above compute their
     * values directly and do not read them.
     */
    public Long latest_flows_ps=-1L;
    public Long average_flows=-1L;
    public Integer dns_cache=-1;
    public Integer site_ip_ranges=-1;
    public Integer devices=-1;
    public Integer ext_codes=-1;
    public Integer syn_destinations=-1;
    public Integer app_ids=-1;
    public Integer netflow_tables=-1;
    public Integer event_codes=-1;
    public Integer syn_sources=-1;
    public Integer dedups=-1;
    public Integer users_seen_to_ip=-1;
    public Integer users_seen=-1;
    public Long physical_memory=-1L;
    public Long free_physical_memory=-1L;
    public Long used_memory=-1L;
    public Long disk_space_gb=-1L;
    public Long committed_virtual_memory_size=-1L;
    public Long receiver_ignored=-1L;
    public Long database_drops=-1L;
    public Long zmq_drops=-1L;
    public Long receiver_drops=-1L;
    public Long free_swap_size=-1L;
    public Double process_cpu_load=-1D;
    public Long process_cpu_time=-1L;
    public Double system_load=-1D;
    public Long total_swap_space_size=-1L;

    
}
