/*
 * Holds one clustered query's JSON response and a completion flag; started and lastQueried both
 * take the construction time.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CClusterResponse
{

    private static Logger log = Logger.getLogger("CClusterResponse");

    public JSONObject response=new JSONObject();

    public boolean complete = false;
    public long lastQueried;
    public long started=lastQueried=System.currentTimeMillis();

    CClusterResponse()
    {
    }


}
