/*
 * Accumulates the counts for one report group key over time, then turns them into a JSON summary
 * row and into time-series rows. The constructor copies a template row sized to the headings.
 * updateHash is then called for each (time, count) pair: it sums counts per time bucket and keeps
 * a running total, average, single peak and peak time. getSummaryRow formats those totals through
 * CReports display helpers. updateReturn fills missing buckets with zero and appends one row per
 * bucket in ascending time order, copying all other columns from the template row; setDefaultTime
 * can add a zero bucket before any updates.
 */
package ros;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.reports.CReports;

public class CReportGraphSortingEntry
{
    
    private static final Logger log = Logger.getLogger("CReportGraphSortingEntry");
    /**
     * Marks the aggregate "Others" group; its summary shows "Others." for the first key column and
     * blanks for the rest, in place of formatted key values.
     */
    public boolean isothers = false;
    public boolean istotals = false;
    /**
     * Template row with one slot per heading; key columns and every column other than time and
     * count are copied from here into each output row.
     */
    Object[] dataRow;
    Vector headings;
    /**
     * Column positions forming this entry's group key, used to index both dataRow and headings.
     */
    int[] keyIndexes;
    /**
     * Sum of every count passed to updateHash, across all buckets.
     */
    public long totalsum = 0;
    /**
     * Integer result of totalsum / entries, recomputed on each update.
     */
    long average = 0;
    /**
     * Largest single count passed in, not the largest bucket sum; timeMax holds the time key it
     * came with.
     */
    long max = 0;
    long timeMax = 0;
    /**
     * Number of distinct time buckets first created by updateHash, not the number of calls.
     */
    public int entries;
    public String key;
    int timepos;
    int countpos;
    CUser thisUser;
    /**
     * Time bucket mapped to the summed count for that bucket.
     */
    HashMap<Long, Long> timedResults = new HashMap<Long, Long>();
    /**
     * Supplies modder, used when converting bits_avgsec averages to a byte total.
     */
    CTimeWindow tw;
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("key:" + key + " isothers:" + isothers + "\n");
        for(int i = 0; i < keyIndexes.length; i++)
        {
            sb.append("keyIndexes:" + i + " " + keyIndexes[i] + "\n");
            
        }
        for(int i = 0; i < dataRow.length; i++)
        {
            sb.append("dataRow:" + i + " " + dataRow[i] + "\n");
            
        }
        for(int i = 0; i < dataRow.length; i++)
        {
            sb.append("dataRow:" + i + " " + dataRow[i] + "\n");
            
        }
        for(int i = 0; i < keyIndexes.length; i++)
        {
            sb.append("dataRow:" + i + " " + dataRow[keyIndexes[i]] + "\n");
            
        }
        for(Long key: timedResults.keySet().toArray(new Long[timedResults.size()]))
        {
            sb.append("timedResults:" + key + " " + timedResults.get(key) + "\n");
        }
        return sb.toString();
    }
    
    void clearKeys()
    {
    }
    
    /**
     * Example: calls (100,5), (100,3), (200,4) give buckets {100:8, 200:4}, entries 2, totalsum
     * 12, average 6, and max 5 at time 100, because 3 and 4 never exceed 5.
     */
    public void updateHash(long timekey, long currentcount)
    {
        if(timedResults.containsKey(timekey) == false)
        {
            timedResults.put(timekey, (currentcount));
            entries++;
        } else
        {
            timedResults.put(timekey, timedResults.get(timekey) + currentcount);
            
            
        }
        if(currentcount > max)
        {
            max = currentcount;
            timeMax = timekey;
        }
        totalsum += currentcount;
        average = totalsum / entries;
    }
    
    /**
     * dataRow always has headings.size() slots; a non-null o must have at least that many
     * elements, and a null o yields a row of nulls.
     */
    CReportGraphSortingEntry(int[] keyIndexes, Object[] o, int timepos, int countpos, Vector headings, CTimeWindow tw, String key, boolean isothers, CUser thisUser)
    {
        this.thisUser = thisUser;
        this.isothers = isothers;
        this.key = key;
        this.tw = tw;
        this.headings = headings;
        this.countpos = countpos;
        this.timepos = timepos;
        this.keyIndexes = keyIndexes;
        dataRow = new Object[headings.size()];
        for(int i = 0; i < headings.size(); i++)
        {
            if(o == null)
            {
                
                dataRow[i] = null;
            } else
            {
                dataRow[i] = o[i];
            }
            
            
        }
    }
    
    /**
     * Returns a pair: [0] is the display text from CReports.getTableDataDisplay and [1] is the raw
     * value as a string, so a null value becomes "null".
     */
    public String[] getheading(String name, Object value, boolean json)
    {
        return new String[]
                {
                        CReports.getTableDataDisplay(name, value, thisUser, json), value + ""};
    }
    
    /**
     * Builds parallel arrays with one element per key column, in keyIndexes order: raw keys, raw
     * key strings, heading names, heading displays and value displays. Any exception while filling
     * the object is printed, and the partly filled object is still returned.
     */
    public JSONObject getSummaryRow()
    {
        JSONObject jso = new JSONObject();
        JSONArray jsa = new JSONArray();
        JSONArray jsaheadings = new JSONArray();
        JSONArray jsaheadingsDisplays = new JSONArray();
        JSONArray jsavalueDisplays = new JSONArray();
        
        JSONArray jsaKeysAsParams = new JSONArray();
        
        for(int i = 0; i < keyIndexes.length; i++)
        {
            jsa.put(dataRow[keyIndexes[i]]);
            jsaKeysAsParams.put(getheading((String) headings.get(keyIndexes[i]), dataRow[keyIndexes[i]], true)[1]);
            jsaheadings.put(headings.get(keyIndexes[i]));
            jsaheadingsDisplays.put(CReports.getHeadingDisplay((String) headings.get(keyIndexes[i])));
            if(isothers)
            {
                
                if(i == 0)
                {
                    jsavalueDisplays.put("{\"raw\":\"Others.\"}");
                } else
                {
                    
                    jsavalueDisplays.put("");
                }
            } else
            {
                
                jsavalueDisplays.put(getheading((String) headings.get(keyIndexes[i]), dataRow[keyIndexes[i]], true)[0]);
            }
        }
        
        
        try
        {
            jso.put("countHeading", (String) headings.get(countpos));
            if(isothers)
            {
                jso.put("others", true);
            } else
            {
                jso.put("others", false);
            }
            jso.put("keys", jsa);
            jso.put("key", key);
            jso.put("keysAsParams", jsaKeysAsParams);
            
            
            jso.put("keysDisplay", jsavalueDisplays);
            
            jso.put("headings", jsaheadings);
            jso.put("headingsDisplay", jsaheadingsDisplays);
            jso.put("count", totalsum);
            jso.put("countAvg", average);
            jso.put("countMax", max);
            // Shows the peak single count followed by the time it was recorded at.
            jso.put("countMaxDisplay", getheading((String) headings.get(countpos), max, false)[0] + " (at " + CROSUtils.getDateTimeOnly(timeMax) + ")");
            jso.put("countMaxTime", timeMax);
            
            // Multiplies the average by (tw.modder / 1000) times the bucket count and divides by 8
            // to get a byte total. Example: average 8000, modder 60000, entries 10 gives
            // 8000*600/8 = 600000, passed to bytesToHuman. The / 1000 is integer division, so any
            // remainder is dropped.
            if(((String) headings.get(countpos)).equals("bits_avgsec"))
            {
                String val = CROSUtils.bytesToHuman(average * ((tw.modder / 1000) * entries) / 8);
                jso.put("countDisplay", getheading((String) headings.get(countpos), average, false)[0] + " (" + val + ")");
            } else
            {
                jso.put("countDisplay", getheading((String) headings.get(countpos), average, false)[0] + " (" + getheading((String) headings.get(countpos), totalsum, false)[0] + ")");
            }
            
            
            jso.put("countHeading", (String) headings.get(countpos));
            jso.put("countHeadingDisplay", CReports.getHeadingDisplay((String) headings.get(countpos)));
            jso.put("entries", entries);
            jso.put("isothers", isothers);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        
        
        return jso;
    }
    
    /**
     * Appends nothing when there are no buckets. Otherwise every time in allTimes that is missing
     * here is added with count 0, so all entries emit rows for the same time set. This permanently
     * changes timedResults. Example: buckets {200:4} with allTimes [100,200] emit a row at 100
     * with count 0, then a row at 200 with count 4.
     */
    void updateReturn(Vector v, List<Long> allTimes)
    {
        if((timedResults == null || timedResults.isEmpty()))
        {
            
            
            
        } else
        {
            for(Long allTime: allTimes)
            {
                if(timedResults.containsKey(allTime) == false)
                {
                    timedResults.put(allTime, (long) 0);
                }
            }
            Long[] keysorted = timedResults.keySet().toArray(new Long[timedResults.size()]);
            Arrays.sort(keysorted);
            for(Long t: keysorted)
            {
                Object[] o = new Object[headings.size()];
                for(int i = 0; i < o.length; i++)
                {
                    if(i == timepos)
                    {
                        o[i] = t;
                    } else if(i == countpos)
                    {
                        o[i] = timedResults.get(t);
                    } else
                    {
                        // Key and other columns reuse the template's object references in every
                        // emitted row.
                        o[i] = (Object) dataRow[i];
                    }
                }
                v.add(o);
            }
        }
        
        
    }
    
    /**
     * Adds a zero bucket only if the time is absent; entries, totalsum and max are left unchanged,
     * and an existing bucket keeps its value.
     */
    void setDefaultTime(Long time)
    {
        if(timedResults.containsKey(time) == false)
        {
            timedResults.put(time, (long) 0);
        }
        
        
    }
}
