/*
 * Holds one collection job's settings read from JSON. update re-reads pollPeriod, name, type and
 * calling, throwing if any is missing, and rebuilds key from the last three joined by spaces.
 */
package ros;

import org.json.JSONObject;

public final class CCollectionEntry
{
    JSONObject config;
    long pollperiod;
    String name;
    String type;
    String calling;
    String key="";

    public CCollectionEntry( final String collectionEntryName,final JSONObject jsonSettings )
    {
      update(jsonSettings);
    }

    public void update(final JSONObject jsonSettings)
    {
        config = jsonSettings;
        pollperiod = config.getLong("pollPeriod");
        name = config.getString("name");
        type = config.getString("type");
        calling = config.getString("calling");

        key=name +" "+type+" "+ calling;
    }
}
