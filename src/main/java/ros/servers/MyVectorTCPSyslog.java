package ros.servers;

import java.util.ArrayList;

import ros.CROSUtils;

/**
 * Double buffer of syslog rows: producers append to current while a saver drains processing, and
 * toggle() swaps the two roles. toggle and the inserts lock the buffer, so no insert lands in the
 * list being drained.
 */
public class MyVectorTCPSyslog {
	public long dropped=0;				//dropped rows so far (reset by cleanStats)
	public int allowedSavedTableSize=100000;
	
	
	
	
	public int getAllowedSavedTableSize() {
		return allowedSavedTableSize;
	}
	
	
	int largest=0;						//largest hit table size
	long lastSaved=0;					//when were we last saved?
	long saves=0;						//how many times were we saved?
	ArrayList<CTCPSyslogMessage> low=new ArrayList<CTCPSyslogMessage>();			//2 tables to allow swapping and inserting in parallel
	ArrayList<CTCPSyslogMessage> high=new ArrayList<CTCPSyslogMessage>();		//2 tables to allow swapping and inserting in parallel
	public ArrayList<CTCPSyslogMessage> current=low;					//table we are currently using for insertion
	public ArrayList<CTCPSyslogMessage> processing=high;				//table we are currently processing
	long totalsavetime;					//total time spent saving
	long maxsavetime;					//max time spent saving
	long maxattime;						//when did we hit the largest table size
	
	
	//return average time spent in save function
	public long getAveragesavetime() {
		if (saves==0)return 0;
		return totalsavetime/saves;
	}
	
	//return total execution time in save function
	public long getTotalsavetime() {
		return totalsavetime;
	}
	
	//return max execution time in save function
	public long getMaxsavetime() {
		return maxsavetime;
	}
	
	//total number of executions of save function
	public long getTotalsaves() {
		return saves;
	}
	
	//get time at which we hit the largest table size
	public String getMaxAttime() {
		if (maxattime==0) return "Never";
		return CROSUtils.getDateLong(maxattime);
	}
	
	//is low the admitting array
	boolean islow=true;

	/**
	 * swap the admit and process arrays
	 */
	public synchronized void toggle() {
		if (islow) {
			current=high;
			processing=low;
		} else {
			current=low;
			processing=high;
		}
		
		// largest is sampled only at swap time, so it records the size of the table handed over
		// for processing, not a live peak.
		if (processing.size()>largest) {
			largest=processing.size();
			maxattime=System.currentTimeMillis();
		}
		
		// Must flip after the reassignment above, or the next toggle would hand back the same list
		// for insertion.
		islow=!islow;
	}

	
	public MyVectorTCPSyslog(int allowedSavedTableSize) {
		super();
		this.allowedSavedTableSize=allowedSavedTableSize;
	}





	/**
	 * max size of table per flush
	 */
	public int getMaxSize() {
		return allowedSavedTableSize;
	}

	
	
	
	/**
	 * number of rows dropped
	 */
	public long getDropped() {
		return dropped;
	}



	/**
	 * largest number of rows seen in the processing table
	 */
	public int getLargest() {
		return largest;
	}

	/**
	 * get number of rows we are admitting
	 */
	public int size() {
		return current.size();
	}



	@Override
	public String toString() {
		return
		"current:" + current.size() +
		"processing:" + processing.size() +
		" dropped:" + dropped +
		" maxSize:" + getMaxSize() +
		" largest:" + largest
		;
	}



	/**
	 * add data to current table
	 */
	public synchronized boolean addLimited(CTCPSyslogMessage data) {
		// Caps only the admitting table, e.g. with a limit of 100000 the 100001st add before a
		// toggle is rejected and counted in dropped.
		if (current.size()<allowedSavedTableSize) {
			current.add(data);
			return true;
		}
		
		dropped++;
		return false;
	}
	
	
	
	/**
	 * Discards everything waiting in the admitting table and adds its size to dropped, e.g. 250
	 * queued rows raise dropped by 250.
	 */
	public synchronized void drop() {
		dropped+=current.size();
		current.clear();
	}
	
	
	
	/**
	 * set all stats to zero
	 */
	void cleanStats() {
		dropped=0;
		largest=0;
	}
	
}
