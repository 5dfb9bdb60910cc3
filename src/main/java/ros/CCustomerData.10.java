package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import ros.eventRunners.CEventRunnerManager;

/**
 * Per-customer in-memory model: devices keyed by BigInteger address, MACs keyed by long, IPs keyed
 * by BigInteger, plus profilers and event runner scripts. Category maps are static, so they are
 * shared by every instance and indexed by attribute type.
 */
public class CCustomerData {
    public ConcurrentHashMap<BigInteger,CDevice> devices;
    public int customerid;
    public ConcurrentHashMap<Long,CMACAddress> allMACs;
    public ConcurrentHashMap<BigInteger,CIPAddress> allIPs;

    /**
     * Outer key is the attribute type index (0 to attributetypes.length-1), inner key is the
     * category id. Attribute loading relies on type 1 for devices, 2 for interfaces, 4 for MACs, 5
     * for IPs and 6 for users.
     */
    public static ConcurrentHashMap<Integer,ConcurrentHashMap<Integer,CAttribCategory>> categories=new ConcurrentHashMap<Integer,ConcurrentHashMap<Integer,CAttribCategory>>();
    /**
     * Same layout as categories, but keyed by category name within each type, so a name that
     * appears twice in one type keeps only the row loaded last.
     */
    public static ConcurrentHashMap<Integer,ConcurrentHashMap<String,CAttribCategory>> categoriesByName=new ConcurrentHashMap<Integer,ConcurrentHashMap<String,CAttribCategory>>();
    public static ROS ros;

    private static final Logger log = Logger.getLogger( "CCustomerData" );
    public CEventRunnerManager eventRunnerManager;
    public Vector<CProfiler> profilers;
    /**
     * named data stores, created on first access
     */
    public HashMap<String,HashMap> DataStores;

    private void loadProfilers() {
        // The ordering decides the vector order: lower rank first, and for equal rank the higher
        // id first.
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,rank,name,descr,alertentry,alertexit from profilers where customerid=? order by rank asc,id desc", new Object[]{customerid});
        for ( int i = 0; i < v.size(); i++ ) {
            // Columns arrive in select order; a null name, description or flag column throws here
            // and aborts the rest of the load, since there is no per-row catch.
            Object[] o = ( Object[] ) ( ( Object[] ) v.elementAt( i ) );
            int id = ( ( Number ) o[ 0 ] ).intValue();
            int rank = ( ( Number ) o[ 1 ] ).intValue();
            String name = ( ( String ) o[ 2 ] ).trim();
            String description = ( ( String ) o[ 3 ] ).trim();
            boolean alertonentry = ( ( Boolean ) o[ 4 ] ).booleanValue();
            boolean alertonexit = ( ( Boolean ) o[ 5 ] ).booleanValue();
            CProfiler p = new CProfiler( this, id, rank, name, description, alertonentry, alertonexit );
            // Entry and allowed lists are loaded before the profiler becomes visible in the list.
            p.loadEntryAndAllowed();
            profilers.add( p );
        }
    }

    public void clearExceptions( Hashtable params ) {
        // Defaults to profiler 1 when no profilerid is given; an unknown id does nothing.
        CProfiler p = getProfiler( CROSUtils.getParamValueInt( params, "profilerid", 1 ) );
        if ( p != null ) {
            p.clearExceptions();
            p.clients.clear();
            p.hits = 0;
        }
    }

    public void removeProfiler( Hashtable paramValue ) {
        Iterator<CProfiler> it = profilers.iterator();
        int findid = CROSUtils.getParamValueInt( paramValue, "profilerid", 1 );
        // The search only runs for ids below 1, so with the default of 1 nothing is removed. The
        // list entry is dropped through the iterator before the profiler's own remove runs, and
        // only the first match is taken.
        if ( findid < 1 ) {
            while ( it.hasNext() ) {
                CProfiler pb = it.next();
                if ( pb.id == findid ) {
                    it.remove();
                    pb.remove();
                    return;
                }
            }
        }
    }

