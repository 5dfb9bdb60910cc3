/*
 * Runs tracert on Windows or traceroute elsewhere against one address on its own thread. It
 * gathers the output so that toJSON can report it while polling.
 */
package ros.snmpprobes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;

public class TraceProbe implements Runnable {
	
	
	int port=80;
	String address="localhost";
	String settings="tracert";
	BigInteger device;
	public long id;
	
	@Override
	public String toString()
	{
		return "Device:"+CROSUtils.inet_btoa(device)+" id:"+id+" pingsettings:"+settings;
	}
	
	public TraceProbe(String address, long id)
	{
		this.address=address;
		this.id=id;
		if (!CROSUtils.isWindows())
			settings="traceroute";
	}
	
	String response="";
	
	public boolean done=false;
	
	@Override
	public void run()
	{
		String command=settings;
		log.debug(command);
		try {

		    // the address is passed as a single argument so it cannot add options
		    Process p = Runtime.getRuntime().exec(new String[]{command, String.valueOf(address)});

		    BufferedReader inputStream = new BufferedReader(
		       new InputStreamReader(p.getInputStream()) );
		    
		    

		    String s;
		  
		    // Each non-empty trimmed line of standard output is appended with an HTML line break;
		    // standard error is not read.
		    while ((s = inputStream.readLine()) != null) {
		    	 s=s.trim();
		    	 if (s.length()>0)
		    	 response += s+"<br>";
		    
		    }
		    
			try {
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
			} catch (Exception e) {
				log.warn(e,e.fillInStackTrace());
			}
			

		} catch (Exception e) {
		    e.printStackTrace();
		}
		// Set after success or failure, so a poller can stop waiting.
		done=true;
	}

	public JSONObject toJSON()
	{
		
		
		// A poll taken before done is true may see only part of the output.
		return new JSONObject().put("text",response).put("done", done);
	}
	
	private static Logger log=Logger.getLogger( "PingProbe" );
}
