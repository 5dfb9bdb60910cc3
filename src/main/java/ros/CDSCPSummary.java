/*
 * Accumulates flow, byte and packet totals for one in-interface, out-interface and tos
 * combination, starting either empty or from a first record counted as one flow, then growing
 * through update and reset by clear.
 */
package ros;

import ros.servers.CFlowRecord;

class CDSCPSummary {
	long	bytes;
	long	pkts;
	long	flows;
	int		inif;
	int		outif;
	int		tos;
	long	time;

	CDSCPSummary(final int inIf, final int outIf, final int tos, final long mwStartTime) {
		this.tos = tos;
		inif = inIf;
		outif = outIf;
		time = mwStartTime;
	}

	/**
	 * Stores the second argument in time, so the bucket's time comes from the caller rather than
	 * from the record.
	 */
	CDSCPSummary(final CFlowRecord cFlowRecord, final long securityGroupId) {
		flows = 1;
		bytes = cFlowRecord.bytes;
		pkts = cFlowRecord.packets;
		inif = cFlowRecord.inif;
		outif = cFlowRecord.outif;
		tos = cFlowRecord.tos;
		time = securityGroupId;
	}

	void update(final CFlowRecord cFlowRecord) {
		flows++;
		bytes += cFlowRecord.bytes;
		pkts += cFlowRecord.packets;
	}

	void clear(final long startTimeMili) {
		flows = 0;
		bytes = 0;
		pkts = 0;
		time = startTimeMili;
	}

}
