/*
 * Describes one remote cluster server from its stored settings JSON and talks to it. The server
 * URL drives the rest: it sets dohttps, gives the host and port for a TCP reachability test, and
 * gives the /rest/ endpoint that both status checks post to. Each status check sends a get request
 * naming a test type, authenticated by an otp derived from the shared secret, a user and this
 * server's configured address, and returns the reply parsed as JSON.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CClusterServer
{

    private static Logger log = Logger.getLogger("CClusterServer");

    int id;
    long added;
    String addedby;
    JSONObject settings;

    public int getId() {
        return id;
    }

    public long getAdded() {
        return added;
    }

    public String getAddedby() {
        return addedby;
    }

    public JSONObject getSettings() {
        return settings;
    }

    CClusterServer(int id,long added,String addedby,JSONObject settings)
    {
        this.id=id;this.added=added;this.addedby=addedby;this.settings=settings;
        // Set once from the URL, so later changes to settings do not update it.
        dohttps=settings.getString("serverurl").contains("https:");
    }
    public boolean dohttps=false;

    public String getRemoteIP()
    {
       // Removes the scheme text and any leading slashes, then cuts at the first slash and then at
       // the first colon, leaving only the host.
       String s=settings.getString("serverurl");
        s=s.replace("https:","");
        s=s.replace("http:","");
        s=s.replaceAll("^/+","");
        if(s.contains("/"))
            s=s.substring(0,s.indexOf("/"));
        if(s.contains(":"))
            s=s.substring(0,s.indexOf(":"));
        return s;
    }

    public int getRemotePort()
    {
        String s=settings.getString("serverurl");
        // Only "://" is removed, so the scheme letters stay but its colon does not: scheme https,
        // host srv, port 8443 and path /rest become "httpssrv:8443/rest", cut to "httpssrv:8443",
        // giving 8443; with no port, https gives 443 and anything else 80.
        s=s.replace("://","");
        if(s.contains("/"))
            s=s.substring(0,s.indexOf("/"));

        if(s.contains(":"))
            return Integer.parseInt(s.substring(s.indexOf(":")+1));
        else
            if(settings.getString("serverurl").contains("https"))
                return 443;

        return 80;
    }

    public int getNetStatus()
    {
        // The timeout comes from settings when present, else 200, and is passed straight to
        // tcpPortTest.
        if(settings.has("timeout"))
            return CROSUtils.tcpPortTest(getRemoteIP(), getRemotePort(),settings.getInt("timeout"));
        else
            return CROSUtils.tcpPortTest(getRemoteIP(), getRemotePort(),200);
    }


    public JSONObject getAdminStatus()
    {
        JSONObject jso=new JSONObject();
        String ret="{}";

        jso.put("action","get");
        jso.put("type","testadminuser");

        try {
            String url = settings.getString("serverurl")+"/rest/";
            log.debug("Getting:"+dohttps+" "+url+" user:"+settings.getString("adminuser")+" myip:"+settings.getString("myip"));

            String[][] fields = {{"otpUser",settings.getString("adminuser")},
                    {"jsonRequest",jso.toString()},
                    {"otp",CROSUtils.getShaTimed(settings.getString("sharedsecret"),  settings.getString("adminuser"),settings.getString("myip"))
                    }};

            if (dohttps) {
                log.debug(CROSUtils.HTTPSClientPost(url, fields));
                ret = CROSUtils.HTTPSClientPost(url, fields);
            }
            else
            {
                log.debug(CROSUtils.HTTPClientPost(url, fields));
                ret=CROSUtils.HTTPClientPost(url, fields);
            }

            // Transport failures come back as text, so a connect timeout or an empty reply is
            // rewritten as error JSON with returnCode "error".
            if(ret.contains("failed: connect timed out"))
                ret=new JSONObject().put("returnCode","error").put("reason","failed: connect timed out").toString();
            else
            if(ret.isEmpty())
                ret=new JSONObject().put("returnCode","error").put("reason","unknown").toString();

        } catch (Exception e) {
            // On any exception the request object itself is returned, with the exception under
            // "error" and returnCode set to "exception".
            return jso.put("error",e.fillInStackTrace()).put("returnCode","exception");
        }

        // This parse sits outside the try, so a reply that is not JSON object text throws
        // JSONException to the caller.
        return new JSONObject(ret);


    }
    /**
     * Same flow as getAdminStatus, but with the standard user and the testreportuser type.
     */
    public JSONObject getReporterStatus()
    {
        JSONObject jso=new JSONObject();
        jso.put("action","get");
        jso.put("type","testreportuser");
        String ret="{}";

        try {
            String url = settings.getString("serverurl")+"/rest/";
            log.debug("Getting:"+dohttps+" "+url+" user:"+settings.getString("adminuser")+" myip:"+settings.getString("myip"));

            String[][] fields = {{"otpUser",settings.getString("standarduser")},
                    {"jsonRequest",jso.toString()},
                    {"otp",CROSUtils.getShaTimed(settings.getString("sharedsecret"), settings.getString("standarduser"),settings.getString("myip"))
                    }};

            if (dohttps) {
                log.debug(CROSUtils.HTTPSClientPost(url, fields));
                ret = CROSUtils.HTTPSClientPost(url, fields);
            }
            else
            {
                log.debug(CROSUtils.HTTPClientPost(url, fields));
                ret=CROSUtils.HTTPClientPost(url, fields);
            }

            if(ret.contains("failed: connect timed out"))
                ret=new JSONObject().put("returnCode","error").put("reason","failed: connect timed out").toString();
            else
            if(ret.isEmpty())
                ret=new JSONObject().put("returnCode","error").put("reason","unknown").toString();

        } catch (Exception e) {
            return jso.put("error",e.fillInStackTrace()).put("returnCode","exception");
        }

        return new JSONObject(ret);


    }

    /**
     * The otp is built from the standard user and userip in place of myip, so each requesting
     * address gets its own value.
     */
    public JSONObject toPitcherJSON(String userip)
    {

        //userip is the IP of the requesting user. Mighjt be different on the cluster server.
        return new JSONObject().put("otpUser",settings.getString("standarduser")).
                put("servername",settings.getString("servername")).
                put("serverdescription",settings.getString("serverdescription")).
                put("otp",CROSUtils.getShaTimed(settings.getString("sharedsecret"), settings.getString("standarduser"),userip)).
                put("serverurl",settings.getString("serverurl"));



    }


}
