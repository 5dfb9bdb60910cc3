package ros;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import ros.servers.CNetflowV9_2;
import ros.servers.CServiceNetflow;
import ros.servers.CServiceNetflowTCP;

/**
 * Holds one customer's settings and applies keyed configuration values. Many keys write into
 * static ROS fields or the shared ros instance, so they affect the whole process, not just this
 * object.
 */
public class CCustomerData
{
    int allowedFPRClients = 400;

    /**
     * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
     */
    public long aforensicsWindow = 4 * 60 * 60 * 1000;

    public int maxAllowedSeenIPs = 300000;

    public int syslog_forensics_storage = 10000;

    public boolean syslog_forensics_JSON = false;

    /**
     * The mail queue is static, so every instance shares one queue. Vector's own synchronization
     * guards single operations, but not compound steps.
     */
    final public static Vector<CMail> mailQueue = new Vector<>( 10 );

    public ConcurrentHashMap<Integer, String> dscpNames = new ConcurrentHashMap<>( );

    public int customerid;
    /**
     * This must be assigned before setValues or removeSetting is called with a key that reaches
     * ros fields, or those calls throw.
     */
    public static ROS ros;

    public void setValues( String key, String value )
    {
        // The value is masked in the log when the key contains "pass" in any case, or the value
        // contains lowercase "pass". Keys such as "mailPass" and "proxyPassword" are never
        // printed. A null value throws here, before any branch runs.
        log.debug( "Setting:" + key + ":" + ( key.toLowerCase( ).indexOf( "pass" ) > -1 || value.indexOf( "pass" ) > -1 ? "Hidden" : value ) );
        // Each call applies one key. A NumberFormatException from any branch is caught at the end,
        // so a malformed number leaves that setting at its previous value and the caller can go on
        // with later keys. Other exceptions are not caught and reach the caller.
        try
        {
            if ( key.equals( "forensicsWindow" ) )
            {
                aforensicsWindow = Long.parseLong( value );
            }
            else if ( key.startsWith( "netflowEventStoreType_" ) )
            {
                // Index 1 is the text between the first and second underscore.
                // "netflowEventStoreType_X" gives "X", and any further "_suffix" is dropped.
                String t = key.split( "_" )[1];
                // The match against eventTypes is exact and case-sensitive. An unknown type is
                // only logged and changes nothing.
                int index = Arrays.asList( CNetflowV9_2.eventTypes ).indexOf( t );
                if ( index > -1 )
                {
                    log.warn( "Setting Netflow Event Type Store " + t + " " + value );
                    // Only "true", in any case, enables the flag. Any other value, including an
                    // empty one, stores false.
                    CNetflowV9_2.eventTypesStore[index] = value.toLowerCase( ).equals( "true" ) ? true : false;
                }
                else
                {

                    log.warn( "No such Netflow Event Type Store " + key + " " + t );
                }
            }
            else if ( key.startsWith( "netflowEventScriptType_" ) )
            {
                // Same parsing as the store branch: the type name is the text after the first
                // underscore and before any second one.
                String t = key.split( "_" )[1];
                int index = Arrays.asList( CNetflowV9_2.eventTypes ).indexOf( t );
                if ( index > -1 )
                {
                    log.warn( "Setting Netflow Event Type Script " + t + " " + value );
                    CNetflowV9_2.eventTypesScript[index] = value.toLowerCase( ).equals( "true" ) ? true : false;
                }
                else
                {
                    log.warn( "No such Netflow Event Type Script " + key + " " + t );
                }
            }
            else if ( key.equals( "maxAllowedSeenIPs" ) )
            {
                maxAllowedSeenIPs = Integer.parseInt( value );
            }
            else if ( key.equals( "syslog_forensics_storage" ) )
            {
                // An empty value falls back to 1000. This is not the field's initial value of
                // 10000.
                if ( value.equals( "" ) )
                    value = "1000";
                syslog_forensics_storage = Integer.parseInt( value );
            }
            else if ( key.equals( "syslog_forensics_JSON" ) )
            {
                syslog_forensics_JSON = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.startsWith( "dscp_" ) )
            {
                // This inner catch keeps a bad suffix such as "dscp_x" from reaching the outer
                // handler, but it is logged the same way. "dscp_46" maps code 46 to the given
                // name, and a repeated code replaces the earlier name.
                try
                {
                    int k = Integer.parseInt( key.replace( "dscp_", "" ) );
                    dscpNames.put( k, value );
                }
                catch ( NumberFormatException e )
                {
                    log.warn( e, e.fillInStackTrace( ) );
                }
            }
            else if ( key.equals( "duplicateCacheSize" ) )
            {
                ROS.duplicateCacheSize = Integer.parseInt( value );
            }
            else if ( key.equals( "duplicateStoreForensics" ) )
            {
                ROS.duplicateStoreForensics = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "duplicateIgnoreSummaries" ) )
            {
                ROS.duplicateIgnoreSummaries = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "serverDiscoveryConfigured" ) )
            {
                ROS.serverDiscoveryConfigured = value.toLowerCase( ).equals( "true" );
            }

