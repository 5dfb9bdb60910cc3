/*
 * Tracks one simulated sending device in a stress run: its address held as an int, and the packets
 * sent for it.
 */
package ros;

import org.apache.log4j.Logger;

public class CStressIP {
    private static Logger log = Logger.getLogger("CStressTestRunner"); 
    ROS ros;
    public long packets=0;
    long endTime;
    int ip;
    
    
    
    public CStressIP(ROS ros,int ip){
      
        this.ip=ip;
        this.ros=ros;
    }
     public String toString(){
       return CROSUtils.inet_itoa(ip)+" "+packets;  
     }
    
}
