/*
 * Holds the ros instance, the settings JSON, remote details and the customer data read from
 * ROS.customerData at construction.
 */
package ros;

import org.json.JSONObject;

public class CBaseUser {
    public CCustomerData customerData;
    public JSONObject remoteDetails=new JSONObject();
    ROS ros;
    public int customerid;
    public int getCustomerID(){
      return customerid;
    }
    public JSONObject settings;


    public CBaseUser(ROS ros,JSONObject settings) {
        this.ros=ros;
        this.settings=settings;
        this.customerData=ROS.customerData;
    }

    public long getMinForensicsWindow(){
        // Falls back to 60000 when the setting is absent; a value that is not a number throws
        // NumberFormatException.
        return Long.parseLong(ROS.customerData.getSettingSingle("forensicsMinDuration","60000"));

    }
}
