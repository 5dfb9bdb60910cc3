/*
 * Tracks a destination address; isSource is set false before updateSyn, so the first record counts
 * its source as a peer.
 */
package ros;

import java.math.BigInteger;

import ros.servers.CFlowRecord;

public class CSynnee extends CSynBase {

    CSynnee(BigInteger address, CSynMonitor synMonitor, CFlowRecord flowRecord) {
        super(address, synMonitor);
        firstseen = flowRecord.now;
        isSource = false;
        updateSyn(flowRecord);
    }

}
