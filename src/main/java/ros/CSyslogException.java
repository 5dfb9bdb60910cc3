/*
 * Value holder for one syslog exception record: an id, the time it was seen, the source IP as a
 * BigInteger and the exception text, all set by the constructor and read by getters.
 */
package ros;

import java.math.BigInteger;

public class CSyslogException {
	public long timeSeen;
	public String exception;
	public BigInteger srcip;
	public int id;
	
	
	
	public int getId() {
		return id;
	}


	public long getTimeSeen() {
		return timeSeen;
	}


	public BigInteger getSrcip() {
		return srcip;
	}


	public String getException() {
		return exception;
	}


	public CSyslogException( int id , long timeSeen, BigInteger srcip , String exception  ){
		this.id = id;
		this.srcip = srcip;
		this.timeSeen = timeSeen;
		this.exception = exception;
	}
}
