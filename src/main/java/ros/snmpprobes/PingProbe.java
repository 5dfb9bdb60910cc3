/*
 * Runs the system ping command against one address on its own thread and collects the output for
 * polling. The constructor picks Windows or Unix ping options. run() executes the command and
 * gathers its output, and toJSON reports the text so far along with whether run() has finished.
 */
package ros.snmpprobes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;

public class PingProbe implements Runnable {
	
	
	int port=80;
	String address="localhost";
	/**
	 * Windows options send five echoes with a 100 ms reply timeout. Non-Windows hosts get five
	 * echoes 0.2 s apart, numeric output and a 1 s wait.
	 */
	String pingsettings="-n 5 -w 100";
	BigInteger device;
	public long id;
	
	@Override
	public String toString()
	{
		return "Device:"+CROSUtils.inet_btoa(device)+" id:"+id+" pingsettings:"+pingsettings;
	}
	
	public PingProbe(String address, long id)
	{
		this.address=address;
		this.id=id;
		if (!CROSUtils.isWindows())
			pingsettings="-c 5 -i 0.2 -n -W 1";
	}
	
	String response="";
	
	public boolean done=false;
	
	@Override
	public void run()
	{
		String command="ping "+pingsettings;
		log.debug(command);
		try {

		    // the address is passed as a single argument so it cannot add options
		    String[] parts=command.split(" ");
		    // On Unix the resulting array is ping, -c, 5, -i, 0.2, -n, -W, 1, then the address.
		    String[] cmd=Arrays.copyOf(parts, parts.length+1);
		    cmd[parts.length]=String.valueOf(address);
		    Process p = Runtime.getRuntime().exec(cmd);

		    BufferedReader inputStream = new BufferedReader(
		       new InputStreamReader(p.getInputStream()) );
		    
		    

		    String s;
		  
		    // Only standard output is read; each non-empty trimmed line is appended with an HTML
		    // line break.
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
		// done is set even when the command failed, so a poller stops waiting.
		done=true;
	}

	public JSONObject toJSON()
	{
		
		
		return new JSONObject().put("text",response).put("done", done);
	}
	
	private static Logger log=Logger.getLogger( "PingProbe" );
}
