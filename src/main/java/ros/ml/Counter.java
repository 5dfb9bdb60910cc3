package ros.ml;

/**
 * One monitored item of a CSpaceSaving sketch. count overestimates the item's true total by at
 * most error (the count of the item it replaced).
 */
public class Counter<T> {

	final T item;
	/**
	 * Changed only while the counter is out of the ordered set, so the set's order stays valid.
	 */
	long count;
	/**
	 * 0 for an item that took a free slot; otherwise the evicted item's count.
	 */
	final long error;
	long lastSeen;
	/** Tie-break for counters with the same count: the older one sorts first. */
	final long order;

	Counter(T item, long count, long error, long lastSeen, long order) {
		this.item = item;
		this.count = count;
		this.error = error;
		this.lastSeen = lastSeen;
		this.order = order;
	}

	@Override
	public String toString() {
		return item + " count:" + count + " error:" + error + " lastSeen:" + lastSeen;
	}
}
