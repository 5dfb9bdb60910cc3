/*
 * Holds two private long fields, tid and nid, with no methods.
 */
package ros;

public class CThreadInfo {
	private long tid;
	private long nid;
}
