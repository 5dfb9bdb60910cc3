/*
 * Holds two equal-length long arrays, the last and current values of a set of counters, plus the
 * time they were last updated, and prints all of them on one line.
 */
package ros;

public class CStatsValues {
 public long[]lastValues=null;
 public long[]current=null;
 public long lastUpdated=0;
 public CStatsValues(int valueentries){
        lastValues=new long[valueentries];
        current=new long[valueentries];
        for (int i=0;i<valueentries;i++){
            lastValues[i]=0L;
            current[i]=0L;
        }
 }  
 
  public String toString(){
      StringBuilder sb=new StringBuilder();
      sb.append(lastUpdated+" "+CROSUtils.getDateLong(lastUpdated)+",last:");
      for (long l:lastValues){
          sb.append(l+" ");
      }
      sb.append(",current ");
      for (long l:current){
          sb.append(l+" ");
      }
      return sb.toString();
  }
}
