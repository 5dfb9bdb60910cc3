/*
 * Holds one regex rule for syslog messages together with its test data and a JSON list of fields,
 * and checks the pattern against that test data. The constructor stores the values, builds
 * syslogFieldMatcher from the fields, then calls updatePattern. updatePattern compiles the
 * pattern, keeps the groups of the first match on testdata and times 1000 runs, or records the
 * exception message. save reruns updatePattern, then inserts or updates the syslogprocessors row
 * with this id.
 */
package ros;

import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CSyslogMatcher {

	public int id;
	public int type;
	/**
	 * Each element is a JSON object with an int fieldid and a string fieldvalue, as getFieldName
	 * and updateSyslogFieldMatcher read them.
	 */
	JSONArray fieldsJSA = new JSONArray();
	public String name;
	public String description;
	public String testdata;
	public String pattern;
	
	public int getType() {
		return type;
	}

	public Pattern getCompiledPattern() {
		return compiledPattern;
	}

	public boolean tolowercase = false;
	/**
	 * Milliseconds taken by 1000 runs over testdata; set to 0 when compiling or matching throws.
	 */
	public long completionTime1000 =0;
	
	/**
	 * Null until updatePattern first compiles; if a later compile throws, the previous pattern
	 * stays here.
	 */
	Pattern compiledPattern = null;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getTestdata() {
		return testdata;
	}

	public String getPattern() {
		return pattern;
	}

	public boolean isTolowercase() {
		return tolowercase;
	}

	public static Logger getLog() {
		return log;
	}
	
	public CSyslogMatcher( int id , int type , String name, String description , String testdata , String pattern, boolean tolowercase  , JSONArray fieldsJSA ){
		this.fieldsJSA = fieldsJSA ;
		this.tolowercase = tolowercase;
		this.id = id;
		this.type = type;
		this.name = name;
		this.description = description;
		this.testdata = testdata;
		this.pattern = pattern;
		updateSyslogFieldMatcher( fieldsJSA );
		updatePattern();
	}

	/**
	 * Empty after a successful updatePattern, otherwise the message of the exception it caught.
	 */
	public String errorMessage ="";
	
	public String getErrorMessage() {
		return errorMessage;
	}

	private static final Logger log = Logger.getLogger( CSyslogMatcher.class.getSimpleName());
	/**
	 * Holds group 0 (the whole match) and then each capture group from the first find; an
	 * unmatched group adds null, and no match leaves it empty.
	 */
	public Vector<String> matchResults = new Vector<String>();
	
	
	public void updatePattern(){
		errorMessage ="";
		try{
			compiledPattern   = Pattern.compile( pattern); // maybe should be made insensitive too.
			
			long start = System.currentTimeMillis();
			matchResults.clear();
			// run the test data 1000 times to time the pattern, keeping the groups of the first run
			for( int j = 0 ; j < 1000;  j ++ ){
				Matcher matcher = compiledPattern.matcher( testdata );
				if ( matcher.find()){
					// The bound is inclusive because group 0 is the whole match, so a pattern with
					// 2 groups adds 3 entries.
					for(  int i = 0 ; i  <= matcher.groupCount()  ; i++  ){
						String res = matcher.group( i );
						if( j == 0 ) {									
							matchResults.add( res );
						}
					}
				}
			}
			completionTime1000 =  ( System.currentTimeMillis() - start);
			
			
		}catch( Exception e ){
			log.warn( e , e.fillInStackTrace());			
			errorMessage = e.getMessage();
			completionTime1000  = 0;
		}
		
		
		
	}

	
	

	public long getCompletionTime1000() {
		return completionTime1000;
	}
	
	public Vector<String> getMatchResults() {
		return matchResults;
	}

	void save( CDatabaseManager databaseManager , int customerid  ){
		
		updatePattern();
		 
		// A count of 0 for this id leads to an insert; any other count updates every column of the
		// row with this id.
		long exists = databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessors where id=? ", new Object[]{id} , 0);
		if ( exists == 0 ){ 
			// fieldsJSA is stored as its JSON text.
			databaseManager.executePrepared("insert into syslogprocessors (id,type,name,description,testdata,pattern,tolowercase,customerid,fieldsjsa) values(?,?,?,?,?,?,?,?,?)  " , new Object[]{ id , type ,  name,  description,  testdata,  pattern,  tolowercase,  customerid, fieldsJSA.toString() } );
		}else {
			databaseManager.executePrepared("update syslogprocessors set type=?, name=?, description=? , testdata=? , pattern=? , fieldsjsa=?, tolowercase=? , customerid=?  where id =?" , new Object[]{  type ,  name,  description,  testdata,  pattern, fieldsJSA.toString(),  tolowercase,  customerid  , id} );
		}
			
	}

	/**
	 * Scans the fields in order and returns the fieldvalue of the first one whose fieldid matches,
	 * or an empty string when none does.
	 */
	public String getFieldName( int fieldid ){
		
		for( int i = 0; i < fieldsJSA.length(); i ++ ){
			JSONObject jso = fieldsJSA.getJSONObject( i );
			if ( jso.getInt("fieldid") == fieldid ){
				return jso.getString( "fieldvalue" );
			}
		}
		return "";	
	}
	
	/**
	 * Maps the hashCode of each fieldvalue string to its fieldid; a later field with the same name
	 * replaces the earlier entry.
	 */
	public HashMap<Integer, Integer> syslogFieldMatcher = new HashMap<Integer,Integer>();
	
	void updateSyslogFieldMatcher( JSONArray fieldsJSA ){
		this.fieldsJSA = fieldsJSA;
		// The new map is filled completely and then assigned in one step, rather than clearing and
		// refilling the map in use.
		HashMap syslogFieldMatcherNew = new HashMap<Integer,Integer>();
		for( int i = 0; i < fieldsJSA.length(); i ++ ){
			JSONObject jso = fieldsJSA.getJSONObject( i );
			syslogFieldMatcherNew.put( jso.getString( "fieldvalue" ).hashCode(),jso.getInt("fieldid") );
		}
		syslogFieldMatcher = syslogFieldMatcherNew;
		
	}

	public JSONArray getFieldsJSA() {
		return fieldsJSA;
	}

	public HashMap<Integer, Integer> getSyslogFieldMatcher() {
		return syslogFieldMatcher;
	}
	
	
	
}
