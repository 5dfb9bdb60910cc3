/*
 * Refreshes nested LDAP group membership for every key in ROS.nestedGroupMembers.
 */
package ros;

class LDAPRuner implements Runnable {

    CLDAPserver ldapServer;

    public LDAPRuner(CLDAPserver ldapServer) {
        this.ldapServer = ldapServer;

    }

    @Override
    public void run() {
        // Iterates a copy of the keys, so changes to the map during lookups do not disturb the
        // loop. A failure for one key is ignored and the rest are still processed.
        for (String key : ROS.nestedGroupMembers.keySet().toArray(new String[ROS.nestedGroupMembers.keySet().size()])) {
            try {
                ldapServer.getLDAPuserGroupsNested(key);
            } catch (Exception e) {

            }
        }
    }

}
