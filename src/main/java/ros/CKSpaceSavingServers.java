package ros;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Space-saving top-N counter of server endpoints by flow count, kept as a doubly linked list
 * sorted ascending from smallest to largest, with a map for lookup.
 */
public class CKSpaceSavingServers {
	// the max numbers of keys to keep
	public final int capacity;
	// the number of results to return when getTopN or topN is called
	public final int toReturn;
	// period in millis of an hour or 3600000
	private final long period = 3600000L;
	public long thisPeriod = CROSUtils.getModTime((System.currentTimeMillis() + period), period);

	private static final Logger log = Logger.getLogger("CKSpaceSavingServers");

	public CKSpaceSavingServer getSmallest() {
		return smallest;
	}

	public CKSpaceSavingServer getLargest() {
		return largest;
	}

	public HashMap<CKSpaceSavingServerComposite, CKSpaceSavingServer> getNodes() {
		return nodes;
	}

	private CKSpaceSavingServer smallest = null;
	private CKSpaceSavingServer largest = null;
	HashMap<CKSpaceSavingServerComposite, CKSpaceSavingServer> nodes = new HashMap<CKSpaceSavingServerComposite, CKSpaceSavingServer>(
			256);

	public CKSpaceSavingServers(int capacity, int toReturn) {
		this.capacity = capacity;
		this.toReturn = toReturn;
	}

	private void cleanUp() {
		nodes.clear();
		largest = null;
		smallest = null;
	}

	public long newestSize = 1;
	CKSpaceSavingServer offernode, previous, nextnext;

	/**
	 * Returns the key's flow count divided by newestSize for a known key, and 1 for a new key.
	 */
	public long offer(CKSpaceSavingServerComposite key, long now) {
		// check if key already exists
		if (nodes.containsKey(key)) {
			// since it was already there we increment the usage
			offernode = nodes.get(key);
			offernode.increment();
			doSwaps(key, offernode, false);
			// Integer division, e.g. 45 flows with newestSize 10 returns 4.
			return offernode.flows / newestSize;
		} else {
			if (smallest == null) {
				// not there and the largest list is empty so lets init it
				offernode = new CKSpaceSavingServer(key, now, 1);
				nodes.put(key, offernode);

				log.debug("Cleaning " + nodes.size());
				smallest = offernode;
				largest = offernode;
				return 1;
			} else {
				// not there but there are items in the largest list so we inserting in
				// acending flows order, so we can find the largest faster
				// using 2 list and only needing to change smallest and largest pointers
				newestSize = nodes.size() >= capacity ? smallest.flows + 1 : 1;
				offernode = new CKSpaceSavingServer(key, now, newestSize);
				nodes.put(key, offernode);

				// At capacity the new node takes the place of the old smallest: it links to
				// smallest.next and the old smallest is dropped from the map; this needs at least
				// two nodes in the list.
				if (nodes.size() > capacity) {
					// we need to remove the node with the lowest usage
					offernode.next = smallest.next;
					offernode.next.previous = offernode;
					nodes.remove(smallest.key);
					smallest = null;
				} else {
					offernode.next = smallest;
					smallest.previous = offernode;
				}
				smallest = offernode;
				// The new node starts at the low end and is moved toward largest until its
				// successor has a higher count.
				doSwaps(key, offernode, true);
				return 1;
			}
		}
	}

	public long getNewestSize() {
		return newestSize;
	}

	int swcount = 0;
	CKSpaceSavingServer next;

