/*
 * Base for a cloud instance, holding its id, the connection that found it and its primary IP as a
 * string.
 */
package ros.aws;

public abstract class CCloudInstance {

    public String id;
    public CCloudConnections connection;
    public String primaryIP;

    public String getPrimaryIP(){
        return primaryIP;
    }
    
    public CCloudInstance(String id,CCloudConnections connection){
       this.id = id;     
       this.connection = connection;
    }
    
}
