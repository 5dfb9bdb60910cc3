/*
 * Answers a batch request. process reads the "sources" array, handles each source in order and
 * prints {"results":[...]} to the writer. A source is handled only if it has a "group".
 * systemStats sources go to CROSUtils.checkServerStats with the source's request.report value;
 * reports sources go to CDashboardSourceReports with the full group and the whole request. Sources
 * that give an empty object or an unknown group add nothing, so results can hold fewer items than
 * sources.
 */
package ros;

import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CRestAPIV2
{
    private static final Logger log = Logger.getLogger("CRestAPIV2");

    static void process(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw)
    {
        log.debug(request);

        JSONArray response = new JSONArray();
        JSONArray sources = request.getJSONArray("sources");
        for(int i = 0; i < sources.length(); i++)
        {
            processSource(response, sources.getJSONObject(i), thisUser, tw,request);
        }
        p.print(new JSONObject().put("results", response));

    }

    private static void processSource(JSONArray response, JSONObject source, CUser thisUser, CTimeWindow tw, JSONObject mergedRequested)
    {
        log.debug(source);
        if(source.has("group"))
        {
            JSONObject jso = new JSONObject();
            // Only the text before the first dot picks the handler: "reports.top" selects the
            // reports case, and a group with no dot uses the whole string.
            switch(source.getString("group").split("\\.")[0])
            {
                case "systemStats":
                    CROSUtils.checkServerStats(jso, source.getJSONObject("request").getString("report"), thisUser.ros);
                    if (!jso.isEmpty())
                    {
                        response.put(jso);
                    }
                    break;
                case "reports":
                    CDashboardSourceReports.process(source.getString("group"), jso, source, mergedRequested, thisUser, tw);
                    if (!jso.isEmpty())
                    {
                        response.put(jso);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
