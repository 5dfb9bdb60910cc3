/*
 * Accumulates flow, packet and byte counts in each direction for one interface of a device at one
 * time. save queues an insert row, updates the interface capacity when possible and then zeroes
 * the counts, so the same object can collect the next period.
 */
package ros;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

public class CInterfaceSummary {
    private static Logger log=Logger.getLogger("CInterfaceSummary");
    int ifindex;
    CDevice device;
    long bytesin=0;
    long bytesout=0;
    long flowsin=0;
    long flowsout=0;
    long pktsin=0;
    long pktsout=0;
    long time;
    CInterfaceSummary(CDevice device,int ifindex,long time){
        this.time=time;
        this.device=device;
        this.ifindex=ifindex;
    }
    void updateIn(CFlowRecord flowRecord){
        flowsin++;
        pktsin+=flowRecord.packets;
        bytesin+=flowRecord.bytes;

    }
    void updateOut(long packets,long bytes){
        flowsout++;
        pktsout+=packets;
        bytesout+=bytes;
    }
    void save(CDatabaseManager databaseManager){
        // On Postgres the table name gets the time rounded down to summaryReportPeriod: a time of
        // 1000 with a period of 300 writes to summaryinterfaces_900. The row is only queued on
        // preparedRunner.
        databaseManager.preparedRunner.addPrepared("insert into summaryinterfaces"+(ROS.isPostgres?"_"+(time-time%ROS.summaryReportPeriod):"")+" values (?,?,?,?,?,?,?,?,?,?)",new Object[]{0, device.ip,time, ifindex, flowsin, flowsout,pktsin,pktsout,bytesin,bytesout});
        CInterface inter = device.getInterface(ifindex);
        // Capacity is updated only when the interface exists, okToInsertNonSNSMP allows it and
        // both speeds are positive, which also keeps the divisions away from zero. Example:
        // bytesin 750000 with speedIn 1000000 gives 750000*8/60 = 100000 bits per second, and
        // 100*100000/1000000 = 10, in integer division.
        if(inter!=null && inter.okToInsertNonSNSMP(time)  && inter.speedIn>0 && inter.speedOut>0){
            // bits per second over the minute, as a percentage of interface speed
            inter.updateCapacity(databaseManager,time,false,(100*(bytesin*8/60))/inter.speedIn,(100*(bytesout*8/60))/inter.speedOut);
        }
        // Counts are reset after queueing so the next period does not count them again.
        clear();
    }
    private void clear() {
        flowsin=0;
        flowsout=0;
        pktsin=0;
        pktsout=0;
        bytesin=0;
        bytesout=0;
    }
}
