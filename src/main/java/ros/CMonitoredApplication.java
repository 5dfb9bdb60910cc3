package ros;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One monitored port of a CMonitoredServer and the clients using it, with each client's pending
 * requests (client port to request start time) until the server's response is seen.
 */
public class CMonitoredApplication {

	/** Pending requests kept per client; the oldest goes first. */
	private static final int MAX_PENDING = 64;
	/** Clients not seen for this long make room when the client limit is reached. */
	private static final long CLIENT_EXPIRY = 10 * 60 * 1000L;

	public final CMonitoredServer monitoredServer;
	public final int port;
	/**
	 * Changed only inside the synchronized methods, which also makes the size check and the insert
	 * one step.
	 */
	public final ConcurrentHashMap<BigInteger, Client> clients = new ConcurrentHashMap<>();
	/** Response times of the current minute; saved to summaryfpr when a later minute starts. */
	CFPRStat stat;

	static class Client {
		long lastSeen;
		final LinkedHashMap<Integer, Long> pending = new LinkedHashMap<Integer, Long>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Long> e) {
				// Runs after every put. Once a 65th port is added, the port inserted earliest is
				// dropped. Putting a port that is already pending keeps its old place in that
				// order and only replaces its start time.
				return size() > MAX_PENDING;
			}
		};
	}

	public CMonitoredApplication(CMonitoredServer monitoredServer, int port) {
		this.monitoredServer = monitoredServer;
		this.port = port;
	}

	/**
	 * Records a request from client:clientPort. A new client is taken only while fewer than
	 * maxClients are tracked, after clients idle for CLIENT_EXPIRY are dropped.
	 */
	synchronized void addRequest(BigInteger client, int clientPort, long start, int maxClients) {
		Client c = clients.get(client);
		if (c == null) {
			if (clients.size() >= maxClients) {
				for (Iterator<Client> it = clients.values().iterator(); it.hasNext();) {
					// Times come from flow start times, not the clock. A client is dropped only if
					// it was last seen more than CLIENT_EXPIRY before this request, and this sweep
					// runs only when a new client arrives at the limit.
					if (it.next().lastSeen < start - CLIENT_EXPIRY) {
						it.remove();
					}
				}
				if (clients.size() >= maxClients) {
					// Still full after the sweep, so the request is ignored. Its response will
					// later return spare.
					return;
				}
			}
			c = new Client();
			clients.put(client, c);
		}
		// max keeps lastSeen from moving back when flow records arrive out of order.
		c.lastSeen = Math.max(c.lastSeen, start);
		c.pending.put(clientPort, start);
	}

	/**
	 * The response to client:clientPort: returns its delay in ms after the pending request, or
	 * spare when there is no pending request (or the response starts before it).
	 */
	synchronized int addResponse(BigInteger client, int clientPort, long start, int spare) {
		Client c = clients.get(client);
		if (c == null) {
			return spare;
		}
		Long request = c.pending.remove(clientPort);
		if (request == null || start < request) {
			return spare;
		}
		c.lastSeen = Math.max(c.lastSeen, start);
		// Capped before the cast so a very long delay can't wrap to a negative int. For example,
		// request 1000 and response 1250 give 250.
		int fpr = (int) Math.min(start - request, Integer.MAX_VALUE);
		if (monitoredServer.device != null) {
			// Floors to the minute, e.g. 125000 becomes 120000. With no device there is nowhere to
			// write a row, so no stats are kept.
			addStat(start - start % 60000L, fpr);
		}
		return fpr;
	}

	/** Adds a response time to its minute; the previous minute, when done, becomes a summaryfpr row. */
	private void addStat(long minute, int fpr) {
		if (stat == null) {
			stat = new CFPRStat(0, this);
		}
		// Any change of minute flushes the stat, including an earlier minute arriving out of
		// order. The newest minute stays unsaved until a response from another minute arrives.
		if (stat.time != minute && stat.count > 0) {
			monitoredServer.device.customerData.ros.databaseManager.preparedRunner.addPrepared(
					"insert into summaryfpr (device,server,port,firstseen,min,avg,max,clients,flows) values (?,?,?,?,?,?,?,?,?)",
					new Object[] { monitoredServer.device.ip, monitoredServer.ip, port, stat.time, stat.min, stat.avg(), stat.max, stat.clients, stat.flows });
			// flows is counted here rather than by update, so it has to be reset together with the
			// written row.
			stat.flows = 0;
		}
		// update starts the totals afresh for a new minute
		stat.update(minute, fpr);
		stat.flows++;
		// This is the number of tracked clients at the latest response, not the number of distinct
		// clients seen in the minute.
		stat.clients = clients.size();
	}
}
