/*
 * Reuses the Cisco SNMP probe logic unchanged, adding only its own logger.
 */
package ros.snmpprobes;

import org.apache.log4j.Logger;

public class Linux_2_6_32_FC65_Probe extends CiscoProbes {


	private static final Logger log=Logger.getLogger( "Linux_2_6_32_FC65_Probe" );
	
	
	
}