    void init() {
        log.warn( "startup loadServerSubnets" );
        ros.databaseManager.loadServerSubnets( customerid );
        log.warn( "startup updateSpaceSavers" );

        ros.databaseManager.updateSpaceSavers();

    }

    public void addEventRunnerScript( Hashtable params, CUser thisUser ) {
        String script = CROSUtils.getParamValue( params, "runnerscript", "" );
        // An editrunnerscript value, when present, replaces runnerscript entirely, even if it is
        // empty.
        if ( params.containsKey( "editrunnerscript" ) ) {
            script = CROSUtils.getParamValue( params, "editrunnerscript", "" );
        }
        String name = CROSUtils.getParamValue( params, "runnername", "" );
        String descr = CROSUtils.getParamValue( params, "runnerdescr", "" );
        int triggerType = CROSUtils.getParamValueInt( params, "runnertrigger", -1 );
        int scriptid;
        // With a scriptid the existing script is addressed; without one a fresh database id is
        // taken, so every call lacking scriptid creates a new script.
        if ( params.containsKey( "scriptid" ) ) {
            scriptid = CROSUtils.getParamValueInt( params, "scriptid", -1 );
        } else {
            scriptid = ros.databaseManager.getNewUniqueID();
        }
        eventRunnerManager.addScript( scriptid, name, descr, script, false, thisUser.email, System.currentTimeMillis(), triggerType );
    }

    public CEventRunnerManager getEventRunnerManager() {
        return eventRunnerManager;
    }

    public void removeEventRunnerScript( Hashtable paramvalue, CUser thisUser ) {
        // Without scriptid nothing happens; a present but unparsable value falls back to 0.
        if ( paramvalue.containsKey( "scriptid" ) ) {
            eventRunnerManager.removeEventRunnerScript( CROSUtils.getParamValueInt( paramvalue, "scriptid", 0 ), thisUser.email );
        }
    }

    public void clearEventRunnerScript( Hashtable paramvalue, CUser thisUser ) {
        if ( paramvalue.containsKey( "scriptid" ) ) {
            eventRunnerManager.clearEventRunnerScript( CROSUtils.getParamValueInt( paramvalue, "scriptid", 0 ), thisUser.email );
        }
    }


    /**
     * Check-then-put on a plain HashMap, so two threads asking for a new key at once can each
     * create a map.
     */
    public HashMap getDataStore( String key ) {
        if ( !DataStores.containsKey( key ) ) {
            DataStores.put( key, new HashMap() );
        }
        return DataStores.get( key );
    }

    public long flowsPerSecondAll() {
        // Within the first minute after startup (60000 ms) the rate reads 0 rather than a partial
        // figure.
        if ( ( System.currentTimeMillis() - ros.startTime ) < 60000 ) {
            return 0;
        }
        long total = 0;
        Iterator<CDevice> elements = devices.values().iterator();
        while ( elements.hasNext() ) {
            // Sum over all devices; for example 3 devices at 100, 250 and 0 flows per second give
            // 350.
            total = total + elements.next().flowsPerSecond();
        }
        return total;
    }

    public long flowsPerSecondAllHour() {
        if ( ( System.currentTimeMillis() - ros.startTime ) < 60000 ) {
            return 0;
        }
        long total = 0;
        Iterator<CDevice> elements = devices.values().iterator();
        while ( elements.hasNext() ) {
            total = total + elements.next().flowsHourlyAverage();
        }
        return total;
    }

    public void emptyFlowTotals() {
        Iterator<CDevice> elements = devices.values().iterator();
        while ( elements.hasNext() ) {
            elements.next().emptyFlowTotals();
        }

    }

    public ConcurrentHashMap<Integer,ConcurrentHashMap<Integer,CAttribCategory>> getCategories() {
        return categories;
    }