	/**
	 * Bubbles the node toward largest while the next node's flows are less than or equal to its
	 * own; each pass swaps the two neighbours and fixes the smallest and largest pointers.
	 */
	private void doSwaps(CKSpaceSavingServerComposite key, CKSpaceSavingServer node, boolean isnew) {
		try {
			next = node.next;
			swcount = 0;
			while (next != null && node != node.next && next.flows <= node.flows) {
				swcount++;
				// Bounds the walk at 200 swaps so a broken list cannot spin forever; the node is
				// left where it stopped.
				if (swcount > 200) {
					try {
						// we tried to find a point to insert this in but failed to find one, so this
						// node is keyed incorrectly apparently, log it and exit
						log.debug(CROSUtils.inet_btoa(key.ip) + "/" + key.port + "isnew:" + isnew
								+ " swap error count " + swcount + " doSwaps:" + node + " nodes.size():" + nodes.size()
								+ " prev:" + node + " next:" + node.next + " smallest:" + smallest + " largest"
								+ largest);
						return;
					} catch (Exception e) {
						log.warn(e, e.fillInStackTrace());
						return;
					}
				}

				// in swapping we decouple the offer node and the next node and then
				// re-attach them against each other
				// so node:previous becomes next:previous
				// node:next can be fine as is
				// next:previous is replaced with node:previous
				// next:next can be fine as is
				// so we set next:next:previous as the offernode
				// and then next:node becomes offernode
				// and node:previous becomes next

				previous = node.previous;
				nextnext = next.next;

				if (previous != null) {
					previous.next = next;
				}

				next.previous = previous;

				next.next = node;

				node.previous = next;
				node.next = nextnext;

				if (nextnext != null) {
					nextnext.previous = node;
				} else {
					// No successor means the node is now at the top of the list.
					largest = node;
				}
				next = node.next;

				// If the node was the smallest, its new predecessor, the node it just passed,
				// becomes the smallest.
				if (smallest == node) {
					smallest = node.previous;
				}
			}
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
	}

	public void topN() {
		topN(toReturn);
	}

	public JSONObject toJSON(int type, long flows, CKSpaceSavingServerComposite key) {
		log.debug("toJSON " + type + " " + flows + " " + key);
		JSONObject jso = new JSONObject();
		jso.put("key", key);
		jso.put("display", key);
		jso.put("flows", flows);
		jso.put("rank", historicRank(key));
		return jso;
	}

	/**
	 * Debug dump from largest downward; largest must be non-null or the first log line throws.
	 */
	public void topN(int max) {
		CKSpaceSavingServer tmp = largest;
		log.debug(tmp.key + " swap topN ==============================end");
		int count = 0;
		while (tmp != null && count < max) {
			log.debug((count++) + " " + tmp.key + " swap show this:" + tmp + " nodes.size():" + nodes.size() + " prev:"
					+ tmp.previous + " next:" + tmp.next);
			tmp = tmp.previous;
		}
		log.debug(largest.key + " swap topN ==============================end");
	}

	public void bottomN() {
		bottomN(toReturn);
	}

	public void bottomN(int max) {
		CKSpaceSavingServer tmp = smallest;
		log.debug(tmp.key + " swap bottomN ==============================end");
		int count = 0;
		while (tmp != null && count < max) {
			log.debug((count++) + " " + tmp.key + " swap show this:" + tmp + " nodes.size():" + nodes.size() + " prev:"
					+ tmp.previous + " next:" + tmp.next);
			tmp = tmp.next;
		}
		log.debug(smallest.key + " swap bottomN ==============================end");
	}

	public void show(String text) {
		CKSpaceSavingServer tmp = smallest;
		log.debug(tmp.key + " swap show " + text + "==============================start");
		log.debug(tmp.key + " swap show smallest " + smallest);
		log.debug(tmp.key + " swap show largest " + largest);
		while (tmp != null) {
			log.debug(tmp.key + " swap show this:" + tmp + " nodes.size():" + nodes.size() + " prev:" + tmp.previous
					+ " next:" + tmp.next);
			tmp = tmp.next;
		}
		log.debug(smallest.key + " swap show " + text + "==============================end");
	}

	public JSONObject getPrevious() {
		return previousStats;
	}

	public JSONObject getCurrent() {
		JSONObject jso = new JSONObject();
		jso.put("topn", this.getTopN());
		jso.put("time", this.thisPeriod);
		return jso;
	}

	public JSONArray getTopNByValue(long value) {
		JSONArray jsa = new JSONArray();
		CKSpaceSavingServer tmp = largest;
		// Walks down from largest and stops at the first node whose flows are not above value,
		// which is valid because the list is sorted.
		while (tmp != null && tmp.flows > value) {
			jsa.put(tmp.toJSON(this));
			tmp = tmp.previous;
		}
		return jsa;
	}

	public JSONArray getTopN(int limit) {
		JSONArray jsa = new JSONArray();
		CKSpaceSavingServer tmp = largest;
		int count = 0;
		while (tmp != null && count < limit) {
			jsa.put(tmp.toJSON(this));
			tmp = tmp.previous;
			count++;
		}
		return jsa;
	}

	public JSONArray getTopN() {
		JSONArray jsa = new JSONArray();
		CKSpaceSavingServer tmp = largest;
		int count = 0;
		while (tmp != null && count < toReturn) {
			jsa.put(tmp.toJSON(this));
			tmp = tmp.previous;
			count++;
		}
		return jsa;
	}

	public JSONObject previousStats = new JSONObject();

	public ArrayList<CKSpaceSavinghistory> history = new ArrayList<CKSpaceSavinghistory>(ROS.summaryHistoryListSize + 1);

	/**
	 * One-based position of the key in history, or -1 when it is absent.
	 */
	public int historicRank(CKSpaceSavingServerComposite searchkey) {
		for (int i = 0; i < history.size(); i++) {
			if (history.get(i).key.equals(searchkey)) {
				return (i + 1);
			}
		}
		return -1;
	}

	private void printListFromNode(CKSpaceSavingServer node, String message) {
		log.debug("printListFromNode:" + message + " " + node + " nodes.size():" + nodes.size() + " smallest:"
				+ smallest + " largest" + largest);
		while (next != null && node != node.next && next.flows <= node.flows) {
			next = node.next;
			log.debug(
					"printListFromNode:" + message + " " + node + " prev:" + node.previous + " next:" + node.next);
			node = node.next;
		}
	}
}
