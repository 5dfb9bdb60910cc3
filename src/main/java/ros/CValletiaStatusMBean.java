/*
 * Declares the attributes CValletiaStatus exposes over JMX. As a standard MBean, each getX method
 * becomes a read-only attribute named X, and because there are no setters, clients cannot write
 * any of them.
 */
package ros;

public interface CValletiaStatusMBean {
    Integer getDevices();

Integer getSite_ip_ranges();

Long getLatest_flows_ps();

Long getAverage_flows();

Integer getDns_cache();

Integer getUsers_seen();

Integer getUsers_seen_to_ip();

Integer getEvent_codes();

Integer getExt_codes();

Integer getApp_ids();

Integer getDedups();

Integer getSyn_sources();

Integer getSyn_destinations();

Integer getNetflow_tables();

Long getPhysical_memory();

Long getFree_physical_memory();

Long getUsed_memory();

Long getDisk_space_gb();

Long getCommitted_virtual_memory_size();

Long getReceiver_ignored();

Long getDatabase_drops();

Long getZmq_drops();

Long getReceiver_drops();

Long getFree_swap_size();

Double getProcess_cpu_load();

Long getProcess_cpu_time();

Double getSystem_load();

Long getTotal_swap_space_size();


}
