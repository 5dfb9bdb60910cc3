/*
 * Tracks a source address: it records firstseen and sets isSource true before updateSyn, so the
 * first record counts its destination as a peer.
 */
package ros;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

public class CSynner extends CSynBase {

    private static final Logger log = Logger.getLogger("CSynner");

    CSynner(BigInteger address, CSynMonitor synMonitor, CFlowRecord flowRecord) {
        super(address, synMonitor);
        firstseen = flowRecord.now;
        isSource = true;
        updateSyn(flowRecord);
    }
}
