package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import ros.servers.CFlowRecord;

/**
 * A server whose first-packet-response (FPR) time a device measures, with one
 * CMonitoredApplication per monitored port. Requests are flows to the server, responses flows from
 * it; the response time in ms is returned for the response flow's spare field.
 */
public class CMonitoredServer {

	public final BigInteger ip;
	public final CDevice device;
	public final ConcurrentHashMap<Integer, CMonitoredApplication> ports = new ConcurrentHashMap<>();
	private String ipAddressH = null;

	public CMonitoredServer(BigInteger ip, CDevice device) {
		this.ip = ip;
		this.device = device;
	}

	public ConcurrentHashMap<Integer, CMonitoredApplication> getPorts() {
		return ports;
	}

	public String getIpAddressH() {
		// Computed lazily. Racing threads may both compute it, but they get the same text.
		if (ipAddressH == null) {
			ipAddressH = CROSUtils.inet_btoa(ip);
		}
		return ipAddressH;
	}

	public void addPort(int port) {
		// computeIfAbsent keeps an existing application, and its pending requests, when the same
		// port is added again.
		ports.computeIfAbsent(port, p -> new CMonitoredApplication(this, p));
	}

	/**
	 * A flow from the server: the response to the client at its destination. Returns the time since
	 * the client's request, or the record's spare unchanged when no request is pending.
	 */
	public int addSourceRecord(BigInteger deviceIp, CFlowRecord flowRecord) {
		// A response: the server's source port selects the application, and the client is the
		// destination address and port.
		CMonitoredApplication app = ports.get(flowRecord.srcport);
		if (app == null) {
			return flowRecord.spare;
		}
		return app.addResponse(flowRecord.dstadd, flowRecord.dstport, flowRecord.starttime, flowRecord.spare);
	}

	/**
	 * A flow to the server: a client's request, kept until the response arrives. The record's spare
	 * is returned unchanged.
	 */
	public int addDestRecord(BigInteger deviceIp, CFlowRecord flowRecord) {
		// A request: the destination port selects the application, and the client is the source
		// address and port. These keys must mirror addSourceRecord, or a response never finds its
		// request.
		CMonitoredApplication app = ports.get(flowRecord.dstport);
		if (app != null) {
			app.addRequest(flowRecord.srcadd, flowRecord.srcport, flowRecord.starttime, allowedClients());
		}
		return flowRecord.spare;
	}

	/** The customer's fprClients setting (default 400). */
	private int allowedClients() {
		// With no device or customer data, the limit is the fixed 400.
		if (device != null && device.customerData != null) {
			return device.customerData.getAllowedFPRClients();
		}
		return 400;
	}
}
