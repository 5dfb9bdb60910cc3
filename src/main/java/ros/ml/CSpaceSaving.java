package ros.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Space-Saving top-k sketch (Metwally et al.) over weighted items. With errorRate e it keeps
 * ceil(1/e) counters; an unmonitored item replaces the smallest counter and inherits its count as
 * error. Every item whose total exceeds e*N is monitored, and each counter overestimates by at
 * most its error, itself at most e*N (N = total weight offered). ros.CKSpaceSaving keeps the same
 * kind of list for devices, per hour window and by bytes.
 */
public class CSpaceSaving<T> {

	private final int capacity;
	private long n = 0;
	private long sequence = 0;
	private final HashMap<T, Counter<T>> counters = new HashMap<>();
	/** Counters ordered smallest first. */
	private final TreeSet<Counter<T>> ordered = new TreeSet<>((a, b) -> a.count != b.count ? Long.compare(a.count, b.count) : Long.compare(a.order, b.order));

	public CSpaceSaving(float errorRate) {
		// errorRate 0.01 gives 100 counters and 0.3 gives ceil(3.33) = 4. An errorRate of 1 or
		// more still keeps one counter.
		this.capacity = Math.max(1, (int) Math.ceil(1.0 / errorRate));
	}

	/** Adds increment to the item's count; time is kept as the item's last seen time. */
	public synchronized void offer(T item, int increment, long time) {
		n += increment;
		Counter<T> c = counters.get(item);
		if (c != null) {
			// Removed before the count changes, because the TreeSet finds it by count. After the
			// change it could no longer be found or removed.
			ordered.remove(c);
			c.count += increment;
			c.lastSeen = time;
		} else if (counters.size() < capacity) {
			c = new Counter<>(item, increment, 0, time, sequence++);
			counters.put(item, c);
		} else {
			// The set is full here, so pollFirst is never null. With smallest count 7 and
			// increment 3, the new item starts at count 10 with error 7.
			Counter<T> min = ordered.pollFirst();
			counters.remove(min.item);
			c = new Counter<>(item, min.count + increment, min.count, time, sequence++);
			counters.put(item, c);
		}
		ordered.add(c);
	}

	/** The total weight offered. */
	public synchronized long getN() {
		return n;
	}

	/** The k largest counters, largest first. */
	public synchronized List<Counter<T>> getTopK(int k) {
		List<Counter<T>> l = new ArrayList<>(Math.min(k, counters.size()));
		// Equal counts come out newest first, because the descending order reverses the tie-break.
		for (Iterator<Counter<T>> it = ordered.descendingIterator(); it.hasNext() && l.size() < k;) {
			l.add(it.next());
		}
		return l;
	}
}
