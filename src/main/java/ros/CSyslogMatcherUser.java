package ros;

import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * This is the running instance of one of the CSyslogMatchers in the compiled data.
 *
 */
public class CSyslogMatcherUser {
	private static final Logger log = Logger.getLogger( CSyslogMatcherUser.class.getSimpleName());
	int id;
	CSyslogMatcher matcher;
	
	public CSyslogMatcher getMatcher() {
		return matcher;
	}

	long matches = 0; // how many messages matched
	long misses = 0; // how many messages missed
	long latestTime; // how long the last match or miss took
	long totalHitTime; // how long in total the matches took
	long totalMissTime;// how long the misses took
	
	long maxHitTime;
	long maxMissTime;
	public long getMaxHitTime() {
		return maxHitTime;
	}

	public long getMaxMissTime() {
		return maxMissTime;
	}

	public Matcher m; // the matcher we use for this specific pattern - not thread safe
	long timer; // our temp timer
	
	
	public long getLatestTime() {
		return latestTime;
	}

	public long getTotalHitTime() {
		return totalHitTime;
	}

	public long getTotalMissTime() {
		return totalMissTime;
	}

	
	/**
	 * Integer division, for example 7 ms over 3 matches gives 2, and zero matches gives 0 rather
	 * than dividing by zero.
	 */
	public long getAvgHitTime() {
		if ( matches == 0 ) return 0;
		return totalHitTime / matches;
	}

	public long getAvgMissTime() {
		if ( misses == 0 ) return 0;
		return totalMissTime / misses;
	}

	
	CSyslogMatcherUser( CSyslogMatcher matcher ){
		this.id = matcher.id;
		this.matcher = matcher;
	}

	int getId(){
		return id;
	}
	
	/**
	 * The Matcher is kept in a field and the counters are plain longs, so one instance must only
	 * be used by one thread at a time.
	 */
	boolean match( String text){ 
				
		// Timing is in milliseconds, so most single matches measure as 0.
		timer = System.currentTimeMillis();
		
		m = matcher.getCompiledPattern().matcher( text  );
		if (m.find()) { // match
			matches ++;
			latestTime = System.currentTimeMillis() - timer;
			totalHitTime += latestTime;
			if ( maxHitTime < latestTime ) maxHitTime = latestTime;
			return true;
		}else{
			misses++;
			latestTime = System.currentTimeMillis() - timer;
			if ( maxMissTime < latestTime ) maxMissTime = latestTime;
			totalMissTime += latestTime;
			return false;
		}
		  
	}

	public long getMatches() {
		return matches;
	}

	public long getMisses() {
		return misses;
	}

	/**
	 * Resets all statistics but keeps the pattern and the last Matcher.
	 */
	void clearCounters(){
		misses = 0; // how many messages missed
		matches = 0; // how many messages matched
		latestTime = 0;; // how long the last match or miss took
		totalHitTime=0; // how long in total the matches took
		totalMissTime= 0;// how long the misses took
		maxHitTime =0;
		maxMissTime=0;		
	}
	
	
	
	
	
	
	
}
