/*
 * Pairs a portal user with a user pattern and an address pattern that are checked against login
 * details.
 */
package ros;

import org.json.JSONObject;

public class CPortalUser extends CBaseUser {

    public long getId() {
        return id;
    }

    public String getIpRegex() {
        return ipRegex;
    }

    public String getUser() {
        return user;
    }

    public long id;
    public String ipRegex;
    public String user;


    public CPortalUser(ROS ros,long id, String ipRegex, String user) {
        super(ros, new JSONObject());
        this.id = id;
        this.ipRegex=ipRegex;
        this.user= user;
    }

    /**
     * Both stored strings act as regular expressions that must match the whole input; a null
     * argument skips its check, so matches(null, null) is true.
     */
    boolean matches(String aip, String auser) {
        if (auser != null) {
            if (!auser.matches(user))
                return false;
        }
        if (aip != null) {
            if (!aip.matches(ipRegex))
                return false;
        }
        return true;
    }
}
