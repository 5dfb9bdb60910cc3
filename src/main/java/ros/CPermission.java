/*
 * Holds one named permission; matched grants a check when the names are equal, or always when this
 * permission is "Full Admin".
 */
package ros;

import org.apache.log4j.Logger;

public class CPermission {

    private static final Logger log = Logger.getLogger("CPermission");
    String name;
    String description;
    /**
     * Plain permissions keep 0, while roles built by the manager use 2.
     */
    int type = 0;
    CPermissionsManager pm;

    boolean matched(String tocheck) {
        if (name.equals("Full Admin"))
            return true;
        if (name.equals(tocheck))
            return true;
        return false;
    }

    public CPermission(CPermissionsManager pm, String name, String description) {
        this.pm = pm;
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }
}