    private void loadCategories() {
        // A customer with no categories gets one seed row: type 5 (IP), name Function.
        long l = ros.databaseManager.getLongFromDB( "select count(*) from attributecategories where customerid=" + customerid, 0L );
        if ( l == 0 ) {
            ros.databaseManager.executePrepared( "insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(" + customerid + ",5,'Function',true,0,'','')", (Object[][]) null);
        }
        // Each call replaces the per-type maps with empty ones before reading rows, so readers can
        // briefly see an empty type; this also runs again after every addCategory.
        for ( int i = 0; i < CDatabaseManager.attributetypes.length; i++ ) {
            categories.put( i, new ConcurrentHashMap<Integer,CAttribCategory>() );
            categoriesByName.put( i, new ConcurrentHashMap<String,CAttribCategory>() );
        }

        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2( "select id,customerid,attribtype,categoryname,isunique,lifetime,choices,url from attributecategories where customerid=" + customerid );
        log.warn( "Loading loadCategories :" + v.size() );
        for ( Object[] o: v ) {
            try {
                // The lifetime column is cast to Long directly, so a driver returning another
                // Number type makes that row fail and be skipped.
                CAttribCategory cat = new CAttribCategory( ( ( Number ) o[ 0 ] ).intValue(), ( ( Number ) o[ 1 ] ).intValue(), ( ( Number ) o[ 2 ] ).intValue(), ( String ) o[ 3 ], ( ( Boolean ) o[ 4 ] ).booleanValue(), ( ( Long ) o[ 5 ] ).longValue(), ( String ) o[ 6 ], ( String ) o[ 7 ] );
                // A row whose attribtype is outside the table's range has no map, so the put
                // throws and the row is logged and skipped.
                categories.get( ( ( Number ) o[ 2 ] ).intValue() ).put( ( ( Number ) o[ 0 ] ).intValue(), cat );
                categoriesByName.get( ( ( Number ) o[ 2 ] ).intValue() ).put( ( String ) o[ 3 ], cat );
            } catch ( Exception e ) {
                log.warn( e, e.fillInStackTrace() );
            }
        }
        log.warn( "Loading loadCategories done" );
    }

    private void loadSeenIPS() {
        log.warn( "Loading loadSeenIPS " );
        // Only IPs first seen since the start of the previous whole hour are read, newest first,
        // capped at 100000 rows. getModTime rounds the time one hour back down to a multiple of
        // 3600000 ms.
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2( "select ip,firstseen,device,ifindex,flows from searchips where firstseen>=" + CROSUtils.getModTime( System.currentTimeMillis() - ( 3600 * 1000 ), 3600 * 1000 ) + " order by firstseen desc limit 100000" );
        log.warn( "Loading loadSeenIPS ip:" + v.size() );
        for ( Object[] o: v ) {
            try {
                BigInteger ip = ( ( BigDecimal ) o[ 0 ] ).toBigInteger();
                CIPAddress thisIP;
                // Gets or creates the IP entry so seen data and attributes loaded later attach to
                // the same object.
                if ( allIPs.containsKey( ip ) ) {
                    thisIP = allIPs.get( ip );
                } else {
                    thisIP = new CIPAddress( ip );
                    allIPs.put( ip, thisIP );
                }
                thisIP.addLoadedSeen( ( Long ) o[ 1 ], ( ( BigDecimal ) o[ 2 ] ).toBigInteger(), ( ( Number ) o[ 3 ] ).intValue(), ( Long ) o[ 4 ] );
            } catch ( Exception e ) {
                log.warn( e, e.fillInStackTrace() );
            }
        }

    }

    private void loadAttributes() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2( "select key1,attribcategory,attribvalue from attributevalues_5 where customerid=" + customerid );
        log.warn( "Loading loadAttributes ip:" + v.size() );
        for ( Object[] o: v ) {
            try {
                BigInteger ip = ( ( BigDecimal ) o[ 0 ] ).toBigInteger();
                CIPAddress thisIP;
                if ( allIPs.containsKey( ip ) ) {
                    thisIP = allIPs.get( ip );
                } else {
                    thisIP = new CIPAddress( ip );
                    allIPs.put( ip, thisIP );
                }
                // An unknown category id yields null from the map and is passed on as such.
                thisIP.addAttrib( categories.get( 5 ).get( ( ( Number ) o[ 1 ] ).intValue() ), ( String ) o[ 2 ],null,null,null );
            } catch ( Exception e ) {
                log.warn( e, e.fillInStackTrace() );
            }
        }
                log.warn( "Loading loadAttributes ips:" + v.size() + " done" );

