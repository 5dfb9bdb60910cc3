/*
 * Identifies a server endpoint by an address and a combined port value: dividing by 65536 picks
 * the protocol name, and the remainder is the port. Equal pairs hash alike, so the object can key
 * a map.
 */
package ros;

import java.math.BigInteger;

import org.json.JSONObject;

public class CKSpaceSavingServerComposite {
	public final BigInteger ip;
	public final int port;

	final int hash;

	public CKSpaceSavingServerComposite(BigInteger ip, int port) {
		this.ip = ip;
		this.port = port;

		// Computed once because ip and port are final; equal keys give equal sums, which keeps it
		// consistent with equals.
		this.hash = ip.hashCode() + port;
	}

	public BigInteger getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String portName() {
		// Example: port 393296 is 6*65536+80, so protocolMultiplied is 393216, aport is 80, and
		// the name uses protocol 6.
		int protocolMultiplied = port - port % 65536;
		int aport = (port - protocolMultiplied);
		return CROSUtils.getProtocolName(port / 65536) + "/" + aport;
	}

	@Override
	public String toString() {
		int multiplier = port - port % 65536;
		int aport = (port - multiplier);
		return CROSUtils.inet_btoa(ip) + " " + CROSUtils.getProtocolName(port / 65536) + "/" + aport;
	}

	@Override
	public int hashCode() {
		return this.hash;
	}

	CKSpaceSavingServerComposite other;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		other = (CKSpaceSavingServerComposite) obj;
		if (port != other.port)
			return false;
		return ip.equals(other.ip);
	}

	JSONObject toJSON() {
		return new JSONObject().put("ip", CROSUtils.inet_btoa(ip)).put("port", port).put("portName", portName());
	}
}
