/*
 * Holds a ConcurrentHashMap from BigInteger keys to CSyslogParserRules, and getParsers returns
 * that same map, so callers read and change it directly.
 */
package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CSyslogDeviceParsers {

	private static final Logger log = Logger.getLogger( "CSyslogParsers" );
	ConcurrentHashMap<BigInteger, CSyslogParserRules> parsers = new ConcurrentHashMap<BigInteger, CSyslogParserRules>(); 
	
	boolean match( BigInteger srcIP, String text){
		return false;
	}

	public ConcurrentHashMap<BigInteger, CSyslogParserRules> getParsers() {		
		return parsers;
	}

}
