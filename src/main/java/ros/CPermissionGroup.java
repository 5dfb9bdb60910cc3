/*
 * Groups named permissions into a role whose checks succeed when the group itself or any member,
 * searched recursively, matches. Members are resolved by name through the manager. addAbility and
 * removeAbility change the member set and then write the full name list back to the usergroups
 * table as a JSON settings object.
 */
package ros;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CPermissionGroup extends CPermission {

    private static final Logger log = Logger.getLogger("CPermissionGroup");
    HashSet<CPermission> allowedPermissions = new HashSet<CPermission>();

    @Override
    public boolean matched(String tocheck) {
        return matched(tocheck, new HashSet<CPermission>());
    }

    /**
     * visited stops the search from looping when groups contain each other: a group reached a
     * second time returns false, and the remaining branches still decide the result.
     */
    private boolean matched(String tocheck, HashSet<CPermission> visited) {
        if (!visited.add(this))
            return false;
        if (name.equals("Full Admin"))
            return true;
        if (name.equals(tocheck))
            return true;
        Iterator<CPermission> it = allowedPermissions.iterator();
        while (it.hasNext()) {
            CPermission p = it.next();
            if (p instanceof CPermissionGroup ? ((CPermissionGroup) p).matched(tocheck, visited) : p.matched(tocheck))
                return true;
        }

        return false;
    }

    public HashSet<CPermission> getAllowedPermissions() {
        return allowedPermissions;
    }

    /**
     * Names the manager doesn't know yet are dropped, so the listed permissions must be registered
     * before the group is built.
     */
    CPermissionGroup(CPermissionsManager pm, String pgname, String pgdescription, String[] permissions,int type) {
        super(pm, pgname, pgdescription);
        this.type = type;
        for (String s: permissions) {
            CPermission p = pm.getPermission(s);
            if (p != null)
                allowedPermissions.add(p);
        }
    }

    public void addPermission(CPermission permission) {
        allowedPermissions.add(permission);
    }

    public void removePermission(CPermission permission) {
        allowedPermissions.remove(permission);
    }

    /**
     * Removes at most one member, matched by name, and writes to the database only if something
     * was removed.
     */
    void removeAbility(String ability) {
        boolean save = false;
        Vector<CPermission> errorList = new Vector<CPermission>();
        Iterator<CPermission> it = allowedPermissions.iterator();
        while (it.hasNext()) {
            CPermission p = it.next();
            if (p.name.equals(ability)) {
                save = true;
                it.remove();
                break;
            }
        }
        if(save) {
            log.warn("Saving permssions removeAbility , change " + ability + " " + name + " "+this);

            savePermissions();
        }
        else {
            log.warn("Not permssions removeAbility, change " + ability + " " + name + " "+this);
        }
    }

    /**
     * Stores {"permissions":[names]} in settings, inserting a row when none has this name and
     * updating the existing row otherwise.
     */
    void savePermissions() {
        Vector<String> v = new Vector<>();
        Iterator<CPermission> it = allowedPermissions.iterator();

        while (it.hasNext())
                v.add(it.next().name);
        if (pm.ros.databaseManager.getLongFromDB("select count(*)::bigint from usergroups where name=?", new Object[]{name}, 0L)==0L) {
            pm.ros.databaseManager.executePrepared("insert into usergroups  (name,settings) values (?,?)", new Object[]{name, new JSONObject().put("permissions", new JSONArray(v.toArray(new String[0]))).toString()});
        } else
            pm.ros.databaseManager.executePrepared("update usergroups set settings=? where name=?", new Object[]{new JSONObject().put("permissions", new JSONArray(v.toArray(new String[0]))).toString(), name});
    }

    /**
     * savePermissions runs whenever the name was not yet present, whether or not the manager
     * resolved it to a permission.
     */
    void addAbility(String ability) {
        boolean add = true;
        Iterator<CPermission> it = allowedPermissions.iterator();
        while (it.hasNext()) {
            CPermission p = it.next();
            if (p.name.equals(ability)) {
                add = false;
            }
           }
        if(add) {
            CPermission p =  pm.getPermission(ability);
            if (p != null)
                allowedPermissions.add(p);
            savePermissions();
        } else
            log.warn("Not adding permssions as it already exists,  "+ability+" "+this);

    }

    /**
     * Returns a new list sorted ascending by name, so changing it leaves the member set untouched;
     * getAllowedPermissions returns the live set instead.
     */
    public List getAllowedPermissionsSorted() {

        List<CPermission> values = new ArrayList<>(allowedPermissions);
        Collections.sort(values, (CPermission o2, CPermission o1) -> o2.name.compareTo(o1.name));
        return values;
    }
}
