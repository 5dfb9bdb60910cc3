/*
 * Keeps the registry of every permission and role by name and answers whether a role grants a
 * named ability. Construction registers the fixed permissions, then the "Full Admin" role, then
 * roles loaded from the usergroups table, so ros and its database manager must be ready before the
 * constructor runs. Role edits go through CPermissionGroup, which writes back to the same table,
 * while RemoveRole deletes the row itself. Plain permissions and roles share one map, so a role
 * with the same name as an existing permission replaces it.
 */
package ros;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CPermissionsManager {

    private static final Logger log = Logger.getLogger("CPermissionsManager");
    ROS ros;
    /**
     * Keyed by name; values are CPermission or CPermissionGroup.
     */
    public ConcurrentHashMap<String, CPermission> allPermissions = new ConcurrentHashMap<String, CPermission>();

    /**
     * Sorts a snapshot of the values ascending by name.
     */
    public List getAllPermissionsSorted() {
        List<CPermission> values = new ArrayList<CPermission>(allPermissions.values());
        Collections.sort(values, (CPermission o2, CPermission o1) -> o2.name.compareTo(o1.name));
        return values;
    }

    CPermissionsManager(ROS ros) {
        this.ros = ros;
        init();
    }

    public void addPermissionGroup(String name,String description, CDatabaseManager db,boolean loading) {

    }

    public void removePermissionGroup(CPermissionGroup permissionGroup, CDatabaseManager db,boolean loading) {

    }

    /**
     * Adds or replaces a plain permission under its name.
     */
    public void addPermission(String pname, String pdescription) {
        allPermissions.put(pname, new CPermission(this,pname, pdescription));
    }

    /**
     * Builds the group from names already in the map and stores it under its name, replacing any
     * entry with that key.
     */
    public CPermissionGroup addPermission(String pgname, String pgdescription, String[] permissions, int type) {
        CPermissionGroup p =  new CPermissionGroup(this, pgname,pgdescription, permissions,type);
        allPermissions.put(pgname, p);
        return p;
    }

    /**
     * Searches the values by their name field rather than by map key, and returns null after a
     * warning when nothing matches.
     */
    public CPermission getPermission(String s) {
        Iterator<CPermission> it = allPermissions.values().iterator();
        while (it.hasNext()) {
            CPermission thisone = it.next();
            if (thisone.name.equals(s))
                return thisone;
        }
        log.warn("Unknown getPermission:" + s +" allPermissions.size():"+allPermissions.size());
        return null;
    }

    public ConcurrentHashMap<String, CPermission> getAllPermissions() {
        return allPermissions;
    }

    /**
     * "Full Admin" is accepted before any lookup, and an unknown role name yields false.
     */
    boolean matched(String userpermission, String tocheck) {
        if (userpermission.equals("Full Admin")) {
            return true;
        }
        CPermission p = getPermission(userpermission);
        if (p != null) {
            return p.matched(tocheck);
        }
        return false;
    }

    public String getUserRightsMessage(String accessRequest) {
        return "<div class='h2'>You don't have permissions to \"" + accessRequest + "\"</div>";
    }


    /**
     * Plain permissions come first because each group resolves its members from the map when it is
     * constructed.
     */
    private void init() {
        addPermission("Reports, First Packet Response", "");
        addPermission("Reports, Network Audit", "");
        addPermission("Reports, DB Queries", "");
        addPermission("Reports, All Complete Queries", "");
        addPermission("Reports, SQL Reports", "");
        addPermission("Reports, System Wide Reports", "");
        addPermission("Reports, Device Connections", "");
        addPermission("Reports, Syn Forensics Reports", "");
        addPermission("Reports, Saved Reports", "");
        addPermission("Events", "");
        addPermission("Flowsec", "");
        addPermission("Profiling", "");
        addPermission("Settings", "");
        addPermission("Performance", "");
        addPermission("Devices", "");
        addPermission("Interfaces", "");
        addPermission("Integrations", "");
        addPermission("Forensics", "");
        addPermission("Details, Device", "");

        addPermission("Settings, SQL Reports", "");
        addPermission("Settings, Global", "");
        addPermission("Settings, Receivers", "");
        addPermission("Settings, Syslog Parsers", "");
        addPermission("Settings, Users", "");
        addPermission("Settings, First Packet Response", "");
        addPermission("Settings, Server Subnets", "");
        addPermission("Settings, Devices", "");
        addPermission("Settings, Profiling", "");
        addPermission("Settings, Profiling Exceptions", "");
        addPermission("Settings, Alerting", "");
        addPermission("Settings, Attributes", "");
        addPermission("Settings, Black/White Lists", "");
        addPermission("Settings, Event Scripts", "");
        addPermission("Settings, GEOIP", "");
        addPermission("Settings, Reporting", "");
        addPermission("Settings, Global", "");
        addPermission("Settings, MultiServer", "");

        // Type 2 marks roles; an empty member list is enough because this name matches every
        // check.
        addPermission("Full Admin", "", new String[]{}, 2);
        loadUserPermissions();
    }
    public void loadUserPermissions() {
        // Each row gives a role name and a JSON settings string; a stored row whose name already
        // exists replaces that entry.
        Vector<Object[]> v = ros.databaseManager.getVectorFromDB("select name,settings from usergroups;");
        log.warn("loadUserPermissions:" + v.size());
        for (Object[] o : v) {
            log.debug((String) o[1]);
            addGroups((String) o[0], new JSONObject((String) o[1]));
        }
    }
    /**
     * Logs, for four fixed role names, which plain permissions (type below 2) each one matches.
     */
    private void test() {
        log.debug("test");
        for( String user:new String[] {"Full Admin", "Boss Admin","Normal User","FPR Only User"} ) {
            Iterator<CPermission> it =allPermissions.values().iterator();
            while (it.hasNext()) {
                CPermission per =  it.next();
                if (per.type<2)
                    if(matched(user,per.name)) {
                        log.debug(user+" "+per.name+" "+matched(user,per.name));
                    }
            }

        }
        log.debug("test end");
    }

    /**
     * Rows without a "permissions" array add no role.
     */
    void addGroups(String name,JSONObject jsonObject) {
        log.debug("addGroups");
        if(jsonObject.has("permissions")) {
            JSONArray jsa = jsonObject.getJSONArray("permissions");
            String [] permissions = new String[jsa.length()];
            for (int i=0;i<jsa.length();i++) {
                permissions[i]=jsa.getString(i);
                log.debug("addGroups "+name+" permission:"+jsa.getString(i));
            }
            addPermission(name,"",permissions,2);
        }
    }

    public void removePermissionFromRole(String userGroup, String ability, CUser thisUser) {
        if(allPermissions.containsKey(userGroup)) {
            // The cast needs userGroup to name a group; the name of a plain permission throws
            // ClassCastException.
            CPermissionGroup p = ((CPermissionGroup) allPermissions.get(userGroup));
            p.removeAbility(ability);
        } else
            log.warn("No such role:" + userGroup+" "+thisUser);

    }

    public void AddPermissionToRole(String userGroup, String ability, CUser thisUser) {
        if(allPermissions.containsKey(userGroup)) {
            CPermissionGroup p = ((CPermissionGroup) allPermissions.get(userGroup));
            p.addAbility(ability);
        } else
            log.warn("No such role:" + userGroup+" "+thisUser);
    }

    /**
     * An existing name is left unchanged; otherwise the new role is stored in the map and saved to
     * the database at once.
     */
    public void AddPermissionRole(String userGroup, String [] abilities, CUser thisUser) {
        if(allPermissions.containsKey(userGroup)) {
            log.warn("Not adding existing role:" + userGroup+" "+thisUser);
        } else {
            CPermissionGroup p =addPermission(userGroup,"",abilities,2);
            p.savePermissions();

        }

    }

    /**
     * Drops the role from the map and deletes its database row; groups that already hold it as a
     * member keep their reference.
     */
    public void RemoveRole(String userGroup, CUser thisUser) {
        if(allPermissions.containsKey(userGroup)) {
            allPermissions.remove(userGroup);
            ros.databaseManager.executePrepared("delete from userGroups  where name=?",new Object[]{userGroup});

        } else
            log.warn("Not removing non-existant role:" + userGroup+" "+thisUser);
    }
}
