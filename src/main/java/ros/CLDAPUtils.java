/*
 * Declares an empty class in package ros with no members.
 */
package ros;

public class CLDAPUtils {
}
