/*
 * Keeps this server's cluster settings and its list of remote cluster servers. The settings JSON
 * lives in the serverparams row keyed clustersettings; it is created with a random shared secret
 * and the Primary role on first start, and saveShareSecret rewrites it. Remote servers are rows of
 * queryfielderservers cached in remoteservers by id: adding inserts a row and reloads, and
 * removing deletes both the row and the cache entry. getServerList turns the cache into per-server
 * connection details for a requesting user.
 */
package ros;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CClusterManager
{
    ROS ros;
    public JSONObject clusterInfo=new JSONObject();
    public ConcurrentHashMap<String, CClusterResponse> querycache;

    public ConcurrentHashMap getQuerycache() {
        return querycache;
    }

    public JSONObject getClusterInfo() {
        return clusterInfo;
    }


    CClusterManager( final ROS ros )
    {
        querycache=new ConcurrentHashMap<String, CClusterResponse>();

        this.ros=ros;
        // The empty-string default makes a missing row and an empty value look the same, and
        // either one triggers creation of new settings.
        String s=ros.databaseManager.getStringFromDB("select value from serverparams where key='clustersettings'","");
        if(s.isEmpty())
        {
            clusterInfo=createNewClusterObject();

            ros.databaseManager.executePrepared( "insert into serverparams (key,value) values (?,?)", new Object[] { "clustersettings", clusterInfo.toString() } );
        }
        else
            clusterInfo=new JSONObject(s);

        loadServers();
    }

    /**
     * Writes into the existing clusterInfo field and returns that same object, so the caller
     * assigns the field to itself.
     */
    private JSONObject createNewClusterObject()
    {
        clusterInfo.put("Shared Secret", UUID.randomUUID().toString());
        clusterInfo.put("Role","Primary");

        return clusterInfo;
    }

    public CScreenMessage saveShareSecret(CUser thisUser,Hashtable params)
    {
        if(!params.containsKey("sharedsecret"))
         return new CScreenMessage( "Shared Secret Missing", 2 );



        // If the key is present but its value is empty, a new random UUID replaces the secret
        // instead of an empty one being stored; the three outcomes return message codes 2, 1 and
        // 0.
        if(CROSUtils.getParamValue(params,"sharedsecret","").isEmpty())
        {
            // if empty ...generate one
            clusterInfo.put("Shared Secret",UUID.randomUUID().toString());
            ros.databaseManager.executePrepared( "update serverparams set value=? where key=?", new Object[] { clusterInfo.toString(), "clustersettings" } );

            return new CScreenMessage( "Creating new shared secred", 1 );

        }
        else //save secret
        {
            clusterInfo.put("Shared Secret",CROSUtils.getParamValue(params,"sharedsecret",UUID.randomUUID().toString()));

            ros.databaseManager.executePrepared( "update serverparams set value=? where key=?", new Object[] { clusterInfo.toString(), "clustersettings" } );
            return new CScreenMessage( "Updated Shared Secret", 0 );

        }

    }

    //remote
    public TreeMap<Integer,CClusterServer> remoteservers=new TreeMap<>();

    public TreeMap<Integer, CClusterServer> getRemoteservers() {
        return remoteservers;
    }

    public CScreenMessage addNewClusterServer(CUser thisUser,Hashtable params)
    {
        // Only the presence of each key is checked, so empty values pass; servername and
        // serverdescription are optional and default to empty.
        if(!params.containsKey("serverurl") || !params.containsKey("myip") || !params.containsKey("adminuser") || !params.containsKey("standarduser") || !params.containsKey("sharedsecret"))
           return new CScreenMessage( "All fields must be filled in", 2 );

        JSONObject jso=new JSONObject();

        String serverurl=CROSUtils.getParamValue(params,"serverurl", "").toLowerCase();
        // Strips one trailing slash so that appending "/rest/" later does not double it.
        if(serverurl.endsWith("/"))
            serverurl=serverurl.substring(0,serverurl.length()-1);
        jso.put("serverurl", serverurl);
        jso.put("myip", CROSUtils.getParamValue(params,"myip","").toLowerCase());
        jso.put("adminuser", CROSUtils.getParamValue(params,"adminuser",""));
        jso.put("servername", CROSUtils.getParamValue(params,"servername",""));
        jso.put("serverdescription", CROSUtils.getParamValue(params,"serverdescription",""));
        jso.put("standarduser", CROSUtils.getParamValue(params,"standarduser",""));
        jso.put("sharedsecret", CROSUtils.getParamValue(params,"sharedsecret","").toLowerCase());

        ros.databaseManager.executePrepared( "insert into queryfielderservers (added,addedby,params) values (?,?,?)", new Object[]{System.currentTimeMillis(),thisUser.email,jso.toString()  } );

        loadServers();

        return new CScreenMessage("Server Added", 0);

    }

    private void loadServers()
    {
        // Existing map entries are never replaced or removed here, so a reload only picks up new
        // rows.
        Vector v=ros.databaseManager.getVectorFromDBprepared("select id,added,addedby,params from queryfielderservers",null);

        for(int i=0;i<v.size();i++)
        {

            Object[] o=(Object[]) v.elementAt(i);
            //only add if its not already there
            if(!remoteservers.containsKey(((Number)o[0]).intValue()))
                remoteservers.put(((Number)o[0]).intValue(),new CClusterServer(((Number)o[0]).intValue(),(Long)o[1],(String)o[2],new JSONObject(((String)o[3]).toLowerCase())));
        }


    }


    public CScreenMessage removeClusterServer(CUser thisUser,Hashtable params)
    {

        if(!params.containsKey("serverid"))
            return new CScreenMessage("Server ID not specified!", 2 );

        // An id that is not in the cache, such as the -1 default, returns the error message
        // without touching the database.
        int id=CROSUtils.getParamValueInt(params,"serverid",-1);


        if(remoteservers.containsKey(id))
        {
            ros.databaseManager.executePrepared( "delete from queryfielderservers where id=?",new Object[]{id});
            remoteservers.remove(id);

            return new CScreenMessage("Server removed", 0);

        }
        else
            return new CScreenMessage("Server ID doesnt exist!", 2 );

    }

    void getServerList(String userip, PrintWriter p, final JSONObject request,final CUser thisUser)
    {
       JSONObject jso=new JSONObject();
       JSONArray jsa=new JSONArray();
       for(CClusterServer server:remoteservers.values())
       {
           // Each entry carries an otp computed for userip, so the list is specific to the
           // requesting address.
           jsa.put(server.toPitcherJSON(userip));
       }
        jso.put("servers",jsa);
        p.println(jso.toString());
    }






}
