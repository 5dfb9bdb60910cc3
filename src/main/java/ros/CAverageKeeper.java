/*
 * Sorts timed values into one-second and one-minute buckets. It keeps the running sum and count of
 * the current bucket and of the previous, completed one. update moves the current bucket into the
 * last slot when a call arrives in a new second or minute, and the readers report only from the
 * completed slots.
 */
package ros;

import org.json.JSONObject;

public class CAverageKeeper{


    long thistimesecond;
    long thistimeminute;
    long lasttimesecond;
    long lasttimeminute;
    String name;
    long sumthisminute;
    long sumlastminute;
    long countthisminute;
    long countlastminute;
    long sumthissecond;
    long sumlastsecond;
    long countthissecond;
    long countlastsecond;
    public CAverageKeeper(String name){

        this.name=name;
    }

   /**
    * time is in milliseconds; for example, 61,500 gives second 61 and minute 1. The second sum
    * adds value/duration with integer division, while the minute sum adds the raw value. Minutes
    * are only compared when the second changes.
    */
   public  void update(long time,long value,long duration){
                 thistimesecond=time/1000;
                 thistimeminute=time/(1000*60);

                 if(lasttimesecond!=thistimesecond){
                    sumlastsecond=sumthissecond;
                    countlastsecond=countthissecond;
                    sumthissecond=value/duration;
                    countthissecond=1;
                     if(lasttimeminute!=thistimeminute){
                        sumlastminute=sumthisminute;
                        countlastminute=countthisminute;
                        sumthisminute=value;
                        countthisminute=1;
                         lasttimeminute=thistimeminute;

                     }else{
                        sumthisminute+=value;
                        countthisminute++;
                     }
                    lasttimesecond=thistimesecond;
                 }else{
                     sumthisminute+=value;
                     countthisminute++;
                     sumthissecond+=value/duration;
                     countthissecond++;
                 }
               }
    public long averageSecond(){
          // Returns the previous second's sum of value/duration, without dividing it by its count.
          return sumlastsecond;
    }
    public long averageMinute(){
          // The previous minute's raw sum divided by 60 with integer division; for example, 125
          // gives 2.
          return sumlastminute/60;
    }
    @Override
    public String toString(){
          return " "+averageSecond()+" "+averageMinute();
    }
    public JSONObject toJSON(){
        JSONObject jso=new JSONObject();
        jso.put("averageSecond",averageSecond());
        jso.put("averageMinute",averageMinute());
        jso.put("lastTimeMinute",lasttimeminute);
        jso.put("thisTimeMinute",thistimeminute);
        jso.put("lastTimeSecond",lasttimesecond);
        jso.put("thisTimeSecond",thistimesecond);

        return jso;
    }



}
