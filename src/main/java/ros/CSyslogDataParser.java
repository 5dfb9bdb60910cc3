/*
 * Polls a syslogdata folder under the resourceLocation argument and feeds every line of each file
 * found there to ROS.customerData.processSyslog as a syslog message from 127.0.0.1. The
 * constructor stores the ROS instance and calls init, which creates the folder if it is missing.
 * run then loops while ROS.keepRunning is set, calling read unless the server is reporting-only.
 * read claims a file by renaming it with a .flow_working suffix, reads it line by line, then
 * deletes it; .flow_working files already present when the folder is listed are deleted without
 * being read.
 */
package ros;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;

import org.apache.log4j.Logger;

public class CSyslogDataParser implements Runnable{

	String folderLocation; // input path.
	File theFolder;
	private static final Logger log = Logger.getLogger( CSyslogDataParser.class.getSimpleName());
	ROS ros;
	String[] files;
	File afile;
	
	 
	 
	CSyslogDataParser(  ROS ros ){
		this.ros = ros;  
		init(); 
	}
  
	 
	@Override
	public void run() {
		log.warn("Starting");
		while( ROS.keepRunning ){
		    try{		    	
		    	if( ! ros.reportingOnlyServer ){
		    		// Polls again after 100 ms when read reports lines, and backs off to 2000 ms
		    		// when it returns 0.
		    		Thread.sleep( read() > 0 ? 100 : 2000  );
		    	}else {
		    		Thread.sleep( 200 );
		    	} 
		    }catch( InterruptedException ex  ){
		    	// An interrupt is only logged and the loop goes on, so ROS.keepRunning alone ends
		    	// it.
		    	log.warn( ex, ex.fillInStackTrace());
		    }
		} 
		log.warn("Stopping");
	}

	 
	
	private void init() {
		// The path ends in a separator so read can append file names to it directly.
		folderLocation = ros.runningargs.get("resourceLocation") + File.separator + "syslogdata" + File.separator;		                 
        theFolder = new File( folderLocation );
        
        if ( !(theFolder.exists()) ) {
            log.warn("creating directory: " + theFolder.getName());
            boolean result = false;

            try{
                theFolder.mkdir();
                result = true;
            } 
            catch(SecurityException se){
            	log.warn(se, se.fillInStackTrace());
            }        
            if(result) {    
            	log.warn("DIR " + folderLocation + " created");  
            }
        }else {
        	log.warn("not creating existing directory: " + theFolder.getName());
        }
	}
	
	
	/**
	 * These fields are reused across files and calls; count is reset for each file, so read
	 * returns the line count of the last file in the listing.
	 */
	int count = 0;
	boolean success;
	long start;
	/**
	 * Source address passed with every message: the value CROSUtils.inet_atob gives for the
	 * loopback address.
	 */
	BigInteger ip = CROSUtils.inet_atob("127.0.0.1");
	
	private int read(){
		// list returns null when the folder is missing or unreadable; then nothing is processed
		// and 0 is returned.
		files = theFolder.list();
	    afile = null;

	    if ( files != null ){
	        for ( String file : files  ) {
	        	count = 0;
	        	success = false ;
	        	// A .flow_working file here was claimed on an earlier scan but never deleted, so
	        	// it is dropped unread; success stays false, so the warning below is logged for it
	        	// too.
	        	if ( file.endsWith(".flow_working") ) {
	        		success = false;
					afile = new File( folderLocation + file );
					log.warn("Removing stale file:" + afile );
					afile.delete();
	        	}else {
	        		afile = new File( folderLocation + file );
					// The rename claims the file before it is read; if it fails, the file is
					// skipped and picked up again on a later scan.
					success = afile.renameTo( new File( theFolder, file + ".flow_working"));
	        	}
				
				if (!success) {
					 log.warn( "File couldn't be moved from sysloguploads:" + afile.getName() + " to:" + file );
	             } else{	                
					start = System.currentTimeMillis();
					try {
						FileReader workingfile = new FileReader(folderLocation +  file + ".flow_working");
						BufferedReader br = new BufferedReader(workingfile);
						String line;
						while ((line = br.readLine()) != null) {
							line = line.trim();
							ROS.customerData.processSyslog( 0 , start , ip, 1024 , null , "127.0.0.1:" + line ); // each line is one syslog message
							count ++ ;
						}
						br.close();
						workingfile.close();
						// The working file is deleted only after all its lines were read; if an
						// exception stops reading, it stays and the next scan deletes it as stale.
						new File( theFolder, file + ".flow_working"  ).delete();
					} catch (Exception e) {
						log.warn(e, e.fillInStackTrace());
					}
					 
					log.debug("File processed for " + file + " in " + (System.currentTimeMillis()-start) + " count:" + count );
	             }	 
	        }
	    }
	    
	    return count;
	}


}
