/*
 * Records named checkpoints of wall-clock time and memory use and renders them as a text report.
 * The constructor adds a "Start" mark, time adds a mark, and end adds a final mark and returns the
 * report. Each report line shows the timer id (the construction time in ms), ms since the previous
 * mark, the timestamp, the memory change and the memory in use in whole MiB, the label and the
 * timer name. A closing "complete" line gives the total ms from Start to the last mark.
 */
package ros;

import java.util.ArrayList;

public class CRunTimer
{
    
    String name;
    long id = System.currentTimeMillis();
    
    /**
     * Each mark is {label, time in ms, memory used}; report casts the elements in that order.
     */
    ArrayList<Object[]> marks = new ArrayList<>();
    
    public CRunTimer(String name)
    {
        this.name = name;
        marks.add(new Object[]
                {
                        "Start",
                        System.currentTimeMillis(),
                        CROSUtils.memoryUsed(Runtime.getRuntime())
                });
        
    }
    
    public void time(String position)
    {
        marks.add(new Object[]
                {
                        position,
                        System.currentTimeMillis(),
                        CROSUtils.memoryUsed(Runtime.getRuntime())
                });
    }
    
    public String end(String position)
    {
        marks.add(new Object[]
                {
                        position,
                        System.currentTimeMillis(),
                        CROSUtils.memoryUsed(Runtime.getRuntime())
                });
        return report();
    }
    
    private String report()
    {
        long diff = 0;
        long memdiff = 0;
        long memlast = 0;
        long last = 0;
        StringBuilder sb = new StringBuilder();
        Object[] o = null;
        for(int i = 0; i < marks.size(); i++)
        {
            o = marks.get(i);
            last = (long) o[1];
            memlast = (long) o[2];
            if(i > 0)
            {
                // The first mark keeps diff 0; marks at 1000 and 1250 ms give diff 250 on the
                // second line.
                diff = (long) o[1] - (long) marks.get(i - 1)[1];
                memdiff = (long) o[2] - (long) marks.get(i - 1)[2];
            }
            // Memory values are divided by 1024*1024 as whole numbers, so changes under 1 MiB
            // print as 0M.
            sb.append(id + "" + " diff:" + diff + "\t" + "time:" + last + "\t memdiff:" + (memdiff / (1024 * 1024)) + "M\t" + "memlast:" + (memlast / (1024 * 1024)) + "M\t " + (String) o[0] + "\t" + name + "\n");
        }
        
        diff = last - (long) marks.get(0)[1];
        sb.append(id + "" + " complete:" + diff + "\t" + "time:" + last + "\t memdiff:" + (memdiff / (1024 * 1024)) + "M\t" + "memlast:" + (memlast / (1024 * 1024)) + "M\t " + (String) o[0] + "\t" + name + "\n");
        
        return sb.toString();
    }
}
