/*
 * Links a trigger to the CEventRunnerScript it feeds and stores that link in the eventtriggers
 * table for the manager's customer. The object only holds the values given to its constructor;
 * save looks for a row with this id and customer, then inserts or updates it and writes the
 * runner's id as eventrunnerid.
 */
package ros.eventRunners;

import ros.CROSUtils;

public class CEventRunnerTrigger {
    CEventRunnerManager runnerManager;

    private long updated;
/**
 * Includes the linked runner's own toString, so the log line also shows that script's name,
 * description and length.
 */
public String toString(){
        return "CEventRunnerTrigger id:"+id+" trigger:"+trigger+" creator:"+creator+" updated:"+CROSUtils.getDate(updated)+" scriptRunner:"+scriptRunner;
    }
public CEventRunnerTrigger(CEventRunnerManager runnerManager,int id,int type,int trigger,CEventRunnerScript scriptRunner,long updated, String creator){
this.type=type;
this.runnerManager = runnerManager;
        this.updated=updated;
        this.trigger=trigger;
        this.creator=creator;
        this.id=id;
        this.scriptRunner=scriptRunner;
}

		        public int trigger,id;
		       public String creator;
                       CEventRunnerScript scriptRunner;
                       public int type;
                       public int getType() {
            return type;
        }

		/**
		 * scriptRunner must not be null, because both branches read its id; the updated value is
		 * written to the created column.
		 */
		void save() {
        String query = "select count(*)::bigint from eventtriggers where id=? and customerid=?";
        long count=runnerManager.ros.databaseManager.getLongFromDB(query, new Object[]{id,runnerManager.customerData.customerid}, 0L);
    if (count==0)runnerManager.ros.databaseManager.executePrepared("insert into eventtriggers (id,customerid,type,eventrunnerid,userid,created) values (?,?,?,?,?,?)", new Object[]{id,runnerManager.customerData.customerid,type,scriptRunner.id,creator,updated});
    else runnerManager.ros.databaseManager.executePrepared("update eventtriggers set eventrunnerid=?, userid=? , type=? , created=? where id=? and customerid=?", new Object[]{scriptRunner.id, creator,type,updated,id,runnerManager.customerData.customerid});
      
		}

        public CEventRunnerManager getRunnerManager() {
            return runnerManager;
        }

        public long getUpdated() {
            return updated;
        }

        public int getTrigger() {
            return trigger;
        }

        public String getCreator() {
            return creator;
        }

        public int getId() {
            return id;
        }

        public CEventRunnerScript getScriptRunner() {
            return scriptRunner;
        }
}//end CEventrunnerTrigger