                v = ros.databaseManager.getVectorFromDBKW2( "select key1,attribcategory,attribvalue from attributevalues_4 where customerid=" + customerid );
                log.warn( "Loading loadAttributes macs:" + v.size() );
                // Unlike the IP loop this one has no per-row catch, so one bad MAC row stops the
                // remaining MAC, device, interface and user rows from loading.
                for ( Object[] o: v ) {

                    CMACAddress thisMAC;
                    if ( allMACs.containsKey( ( ( Long ) o[ 0 ] ) ) ) {
                        thisMAC = allMACs.get( ( ( Long ) o[ 0 ] ) );
                    } else {
                        thisMAC = new CMACAddress( ( ( Long ) o[ 0 ] ) );
                        allMACs.put( ( ( Long ) o[ 0 ] ), thisMAC );
                    }
                    thisMAC.addAttrib( categories.get( 4 ).get( ( ( Number ) o[ 1 ] ).intValue() ), ( String ) o[ 2 ],null,null,null );
                }
                log.warn( "Loading loadAttributes macs:" + v.size() + " done" );



                v = ros.databaseManager.getVectorFromDBKW2( "select key1,attribcategory,attribvalue from attributevalues_1 where customerid=" + customerid );
                log.warn( "Loading loadAttributes device:" + v.size() );
                for ( Object[] o: v ) {
                    BigInteger ip = ( ( BigDecimal ) o[ 0 ] ).toBigInteger();
                    // Device attributes are only attached to devices already in the map; unknown
                    // devices are logged, never created.
                    if ( devices.containsKey( ip ) ) {
                        CDevice thisIP = devices.get( ip );
                        thisIP.addAttrib( categories.get( 1 ).get( ( ( Number ) o[ 1 ] ).intValue() ), ( String ) o[ 2 ] ,null,null,null);
                    } else {
                        log.warn( "Trying to add attrib to unknown device+" + ip );
                    }
                }
                log.warn( "Loading loadAttributes device:" + v.size() + " done" );




