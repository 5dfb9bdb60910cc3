/*
 * Keeps per-period sums and counts in a ring of modder slots. Each period is timer milliseconds
 * long and maps to slot period mod modder. update starts a fresh slot when a call falls in a new
 * period, and otherwise adds to the current slot. average returns a slot's integer mean, or 0 when
 * the slot is empty or the last two periods seen were not consecutive. The calls print trace lines
 * to standard output.
 */
package ros;

import org.json.JSONObject;

public class CAverageKeeperModder{


    int modder;
    long[] counter;
    long[] summer;
    int timer;
    String name;


    /**
     * timer and modder must be positive because both are divisors. lasttime starts one period
     * back, so a first update in the current period counts as a new period and clears that slot.
     */
    public CAverageKeeperModder(int modder,int timer,String name){
        this.name=name;
        this.timer=timer;
        this.modder=modder;
        counter=new long[modder];
        summer=new long[modder];

        for(int i=0;i<modder;i++){
              counter[i]=0;
              summer[i]=0;
        }
        long now=System.currentTimeMillis();
        pos=(int)((now/timer)%modder);
        lastpos=(pos+1)%modder;
        thistime=now/timer;
        lastperiod=lasttime=thistime-1;

    }
    int pos=0;
    int lastpos=0;

    long lasttime=0;
    long thistime=0;
    long lastperiod=0;
   public  void update(long time,long value){
                 thistime=time/timer;
                 // Example: timer 1000, modder 60 and time 125,000 give period 125 and slot 5.
                 // That slot is overwritten, dropping whatever period 65 or earlier left there.
                 if(lasttime!=thistime){
                     lastpos=pos;
                     pos  =(int)((thistime)%modder);
                     counter[pos]=1;
                     summer[pos]=value;
                     // lastperiod is the earlier period that last had an update; average compares
                     // it with thistime-1 to detect a gap.
                     lastperiod=lasttime;
                      lasttime=thistime;

               System.out.println(name+" CAverageKeeper update:"+time+" "+CROSUtils.getDate(time)+" "+lastpos+" count:"+(float)counter[lastpos]+" sum:"+summer[lastpos]
                     +" avg:"+average(lastpos)+" lasttime:"+lasttime+" thistime:"+thistime);

                 }else{
                     counter[pos]++;
                     summer[pos]+=value;
                 }
               }
    /**
     * The parameter hides the field, so the checks use the given slot. Example: lastperiod 120 and
     * thistime 125 give 0 for any slot.
     */
    public long average(int pos){
                                       System.out.println(name+" CAverageKeeper update :  counter[lastpos]:"+counter[lastpos]
                                    +" summer[lastpos]: counter[pos]:"+counter[pos]+" summer[pos]:"+summer[pos]+" lasttime:"+lasttime+" thistime:"+thistime+" lastperiod:"+lastperiod+" lastpos:"+lastpos
                                    +" pos:"+pos);
         if(counter[pos]==0)return 0;
         if(lastperiod!=thistime-1){
              System.out.println(name+" CAverageKeeper update skipped :  counter[lastpos]:"+counter[lastpos]
                                    +" summer[lastpos]: counter[pos]:"+counter[pos]+" summer[pos]:"+summer[pos]+" lasttime:"+lasttime+" thistime:"+thistime+thistime+" lastperiod:"+lastperiod+" lastpos:"+lastpos
                                    +" pos:"+pos);
              return 0;
         }
         return (summer[pos]/counter[pos]);
    }
    @Override
    public String toString(){
          // Reports the slot just before pos, adding modder first so that slot 0 wraps to
          // modder-1.
          return ""+average((pos+modder-1)%modder);
    }
    public JSONObject toJSON(){
        JSONObject jso=new JSONObject();
        jso.put("modder",modder);
        jso.put("timer",timer);
        jso.put("averageNow",average(pos));
        jso.put("averageLast",average(lastpos));
        jso.put("lastperiod",lastperiod);
        jso.put("thistime",thistime);
        jso.put("pos",pos);
        jso.put("lastpos",lastpos);
        return jso;
    }



}
