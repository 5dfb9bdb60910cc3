/*
 * Runs one stored Nashorn script against a queue of JSON events, one event at a time, on a polling
 * thread. addTrigger stamps each event with a UUID and time and appends it to triggerEvents; run
 * drains that queue, binds the event, a new CEventOutput and two memory maps into the compiled
 * script, evaluates it, and keeps timing and error counters. compileScript has to succeed before
 * run can evaluate anything, and update recompiles only when the script text changes. save and
 * remove keep the definition in the eventrunners table for the manager's customer, and while
 * paused, run discards events instead of running them.
 */
package ros.eventRunners;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CEventOutput;
import ros.CROSUtils;
import ros.ROS;

public class CEventRunnerScript  implements Runnable{
    CEventRunnerManager runnerManager;

    /**
     * Counts events that were discarded, either because addTrigger found 10000 already queued or
     * because run found the script paused; clearErrorsAndCounters resets it.
     */
    public int droppedTriggers;
    /**
     * Thread that executes run(); stopRunning interrupts it when an event is in progress, so it
     * must be set before stopRunning can be called while running is true.
     */
    public Thread thread;

    public int getDroppedTriggers() {
        return droppedTriggers;
    }
    public String toString(){
        return "CEventRunnerScript id:"+id+" name:"+name+" description:"+description+" creator:"+creator+" updated:"+CROSUtils.getDate(updated)+" runnerScript.length():"+runnerScript.length();
    }
public HashMap getScriptMemory() {
    return scriptMemory;
}


 /**
  * Bound as scriptMemory on every evaluation, so values a script stores here are still there for
  * later events of the same runner.
  */
 public HashMap scriptMemory=new HashMap();
    private long updated;


/**
 * compileScript is called last because it reads id, name, runnerScript and runnerManager; the
 * empty-string defaults above keep its length() call and string concatenation from failing on
 * null.
 */
public CEventRunnerScript(CEventRunnerManager runnerManager,int id,String name,String description ,String runnerScript,String creator,long updated,int triggerType){
this.triggerType=triggerType;
this.runnerManager = runnerManager;
        this.id=id;
        this.name=name;
        this.description=description;
        this.runnerScript=runnerScript;
        this.creator=creator;
        this.updated=updated;
        if (this.name==null)this.name="";
        if (this.description==null)this.description="";
        if (this.runnerScript==null)this.runnerScript="";
    
    compileScript();
    
}



		private static final Logger log = Logger.getLogger("CEventRunnerScript");
		 public int id;
        public boolean running=false;
        public boolean isRunning() {
            return running;
        }