                v = ros.databaseManager.getVectorFromDBKW2( "select key1,key2,attribcategory,attribvalue from attributevalues_2 where customerid=" + customerid );
                log.warn( "Loading loadAttributes interface:" + v.size() );
                for ( Object[] o: v ) {
                    try {
                        // Interface rows need both the device key and the ifindex; rows for
                        // unknown devices are skipped silently.
                        if ( o[ 0 ] != null && o[ 1 ] != null ) {
                            CDevice dev = getDevice( ( ( BigDecimal ) o[ 0 ] ).toBigInteger() );
                            if ( dev != null ) {
                                CInterface ifindex = dev.getInterface( ( ( Number ) o[ 1 ] ).intValue() );

                                ifindex.addAttrib( categories.get( 2 ).get( ( ( Number ) o[ 2 ] ).intValue() ), ( String ) o[ 3 ] ,null,null,null);

                            }
                        }
                    } catch ( Exception e ) {
                        log.warn( e, e.fillInStackTrace() );
                    }
                }
                v = ros.databaseManager.getVectorFromDBKW2( "select key1,key2,attribcategory,attribvalue from attributevalues_6 where customerid=" + customerid );
                log.warn( "Loading loadAttributes user:" + v.size() );
                for ( Object[] o: v ) {
                    try {
                        if ( o[ 0 ] != null && o[ 1 ] != null ) {
                            // User entries are keyed as key1 + "___" + key2, for example "alice"
                            // and "host1" give "alice___host1".
                            CUserSeen seen = getUserSeen( ( String ) o[ 0 ] + "___" + ( String ) o[ 1 ], System.currentTimeMillis() );
                            seen.addAttrib( categories.get( 6 ).get( ( ( Number ) o[ 2 ] ).intValue() ), ( String ) o[ 3 ] ,null,null,null);
                        }
                    } catch ( Exception e ) {
                        log.warn( e, e.fillInStackTrace() );
                    }

                }
            }

    private void createTables() {
        if ( ROS.isPostgres ) {
            // On PostgreSQL each customer gets its own child table inheriting alliplocations.
            ros.databaseManager.executePrepared( "create table alliplocations_" + customerid + " () inherits (alliplocations) ",(Object[][]) null );
        }
        ros.databaseManager.executePrepared( "create table allmaclocations_0 (customerid integer,device numeric(39),mac bigint,ip numeric(39), vlan integer,ifindex int,lastseen bigint,devicel2 numeric(39),ifindexl2 integer,lastseenl2 bigint,firstseen bigint)",(Object[][]) null );
        if ( ROS.isPostgres ) {
            // The trailing true flag differs from the other calls to executePrepared.
            ros.databaseManager.executePrepared( "CREATE index keys_allmaclocations_ on allmaclocations_" + customerid + " using btree(mac);",(Object[][]) null,true);
        }

        if ( ROS.isPostgres ) {
            ros.databaseManager.executePrepared( "drop RULE if exists \"replace_alliplocations_" + customerid + "\" on  alliplocations_" + customerid,(Object[][]) null );
        }

        ros.databaseManager.createTimedCamArps(System.currentTimeMillis(),customerid );
        // Timed tables are prepared for now and for 24 hours ahead (86400000 ms), so the next
        // day's table exists before it is needed.
        ros.databaseManager.createTimedCamArps(System.currentTimeMillis()+(1000*3600*24),customerid);
    }

    public void addCategory( String newcategory, int attribtype ) {
        ros.databaseManager.executePrepared( "insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(?,?,?,true,0,'','')", new Object[]{customerid,attribtype,newcategory} );
        // Reloads all categories so the new row's generated id appears in the maps.
        loadCategories();
    }

    public void addCategory( Hashtable params, CUser thisUser ) {
        // With categoryid the existing category is renamed; otherwise a new one is inserted with
        // attribtype defaulting to -1 when absent.
        if ( params.containsKey( "categoryid" ) ) {
            ros.databaseManager.executePrepared( "update attributecategories set categoryname=? where customerid=? and id=?", new Object[]{CROSUtils.getParamValue( params, "category", "" ),customerid,CROSUtils.getParamValueInt( params, "categoryid", -1 )} );
        } else {
            ros.databaseManager.executePrepared( "insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(?,?,?,true,0,'','')", new Object[]{customerid,CROSUtils.getParamValueInt( params, "attribtype", -1 ),CROSUtils.getParamValue( params, "category", "" )} );
        }
        loadCategories();

    }



    public void addIPAttribute( String key, int category, String attrib ) {
        // -1 is the value for a missing category; other ids must exist in type 5.
        if ( category == -1 || !categories.get( 5 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        CAttribCategory thiscat = categories.get( 5 ).get( category );
        // Keys may be dotted IP text or the decimal form of the BigInteger address.
        if ( CROSUtils.isIP( key ) ) {
            addIPAttrib( CROSUtils.inet_atob( key ),thiscat,  attrib );
        } else {
            addIPAttrib( new BigDecimal( key ).toBigInteger(), thiscat, attrib );
        }

        addIPAttrib( CROSUtils.inet_atob( key ),thiscat, attrib );

    }

    public void addIPAttribute( String key, String category, String attrib ) {
        addIPAttribute( key, category, attrib, false );
    }

    public void addIPAttribute( String key, String category, String attrib, boolean replace ) {
        // getAddCategory is called with the name for type 5; a null lookup result stops the add.
        int categoryid = getAddCategory( 5, category );
        CAttribCategory thiscat = categories.get( 5 ).get( categoryid );
        if ( thiscat == null ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        if ( CROSUtils.isIP( key ) ) {
            addIPAttrib( CROSUtils.inet_atob( key ), thiscat, attrib, replace );
        } else {
            addIPAttrib( new BigDecimal( key ).toBigInteger(), thiscat, attrib, replace );
        }

    }

    public void removeIPAttribute( String key, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key );
        // Only type 5 categories are accepted, and the key is always read as IP text.
        if ( !categories.get( 5 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        removeIPAttrib( CROSUtils.inet_atob( key ),categories.get( 5 ).get( category ), attribute );
    }


    public void removeDeviceAttribute( String key, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key );
        if ( !categories.get( 1 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        removeDeviceAttrib( CROSUtils.inet_atob( key ),categories.get( 1 ).get( category ), attribute );
    }

    public void removeInterfaceAttribute( String key, String index, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key + "_" + index );
        if ( !categories.get( 2 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        if ( CROSUtils.isIP( key ) ) {
            // The index must parse as an int or a NumberFormatException is thrown.
            removeInterfaceAttrib( CROSUtils.inet_atob( key ),Integer.parseInt( index ),categories.get( 2 ).get( category ), attribute );
        } else {
            removeInterfaceAttrib( new BigDecimal( key ).toBigInteger(),Integer.parseInt( index ),categories.get( 2 ).get( category ), attribute );
        }
    }

    public void removeUserAttribute( String key, String key2, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key + "_" + key2 );
        if ( !categories.get( 6 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        removeUserAttrib( key,key2,categories.get( 6 ).get( category ), attribute );
    }



    public void addMACAttribute( String key, String category, String attrib ) {
        int categoryid = getAddCategory( 4, category );
        // -1 from getAddCategory means the category could not be resolved.
        if ( categoryid == -1 ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        addAttrib( CROSUtils.macToLong( key ), categories.get( 4 ).get( categoryid ), attrib );
    }

    public void addMACAttribute( String key, int category, String attrib ) {
        if ( !categories.get( 4 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        addAttrib( CROSUtils.macToLong( key ), categories.get( 4 ).get( category ), attrib );
    }

    public void addDeviceAttribute( String device, int category, String attrib ) {
        if ( !categories.get( 1 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        addDeviceAttribute( device, categories.get( 1 ).get( category ), attrib );
    }

    public void addDeviceAttribute( String device, String category, String attrib ) {
        int categoryid = getAddCategory( 1, category );
        // Unlike the other name-based adds, the looked-up category is not checked for null.
        addDeviceAttribute( device, categories.get( 1 ).get( categoryid ), attrib );

    }

    public void addDeviceAttribute( String key, CAttribCategory category, String attrib ) {
        addDeviceAttrib( CROSUtils.inet_atob( key ), category, attrib );

        if ( CROSUtils.isIP( key ) ) {
            addDeviceAttrib( CROSUtils.inet_atob( key ), category, attrib );
        } else {
            addDeviceAttrib( new BigDecimal( key ).toBigInteger(), category, attrib );
        }

    }

    public void addInterfaceAttribute( String key1, String key2, int category, String attrib ) {
        // Interface categories are type 2; the id is checked before the key is parsed.
        ConcurrentHashMap cat = categories.get( 2 );
        if ( !cat.containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        if ( CROSUtils.isIP( key1 ) ) {
            addInterfaceAttrib( CROSUtils.inet_atob( key1 ), Integer.parseInt( key2 ), categories.get( 2 ).get( category ), attrib );
        } else {
            addInterfaceAttrib( new BigDecimal( key1 ).toBigInteger(), Integer.parseInt( key2 ), categories.get( 2 ).get( category ), attrib );
        }
    }

    public void addUserAttribute( String key1, String key2, int category, String attrib ) {
        if ( !categories.get( 6 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        addUserAttrib( key1,key2,categories.get( 6 ).get( category ), attrib );
    }

    public void removeMACAttribute( String key, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key );
        if ( !categories.get( 4 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        removeAttrib( CROSUtils.macToLong( key ), categories.get( 4 ).get( category ), attribute );
    }

    public void saveProxySettings( Hashtable params, CUser thisUser ) {
        // Each of the four proxy settings is stored separately, and any missing parameter is
        // stored as an empty string.
        for ( String s: new String[]{"proxyServer","proxyUser","proxyPassword","proxyPort"} ) {
            addSettingSingle( s, CROSUtils.getParamValue( params, s, "" ), false );
        }
    }
}