            // interface event latch settings are accepted but not applied here
            else if ( key.equals( "interfaceEventSetting_latchAlarmThreshold" ) )
            {

            }
            else if ( key.equals( "interfaceEventSetting_latchClearThreshold" ) )
            {

            }
            else if ( key.equals( "interfaceEventSetting_latchAlarmValue" ) )
            {
            }
            else if ( key.equals( "interfaceEventSetting_latchClearValue" ) )
            {
            }

            else if ( key.equals( "serverDiscoveryServers" ) )
            {
                ROS.serverDiscoveryServers = Integer.parseInt( value );
            }
            else if ( key.equals( "snmpTimeout" ) )
            {
                ROS.snmpTimeout = Integer.parseInt( value );
            }
            else if ( key.equals( "allowPostFlowValues" ) )
            {
                ROS.allowPostFlowValues = Integer.parseInt( value );
            }
            else if ( key.equals( "populateAppIDFromFWEvent" ) )
            {
                ROS.populateAppIDFromFWEvent = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "fprClients" ) )
            {
                allowedFPRClients = Integer.parseInt( value );
            }
            else if ( key.equals( "tcptestportthreads" ) )
            {
                ros.tcpTestPortThreads = Integer.parseInt( value );
            }
            else if ( key.equals( "tcptestdevicethreads" ) )
            {
                ros.tcpTestDeviceThreads = Integer.parseInt( value );
            }

            else if ( key.equals( "tcptestports" ) )
            {
                ros.tcpTestPorts = value;
            }
            else if ( key.equals( "tcptestports" ) )
            {
                ros.tcpTestPorts = value;
            }

            else if ( key.equals( "capacitysthresholds" ) )
            {
                // All spaces are removed before splitting, so "10, 20, 30" sets the bands to 10,
                // 20 and 30. Any count other than three is rejected without touching the bands.
                String[] s = value.replaceAll( " ", "" ).split( "," );
                if ( s.length != 3 )
                {
                    log.warn( "Wrong number of params for capacity " + value + " " + s.length );
                }
                else
                {
                    // The bands are written one by one. If a later element fails to parse, the
                    // earlier bands keep their new values and the rest keep their old ones.
                    CCapacityPlanning.thresholdBands[0] = ( Long.parseLong( s[0] ) );
                    CCapacityPlanning.thresholdBands[1] = ( Long.parseLong( s[1] ) );
                    CCapacityPlanning.thresholdBands[2] = ( Long.parseLong( s[2] ) );
                }
            }
            else if ( key.equals( "kinetica_tablename" ) )
            {
                ROS.KINETICA_TABLENAME = value;
            }
            else if ( key.equals( "kinetica_url" ) )
            {
                ROS.KINETICA_URL = value;
            }
            else if ( key.equals( "devicethreads" ) )
            {
                ros.devicethreads = Integer.parseInt( value );
            }

            else if ( key.equals( "snmpinterfacelimit" ) )
            {
                ros.snmpinterfacelimit = Integer.parseInt( value );
            }
            else if ( key.equals( "snmpinterfaceperiod" ) )
            {
                ROS.snmpinterfaceperiod = Long.parseLong( value );
            }
            else if ( key.equals( "syslogCacheSize" ) )
            {
                // Empty values in this and the following cache and expiry branches fall back to
                // the fixed default shown, instead of failing the parse.
                if ( value.equals( "" ) )
                    value = "10000";
                ros.syslogCacheSize = Long.parseLong( value );
            }
            else if ( key.equals( "syslogExpireDuration" ) )
            {
                if ( value.equals( "" ) )
                    value = "300000";
                ros.syslogExpireDuration = Long.parseLong( value );
            }
            else if ( key.equals( "PTCCacheSize" ) )
            {
                if ( value.equals( "" ) )
                    value = "10000";
                ros.PTCCacheSize = Long.parseLong( value );
            }
            else if ( key.equals( "PTCSendCacheSize" ) )
            {
                if ( value.equals( "" ) )
                    value = "1000000";
                ROS.PTCSendCacheSize = Long.parseLong( value );
            }
            else if ( key.equals( "PTCExpireDuration" ) )
            {
                if ( value.equals( "" ) )
                    value = "300000";
                ros.PTCExpireDuration = Long.parseLong( value );
            }
            else if ( key.equals( "ZEROMQExpireDuration" ) )
            {
                if ( value.equals( "" ) )
                    value = "300000";
                ros.ZEROMQExpireDuration = Long.parseLong( value );
            }
            else if ( key.equals( "ZEROMQCacheSize" ) )
            {
                if ( value.equals( "" ) )
                    value = "10000";
                ros.ZEROMQCacheSize = Long.parseLong( value );
                // The size is floored at 1000. A configured 500 becomes 1000, while an empty value
                // gives 10000.
                if ( ros.ZEROMQCacheSize < 1000 )
                {
                    ros.ZEROMQCacheSize = 1000;
                }
            }
            else if ( key.equals( "ZEROMQExpireMessageDuration" ) )
            {
                if ( value.equals( "" ) )
                    value = "5000";
                ros.ZEROMQExpireMessageDuration = Long.parseLong( value );
            }
            else if ( key.equals( "ZEROMQExpireMessageFlows" ) )
            {
                if ( value.equals( "" ) )
                    value = "75000";
                ros.ZEROMQExpireMessageFlows = Long.parseLong( value );
                // The flow count is capped at 100000. A configured 250000 becomes 100000, while an
                // empty value gives 75000.
                if ( ros.ZEROMQExpireMessageFlows > 100000 )
                {
                    ros.ZEROMQExpireMessageFlows = 100000;
                }
            }
            else if ( key.equals( "ZEROMQExpireMessageLocation" ) )
            {
                ros.ZEROMQExpireMessageLocation = value;
            }
            else if ( key.equals( "ZEROMQExpireMessagePeriod" ) )
            {
                if ( value.equals( "" ) )
                    value = "60000";
                ros.ZEROMQExpireMessagePeriod = Long.parseLong( value );
            }

            else if ( key.equals( "tcptestporttimeout" ) )
            {
                ros.tcpTestPortTimeout = Long.parseLong( value );
            }
            else if ( key.equals( "ipAddressThreshold" ) )
            {
                ROS.ipAddressThreshold = Integer.parseInt( value );
            }
            else if ( key.equals( "doTableRollup" ) )
            {
                ROS.doTableRollup = Long.parseLong( value );
            }

            else if ( key.equals( "doTableRollupTableSpace" ) )
            {
                // The path is trimmed. A blank value stores an empty string and skips both folder
                // creation and the tablespace statement.
                ROS.doTableRollupTableSpace = value.trim( );
                if ( !ROS.doTableRollupTableSpace.isEmpty( ) )
                {
                    CROSUtils.createFolders( "netflowhistoric tablespace", ROS.doTableRollupTableSpace );
                    // Single quotes in the path are doubled, so a path like /data/o'x stays inside
                    // one SQL string literal.
                    ros.databaseManager.executePrepared( "create tablespace netflowhistoric location '" + ROS.doTableRollupTableSpace.replace( "'", "''" ) + "';", ( Object[][] ) null );
                }

            }
            else if ( key.equals( "websessionTimeout" ) )
            {
                ROS.websessionTimeout = Long.parseLong( value );
            }

            else if ( key.equals( "allowExternalWebCalls" ) )
            {
                ROS.allowExternalWebCalls = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "compressionLevel" ) )
            {
                // A failed parse is handled locally and the level falls back to 1, so
                // "compressionLevel" always assigns a value, unlike the other numeric keys.
                int i = 1;
                try
                {
                    i = Integer.parseInt( value );
                }
                catch ( Exception e )
                {
                    log.warn( e, e.fillInStackTrace( ) );
                }

                ROS.compressionLevel = i;
            }

            else if ( key.equals( "threadsPerReceiver" ) )
            {
                // The new modder is stored before the resize, so each receiver resizes using the
                // new thread count. A bad number throws first and no server is touched.
                ROS.netflowThreadModder = Integer.parseInt( value );
                ros.servers.values( ).forEach( server ->
                {
                    // "Netflow TCP" must be tested before "Netflow", because TCP server types also
                    // start with "Netflow" and would otherwise be cast to the wrong class.
                    if ( server.type.startsWith( "Netflow TCP" ) )
                    {
                        ( ( CServiceNetflowTCP ) server ).resizeProcessors( );
                    }
                    else if ( server.type.startsWith( "Netflow" ) )
                    {
                        ( ( CServiceNetflow ) server ).resizeProcessors( );
                    }
                } );
            }

            else if ( key.equals( "threadsSyslogPerReceiver" ) )
            {
                // The comparison is made before the assignment. Parser threads are recreated only
                // when the count actually changes, so reapplying the same value is cheap.
                boolean recreate = ROS.syslogThreadModder != Integer.parseInt( value );
                ROS.syslogThreadModder = Integer.parseInt( value );
                if ( recreate )
                {
                    createSyslogParserThreads( );
                }
            }
            else if ( key.equals( "portCountThreshold" ) )
            {
                ROS.portCountThreshold = Integer.parseInt( value );
            }
            else if ( key.equals( "serverName" ) )
            {
                ros.serverName = value;
            }
            else if ( key.equals( "systemtheme" ) )
            {
                ROS.theme = value;
            }
            else if ( key.equals( "timeformat" ) )
            {
            }
            else if ( key.equals( "timezone" ) )
            {
                ROS.timezone = value;
            }
            else if ( key.equals( "serverRole" ) )
            {
                ros.serverRole = value;
                // Only the exact, case-sensitive text "Reporting Server" marks the server as
                // reporting-only. Any other role clears the flag.
                ros.reportingOnlyServer = value.equals( "Reporting Server" );
            }
            else if ( key.equals( "ipOnlogIn" ) )
            {
                ros.ipOnLogin = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogServer" ) )
            {
                // The whole value is handed on as is. How it is interpreted is decided by the
                // syslog sender.
                ros.syslogSender.updateSyslog( value );
            }
            else if ( key.equals( "syslogEnabledBlackListSrc" ) )
            {
                ros.syslogSender.syslogEnabledBlackListSrc = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledBlackListDst" ) )
            {
                ros.syslogSender.syslogEnabledBlackListDst = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledDeviceRestartsSendingFlows" ) )
            {
                ros.syslogSender.syslogEnabledDeviceRestartsSendingFlows = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledDeviceStopsSendingFlows" ) )
            {
                ros.syslogSender.syslogEnabledDeviceStopsSendingFlows = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynDstNetworkAndPortSweep" ) )
            {
                ros.syslogSender.syslogEnabledSynDstNetworkAndPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynDstPortSweep" ) )
            {
                ros.syslogSender.syslogEnabledSynDstPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynDstUnreachableServer" ) )
            {
                ros.syslogSender.syslogEnabledSynDstUnreachableServer = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynSrcNetworkAndPortSweep" ) )
            {
                ros.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynSrcPort" ) )
            {
                ros.syslogSender.syslogEnabledSynSrcPort = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynSrcNetworkSweep" ) )
            {
                ros.syslogSender.syslogEnabledSynSrcNetworkSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledProfile" ) )
            {
                ros.syslogSender.syslogEnabledProfile = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledBlackListSrc" ) )
            {
                ros.syslogSender.mailEnabledBlackListSrc = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledBlackListDst" ) )
            {
                ros.syslogSender.mailEnabledBlackListDst = value.toLowerCase( ).equals( "true" );
            }

            else if ( key.equals( "syslogEnabledInterfaceUsageCleared" ) )
            {
                ros.syslogSender.syslogEnabledInterfaceUsageCleared = value.toLowerCase( ).equals( "true" );
            }

            else if ( key.equals( "syslogEnabledInterfaceUsageTriggered" ) )
            {
                ros.syslogSender.syslogEnabledInterfaceUsageTriggered = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledInterfaceUsageTriggered" ) )
            {
                ros.syslogSender.mailEnabledInterfaceUsageTriggered = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledInterfaceUsageCleared" ) )
            {
                ros.syslogSender.mailEnabledInterfaceUsageCleared = value.toLowerCase( ).equals( "true" );
            }
           

            else if ( key.equals( "mailEnabledSynDstNetworkAndPortSweep" ) )
            {
                ros.syslogSender.mailEnabledSynDstNetworkAndPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynDstPortSweep" ) )
            {
                ros.syslogSender.mailEnabledSynDstPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynDstUnreachableServer" ) )
            {
                ros.syslogSender.mailEnabledSynDstUnreachableServer = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynSrcNetworkAndPortSweep" ) )
            {
                ros.syslogSender.mailEnabledSynSrcNetworkAndPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynSrcPort" ) )
            {
                ros.syslogSender.mailEnabledSynSrcPort = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynSrcNetworkSweep" ) )
            {
                ros.syslogSender.mailEnabledSynSrcNetworkSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledProfile" ) )
            {
                ros.syslogSender.mailEnabledProfile = value.toLowerCase( ).equals( "true" );
            }

            else if ( key.equals( "mailEnabledDeviceRestartsSendingFlows" ) )
            {
                ros.syslogSender.mailEnabledDeviceRestartsSendingFlows = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledDeviceStopsSendingFlows" ) )
            {
                ros.syslogSender.mailEnabledDeviceStopsSendingFlows = value.toLowerCase( ).equals( "true" );
            }

            else if ( key.equals( "mailEnabled" ) )
            {
                // Boolean.parseBoolean accepts "true" in any case, and a null value gives false,
                // so the mail flags never throw here.
                mailEnabled = Boolean.parseBoolean( value );
            }

            else if ( key.equals( "mailFrom" ) )
            {
                mailFrom = value;
            }

            else if ( key.equals( "mailTo" ) )
            {
                mailTo = value;
            }

            else if ( key.equals( "mailTLS" ) )
            {
                mailTLS = Boolean.parseBoolean( value );
            }

            else if ( key.equals( "mailUser" ) )
            {
                mailUser = value;
            }

            else if ( key.equals( "mailPass" ) )
            {
                mailPass = value;
            }

            else if ( key.equals( "mailServer" ) )
            {
                mailServer = value;
            }

            else if ( key.equals( "mailPort" ) )
            {
                // A non-numeric port is handled by the outer catch and leaves the previous port in
                // place.
                mailPort = Integer.parseInt( value );
            }

            else if ( key.equals( "logginglevel" ) )
            {
                System.out.println( "Logging " + value );
                Logger.getRootLogger( );
                // getContext(false) returns the current context of the caller's class loader
                // without creating a new one. The empty name selects the root logger
                // configuration.
                org.apache.logging.log4j.core.LoggerContext ctx = ( org.apache.logging.log4j.core.LoggerContext ) LogManager.getContext( false );
                org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration( );
                org.apache.logging.log4j.core.config.LoggerConfig loggerConfig = config.getLoggerConfig( "" );

                if ( "debug".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.DEBUG );
                    // updateLoggers is what pushes the changed level to existing loggers. Without
                    // it the new level would not take effect on loggers already created.
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.DEBUG;
                }
                else if ( "info".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.INFO );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.INFO;
                }
                else if ( "error".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.ERROR );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.ERROR;
                }
                else if ( "fatal".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.FATAL );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.FATAL;
                }
                else if ( "warn".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.WARN );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.WARN;
                }
            }
            else if ( key.equals( "proxyServer" ) )
            {
                ros.proxyServer = value;
            }
            else if ( key.equals( "proxyUser" ) )
            {
                ros.proxyUser = value;
            }
            else if ( key.equals( "proxyPassword" ) )
            {
                ros.proxyPassword = value;
            }
            else if ( key.equals( "proxyPort" ) )
            {
                ros.proxyPort = Integer.parseInt( value );
            }
        }
        catch ( NumberFormatException e )
        {
            log.warn( e,e.fillInStackTrace());
        }
    }

    private static final Logger log = Logger.getLogger( "CCustomerData" );
    boolean mailEnabled;
    String mailFrom;
    String mailTo;
    boolean mailTLS;
    String mailUser;
    String mailPass;
    String mailServer;
    int mailPort;

    /**
     * Returns the live shared queue, not a copy, so changes made by callers are visible
     * everywhere.
     */
    public static Vector<CMail> getMailQueue( )
    {
        return mailQueue;
    }

    public long getMailQueueSize( )
    {
        return mailQueue.size( );
    }

    public boolean isMailEnabled( )
    {
        return mailEnabled;
    }

    public String getMailFrom( )
    {
        return mailFrom;
    }

    public String getMailTo( )
    {
        return mailTo;
    }

    public boolean isMailTLS( )
    {
        return mailTLS;
    }

    public String getMailUser( )
    {
        return mailUser;
    }

    public String getMailPass( )
    {
        return mailPass;
    }

    public String getMailServer( )
    {
        return mailServer;
    }

    public int getMailPort( )
    {
        return mailPort;
    }

    /**
     * The database row is deleted first, then the in-memory entry. Both match on the key and
     * setting id, and the delete is also restricted to this customerid.
     */
    public void removeSetting( String key, int settingid, boolean loading )
    {
        ros.databaseManager.executePrepared( "delete from  customersettings where key=? and customerid=? and id=?", new Object[]{ key, customerid, settingid } );
        getSettingsHash( key ).remove( settingid );
    }

}
