package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-group space-saving top-N keyed by address, sorted ascending by bytes, which resets each hour
 * and writes the top entries to the database before resetting.
 */
public class CKSpaceSavingTG<T> {

	public int tgid;

	private static void test() {

		CKSpaceSavingTG a = new CKSpaceSavingTG(-10, 50, 10, 95, null);

		long total = 0;
		long diff = 0;
		int count = 100;
		for (int t = 0; t < count; t++) {

			long start = System.currentTimeMillis();
			for (int j = 0; j < 10000; j++) {
				for (int i = 0; i < 1000; i++) {
					a.offer(BigInteger.valueOf(i), i + 1, i * 10, System.currentTimeMillis());
				}
			}

			diff = System.currentTimeMillis() - start;
			total += diff;
			log.warn("test done:" + diff);
		}
		log.warn("test done, average:" + (total / count));
	}

	public int type = 0;

	public int getType() {
		return type;
	}

	// the max numbers of keys to keep
	public final int capacity;
	// the number of results to return when getTopN or topN is called
	public final int toReturn;
	// period in millis of an hour or 3600000
	private final long period = 3600000L;
	/**
	 * End of the current hour window: now plus one hour rounded down to a multiple of 3600000.
	 */
	public long thisPeriod = CROSUtils.getModTime((System.currentTimeMillis() + period), period);

	private static final Logger log = Logger.getLogger("CKSpaceSavingTG");

	public CKSpaceSavingNode getSmallest() {
		return smallest;
	}

	public CKSpaceSavingNode getLargest() {
		return largest;
	}

	public ConcurrentHashMap<BigInteger, CKSpaceSavingNode> getNodes() {
		return nodes;
	}

	private CKSpaceSavingNode smallest = null;
	private CKSpaceSavingNode largest = null;
	ConcurrentHashMap<BigInteger, CKSpaceSavingNode> nodes = new ConcurrentHashMap<BigInteger, CKSpaceSavingNode>();
	CCustomerData customerData;

	public CKSpaceSavingTG(int tgid, int capacity, int toReturn, int type, CCustomerData customerData) {
		this.customerData = customerData;
		this.type = type;
		this.tgid = tgid;
		this.capacity = capacity;
		this.toReturn = toReturn;
		previousStats.put("tgid", tgid);
		previousStats.put("topn", getTopN());
	}

	boolean test = false;

	public static void main(String[] args) {
		test();
	}

	private void cleanUp() {
		nodes.clear();
		largest = null;
		smallest = null;
	}

	private void save() {
		if (!test) {
			// The snapshot is taken before cleanUp, so getPrevious serves the top list of the hour
			// just closed.
			previousStats.put("topn", getCurrent().getJSONArray("topn"));
			CKSpaceSavingNode tmp = largest;
			int count = 0;
			// weekly table suffix for the period that just ended
			final long thisTimewindow = CROSUtils.getModTime(thisPeriod - period, 604800000L);
			while (tmp != null && count < toReturn) {
				customerData.ros.databaseManager.preparedRunner
						.addPrepared("insert into summarygroup" + (ROS.isPostgres ? "_" + thisTimewindow : "") + " values(?,?,?,?,?,?,?)", new Object[] {
								tgid, tmp.key, (thisPeriod - period), type, tmp.bytes, tmp.pkts, tmp.flows });
				tmp = tmp.previous;
				count++;
			}
		}

	}

	public void offer(BigInteger key, long bytes, long pkts, long now) {

		// Saving must come before cleanUp, because cleanUp drops the nodes that save reads.
		if (now > thisPeriod) {
			save();

			// the time period has changed, so we need to clean up all the old data
			// and, save the top keys to the database first
			// before purging them

			thisPeriod = CROSUtils.getModTime((now + period), period);
			cleanUp();

		}

		// check if key already exists
		if (nodes.containsKey(key)) {
			// since it was already there we increment the usage
			CKSpaceSavingNode node = nodes.get(key);
			node.increment(bytes, pkts);
			doSwaps(key, node);
		} else {
			// not there so we must add it
			CKSpaceSavingNode node = new CKSpaceSavingNode(key, bytes, pkts, now);

			nodes.put(key, node);

			if (smallest == null) {
				// not there and the largest list is empty so lets init it
				smallest = node;
				largest = node;
				return;
			} else {
				// not there but there are items in the largest list so we inserting in
				// acending bytes order, so we can find the largest faster
				// using 2 list and only needing to change smallest and largest pointers

				if (nodes.size() > capacity) {
					// we need to remove the node with the lowest usage
					node.next = smallest.next;
					node.next.previous = node;
					nodes.remove(smallest.key);
				} else {
					node.next = smallest;
					smallest.previous = node;
				}
				smallest = node;
				doSwaps(key, node);
			}
		}
	}