		public static Logger getLog() {
			return log;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

        public JSONObject getJsocurrent() {
            return jsocurrent;
        }
         public String getErrorMessage() {
            return errorMessage;
        }


		public String getRunnerScript() {
			return runnerScript;
		}

		public String getCreator() {
			return creator;
		}


		  /**
		   * Milliseconds of the latest event and their running sum; avgRunTime divides the sum by
		   * totalRuns.
		   */
		  long lastRunTime=0;
        long totalRunTime=0;

        /**
         * Leaves compiledOk as it is, so a script that failed to compile still reports that after
         * the reset.
         */
        void clearErrorsAndCounters(){
        droppedTriggers=0;
        lastRunTime=0;
        totalRunTime=0;
        totalRuns=0;
        errorMessage="";
        
        }
		public long getUpdated() {
			return updated;
		}

		public long getTotalRuns() {
			return totalRuns;
		}

      long    totalRuns=0;

        public long getLastRunTime() {
            return lastRunTime;
        }
		  public String name,description,runnerScript;
		   public String creator,errorMessage="";

                   /**
                    * The event run is handling or handled last; it is replaced only when an event
                    * is taken off the queue, and that includes events that are dropped while
                    * paused.
                    */
                   public JSONObject jsocurrent=new JSONObject();
                   /**
                    * Outputs keyed by event UUID, so a caller can pass the id returned by
                    * addTrigger to getOutput; cleanScriptOutput holds it to scriptOutputAllowed
                    * entries.
                    */
                   public Hashtable<String,CEventOutput> scriptOutput=new Hashtable();
                  
		/**
		 * Created by compileScript from the engine that compiled the script; run overwrites
		 * output, data, scriptMemory and scriptManagerMemory in it for each event, while log and
		 * actions keep their values from compile time.
		 */
		Bindings scriptBindings ;


                int scriptOutputAllowed=20;

              
                
                @Override
        public void run(){
 CEventOutput output=null;
            // The outer loop polls every 100 ms until ROS.keepRunning is cleared; the inner loop
            // empties the queue before the next sleep.
            while(ROS.keepRunning){
                 while (triggerEvents.size()>0){
                running=true;
                     if (!paused){
                  startTime=System.currentTimeMillis();
                try {
                    // The same object the caller passed to addTrigger becomes the data binding,
                    // and scriptid, scriptname and eventRunTime are added to it in place.
                    jsocurrent = triggerEvents.remove(0);
                jsocurrent.put("scriptid", id);
                 // The output is registered before evaluation, so getOutput can already return it
                 // by UUID while the script is still running.
                 output=new CEventOutput(jsocurrent.getString("UUID"));
                scriptOutput.put(jsocurrent.getString("UUID"), output);
                // Example: with scriptOutputAllowed at 20, storing the 21st output evicts one
                // entry and brings the table back to 20.
                if (scriptOutput.size()>scriptOutputAllowed)cleanScriptOutput();
                jsocurrent.put("scriptname", name);
                jsocurrent.put("eventRunTime", System.currentTimeMillis());

                        if (scriptBindings==null||compiledScript==null)log.warn("executeScript:"+this+" bindings or compiledScript are null");
                   scriptBindings.put("output", output);
                   scriptBindings.put("data", jsocurrent);
                   scriptBindings.put("scriptMemory",scriptMemory);
                   scriptBindings.put("scriptManagerMemory",runnerManager.scriptManagerMemory);
                            // Script errors are logged and kept in errorMessage; any other
                            // exception from the steps above reaches the outer catch, which
                            // records it too, so run goes on with later events.
                            try{
                compiledScript.eval(scriptBindings);
                    }catch(ScriptException ex){
                        errorMessage=ex.fillInStackTrace().toString();
                        log.warn(this+ "errorMessage:" +errorMessage);
                    }
                } catch (Exception e) {
                    errorMessage=e.toString();
                    log.warn(id+" "+name+" "+e,e.fillInStackTrace());
                }
                // Set even when evaluation failed, so every output that was created ends up marked
                // as ended.
                if (output!=null){
                     output.ended=true;
                        
                    }
                 // startTime is taken before the event is dequeued, so the measured time covers
                 // the bookkeeping and binding as well as eval.
                 lastRunTime=(System.currentTimeMillis()-startTime);
                 totalRunTime+=lastRunTime;
                totalRuns++;
                     }else{ // paused: the event is dropped
                         // The size is checked again under the lock because stopRunning or update
                         // may clear the Vector between the outer size test and this removal.
                         synchronized(triggerEvents){
                             if (triggerEvents.size()>0){
                         jsocurrent = triggerEvents.remove(0);
                            droppedTriggers++;
                             }
                         }
                     }
                running=false;} //while there are events
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CEventRunnerScript.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
                
            CompiledScript compiledScript=null;
            public  boolean compiledOk=true;
        public boolean isCompiledOk() {
            return compiledOk;
        }
		/**
		 * Each compile builds a new engine and new bindings, so nothing bound in the previous
		 * bindings carries over. The manager's functions are appended after a newline, so they
		 * compile into the same script and the runner's code can call them.
		 */
		public void compileScript(){
                    try {
                    
                        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");                        
                     log.debug(engine);
                     scriptBindings = engine.createBindings();
                     scriptBindings.put("log",log);                     
                     scriptBindings.put("actions",runnerManager.customerData);
                     log.warn("compileScript id:"+id+" name:"+name+" description:"+description+" length:"+runnerScript.length());
                    compiledScript = ((Compilable)engine).compile(runnerScript+"\n"+runnerManager.functions());
                    
                    compiledOk=true;
                    errorMessage="";
                        
                    } 
            catch (ScriptException ex) {
                errorMessage=ex.fillInStackTrace().toString();
                log.warn(ex+"compileScript id:"+id+" name:"+name+" description:"+description+" Script:"+runnerScript,ex.fillInStackTrace());
                // The script lines and then the function lines are logged, each list numbered from
                // 1, so the engine's error position can be matched to source; compiledScript is
                // then cleared so the previously compiled version is not used.
                String s[]=runnerScript.split("\n");
                for(int i=0;i<s.length;i++)log.warn("compileScript id:"+id+" name:"+name+"\t"+(i+1)+":"+s[i].trim());
                s=runnerManager.functions().split("\n");
                log.warn("compileScript id:"+id+" name:"+name+"\t============Functions Start");
                 for(int i=0;i<s.length;i++)log.warn("compileScript id:"+id+" name:"+name+"\t"+(i+1)+":"+s[i].trim());  
                log.warn("compileScript id:"+id+" name:"+name+"\t============Functions End");
                                   
                compiledScript=null;
                compiledOk=false;
            }
    }


    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns 0 when idle; otherwise the milliseconds since startTime of the event in progress.
     */
    public long getRunningTime() {
        if (running)return (System.currentTimeMillis()-startTime);
        else return 0;
    }

    public long getTotalRunTime() {
        return totalRunTime;
    }

    long startTime;
    /**
     * Integer average in milliseconds, for example 250 ms over 3 runs gives 83; returning 0 before
     * any run avoids dividing by zero.
     */
    public long avgRunTime(){
        if (totalRuns==0)return 0;
        return totalRunTime/totalRuns;
    }


    /**
     * Copies the stored row into eventrunners_versioned before changing it, then inserts or
     * updates depending on whether a row exists for this id and customer; on a first save the copy
     * step matches no row.
     */
    void save() {
    runnerManager.ros.databaseManager.executePrepared("insert into eventrunners_versioned select * from eventrunners where id =? and customerid=?", new Object[]{id,runnerManager.customerData.customerid});
        String query = "select count(*)::bigint from eventrunners where id=? and customerid=?";
        long count=runnerManager.ros.databaseManager.getLongFromDB(query, new Object[]{id,runnerManager.customerData.customerid}, 0L);
    if (count==0)runnerManager.ros.databaseManager.executePrepared("insert into eventrunners (id,customerid,name,descr,script,userid,created,triggertype) values (?,?,?,?,?,?,?,?)", new Object[]{id,runnerManager.customerData.customerid,name,description,runnerScript,creator,updated,triggerType});
    else runnerManager.ros.databaseManager.executePrepared("update eventrunners set name=?, triggertype=? , descr=? , script=?, userid=? , created=? where id=? and customerid=?", new Object[]{name, triggerType, description,runnerScript, creator, updated,id,runnerManager.customerData.customerid});
    }

    /**
     * Returns false when name, description, script, creator and trigger type all match, so a new
     * timestamp alone is not a change. It recompiles only when the script text differs, and it
     * clears events already queued when the trigger type changes.
     */
    boolean update(String name,String _description,String runnerScript, String creator,long lastchange,int triggerType) {
        
        if (this.name.equals(name)&&this.description.equals(_description)&&this.runnerScript.equals(runnerScript)&&this.creator.equals(creator)&&this.triggerType==triggerType)
        return false;
        this.name=name;
        this.description=_description;
        this.creator=creator;
        this.updated=lastchange;
         if (!this.runnerScript.equals(runnerScript)){
            this.runnerScript=runnerScript;
            compileScript();
        }
         if (this.triggerType!=triggerType){
             triggerEvents.clear();
             this.triggerType=triggerType;
         }
    return true;
         
    }



    void remove() {
    runnerManager.ros.databaseManager.executePrepared("delete from eventrunners where id=? and customerid=?", new Object[]{id,runnerManager.customerData.customerid});
    }


    /**
     * Pauses the script (UnPause resumes it) and drops its queue. A run in progress is interrupted,
     * which ends it where it waits (sleep, wait, interruptible I/O); a busy loop runs to its end.
     */
    void stopRunning() {
        paused=true;
        triggerEvents.clear();
        if (running)thread.interrupt();
    }

/**
 * The UUID is returned even when the queue is full and the event is dropped; that event never
 * runs, so getOutput for that id gives {}.
 */
String addTrigger(JSONObject jso) {
    jso.put("UUID", UUID.randomUUID().toString());
    jso.put("eventTriggeredTime", System.currentTimeMillis());
    if (triggerEvents.size()<10000)triggerEvents.add(jso);
    else droppedTriggers++;
return jso.getString("UUID");
}
    /**
     * Because this is a Vector, single add, remove and clear calls are synchronized; run always
     * takes index 0, so events run in arrival order.
     */
    public Vector<JSONObject> triggerEvents=new Vector();
    public int triggerType=-1;
    public int getTriggerType() {
        return triggerType;
    }
    
    public Vector<JSONObject> getTriggerEvents() {
        return triggerEvents;
    }
    

/**
 * Removes one output per pass, the one with the smallest lastused that is earlier than the current
 * time, until no more than scriptOutputAllowed remain.
 */
private void cleanScriptOutput() {
        while (scriptOutput.size()>scriptOutputAllowed){
            String toremove="";
            long oldest=System.currentTimeMillis();
            Enumeration<String> e=  scriptOutput.keys();
            while(e.hasMoreElements()){
                String key=e.nextElement();
                CEventOutput output=scriptOutput.get(key);
                if (output.lastused<oldest){
                    
                    oldest=output.lastused;
                    toremove=key;
                }
            }            
            scriptOutput.remove(toremove);
        }
}
    /**
     * An unknown or evicted UUID gives an empty JSON object rather than null.
     */
    public String getOutput(String uuid) {
        if (scriptOutput.containsKey(uuid))return scriptOutput.get(uuid).toJSON().toString();
        return "{}";
    }

    /**
     * Unlike stopRunning, this leaves the queue and any evaluation in progress alone; run then
     * drops queued events one per pass and counts them in droppedTriggers.
     */
    void pause() {
    paused=true;
    }
    public boolean paused=false;
    public boolean isPaused() {
        return paused;
    }

    void UnPause() {
    paused=false;
    }

} 
//class CEventRunnerScript
