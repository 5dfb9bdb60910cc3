/*
 * Wraps one EC2 instance seen in a region and keeps a JSON summary of it. It ties the instance to
 * a device of customer 0 through a primary private IP. The constructor restores that IP from the
 * manager's persisted instance-to-IP map and looks up the device. Each update call refreshes the
 * summary from an SDK Instance and picks a primary IP if none is known yet. It then persists that
 * choice and copies instance fields onto the device as attributes.
 */
package ros.aws;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;

import java.math.BigInteger;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDevice;
import ros.CInterface;
import ros.CROSUtils;

public class AWSCEC2Instance extends CCloudInstance{
    private final static Logger log = Logger.getLogger("AWSCEC2Instance");

    public  String region;
    
   
    public JSONObject details = new JSONObject();
    
    public CDevice device;
    

    public String toString(){
        return details.toString();
    }
    
     
    public void update(Instance instance,String region){
              
        details.put("ImageId",instance.getImageId());
        details.put("Architecture",instance.getArchitecture());
        details.put("InstanceType",instance.getInstanceType());
        details.put("State",instance.getState().toString());
        details.put("MonitoringState",instance.getMonitoring().getState());
        JSONArray interfacesJson= new JSONArray();
        
        List<InstanceNetworkInterface> lint= instance.getNetworkInterfaces();
        String newprimary = null;
        for (InstanceNetworkInterface nint: lint) {
            // While no primary IP is known, the private IP with the smallest hashCode is picked,
            // so repeated calls over the same addresses choose the same one.
            if (primaryIP==null && ( newprimary==null ||  newprimary.hashCode() > nint.getPrivateIpAddress().hashCode())){
                newprimary = nint.getPrivateIpAddress();
            }
            interfacesJson.put(new JSONObject().put(nint.getNetworkInterfaceId(), new JSONArray().put(nint.getPrivateIpAddress())));   // only the private IPs are added
            // When the primary IP is first chosen, device is still null during this loop, so
            // interfaces are registered only from the next update on.
            if (device!=null ){
                // Each interface is registered under the primary IP with an all-ones mask, with an
                // index taken from the hashCode of its interface id.
                CInterface interf= device.addInterfaceIPFromSNMP(CROSUtils.inet_atob(primaryIP),CROSUtils.inet_atob("255.255.255.255"),nint.getNetworkInterfaceId().hashCode());
                interf.setIfName(nint.getNetworkInterfaceId(),true);
            }
        }
        // The primary IP is set only once; addInstanceToIP persists it so the constructor can
        // restore it later.
        if (primaryIP ==null && newprimary !=null)    {
           primaryIP = newprimary;
           device = connection.manager.ros.getCustomer(0).getDevice(CROSUtils.inet_atob(primaryIP),5); 
           connection.manager.addInstanceToIP(id,CROSUtils.inet_atob(primaryIP));
        
           details.put("PrimaryIP",primaryIP);
        
        }
        
        // Attributes are keyed by the primary IP string on customer 0 and refreshed on every
        // update.
        if (device !=null){
            CCustomerData cd = connection.manager.ros.getCustomer(0);
            cd.addDeviceAttribute(primaryIP,"Instance ID",id);
            cd.addDeviceAttribute(primaryIP,"Image ID",instance.getImageId());
            cd.addDeviceAttribute(primaryIP,"Architecture",instance.getArchitecture());
            cd.addDeviceAttribute(primaryIP,"Instance Type",instance.getInstanceType());
            cd.addDeviceAttribute(primaryIP,"State",instance.getState().toString());
            cd.addDeviceAttribute(primaryIP,"Monitoring State",instance.getMonitoring().getState());        
        } 
        details.put("Interfaces",interfacesJson);
    }
   
    public JSONObject getDetails(){
        return details;
    }
    
    public AWSCEC2Instance(String id,String region,CCloudConnections connection) {
        super(id,connection);
        this.region = region;
        this.connection = connection;
  
        // This local BigInteger shadows the inherited string field, which receives the dotted form
        // below.
        BigInteger primaryIP=connection.manager.getPrimaryIP(id);

        if (primaryIP!=null) {
            this.primaryIP=(CROSUtils.inet_btoa(connection.manager.getPrimaryIP(id)));
            device = connection.manager.ros.getCustomer(0).getDevice(primaryIP,5); 
        }
    }

    public String getId(){
       return this.id;
    }

    public String getRegion(){
       return this.region;
    }
    
    public CAWSConnections getConnection(){   
       // The cast relies on the connection being a CAWSConnections, which is what
       // CAWSConnections.getInstances passes when it creates instances.
       return (CAWSConnections) connection;

    }
}