	private void doSwaps(BigInteger key, CKSpaceSavingNode node) {

		CKSpaceSavingNode next = node.next;

		int count = 0;
		// Orders by bytes, with ties moved past so newer updates sit above equal counts.
		while (next != null && node != node.next && next.bytes <= node.bytes) {
			// Caps the walk at 999 swaps and logs once past that.
			if (++count < 1000) {
				// in swapping we decouple the offer node and the next node and then
				// re-attach them against each other
				// so node:previous becomes next:previous
				// node:next can be fine as is
				// next:previous is replaced with node:previous
				// next:next can be fine as is
				// so we set next:next:previous as the offernode
				// and then next:node becomes offernode
				// and node:previous becomes next
				CKSpaceSavingNode previous = node.previous;
				CKSpaceSavingNode nextnext = next.next;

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
					largest = node;
				}
				next = node.next;

				if (smallest == node) {
					smallest = node.previous;
				}
			} else {
				try {
					log.debug(tgid + " swap error count " + count + " doSwaps:" + node + " nodes.size():" + nodes.size()
							+ " prev:" + node + " next:" + node.next + " smallest:" + smallest + " largest" + largest);
				} catch (Exception e) {
					log.warn(e, e.fillInStackTrace());
				}
				return;
			}
		}
	}

	public void topN() {
		topN(toReturn);
	}

	public void topN(int max) {
		CKSpaceSavingNode tmp = largest;
		log.debug(tgid + " swap topN ==============================end");
		int count = 0;
		while (tmp != null && count < max) {
			log.debug(
					(count++) + " " + tgid + " swap show this:" + tmp + " nodes.size():" + nodes.size() + " prev:" + tmp.previous + " next:" + tmp.next);
			tmp = tmp.previous;
		}
		log.debug(tgid + " swap topN ==============================end");
	}

	public void bottomN() {
		bottomN(toReturn);
	}

	public void bottomN(int max) {
		CKSpaceSavingNode tmp = smallest;
		log.debug(tgid + " swap bottomN ==============================end");
		int count = 0;
		while (tmp != null && count < max) {
			log.debug(
					(count++) + " " + tgid + " swap show this:" + tmp + " nodes.size():" + nodes.size() + " prev:" + tmp.previous + " next:" + tmp.next);
			tmp = tmp.next;
		}
		log.debug(tgid + " swap bottomN ==============================end");
	}

	@SuppressWarnings("unused")
	private void insertAfter(BigInteger key, CKSpaceSavingNode node, CKSpaceSavingNode newNode) {
		log.debug("insertAfter :" + node + " " + newNode + " nodes.size():" + nodes.size());
		newNode.previous = node;
		newNode.next = node.next;
		if (node.next == null) {
			node.next = newNode;
		} else {
			node.next.previous = newNode;
		}
		node.next = newNode;
	}

	public void show(String text) {
		CKSpaceSavingNode tmp = smallest;
		log.debug(tgid + " swap show " + text + "==============================start");
		log.debug(tgid + " swap show smallest " + smallest);
		log.debug(tgid + " swap show largest " + largest);
		while (tmp != null) {
			log.debug(
					tgid + " swap show this:" + tmp + " nodes.size():" + nodes.size() + " prev:" + tmp.previous + " next:" + tmp.next);
			tmp = tmp.next;
		}
		log.debug(tgid + " swap show " + text + "==============================end");
	}

	public JSONObject getPrevious() {
		return previousStats;
	}

	public JSONObject getCurrent() {
		JSONObject jso = new JSONObject();
		jso.put("tgid", tgid);
		jso.put("topn", this.getTopN());
		return jso;
	}

	public JSONArray getTopN() {
		JSONArray jsa = new JSONArray();
		CKSpaceSavingNode tmp = largest;
		int count = 0;
		while (tmp != null && count < toReturn) {
			jsa.put(tmp.toJSON(this.type, this.customerData));
			tmp = tmp.previous;
			count++;
		}
		return jsa;
	}

	public JSONObject previousStats = new JSONObject();
}
