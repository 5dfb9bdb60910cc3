/*
 * Declares an empty class with no fields or methods.
 */
package ros;

public class CMailTarget {
}
