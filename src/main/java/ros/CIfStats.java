/*
 * Keeps one CStatsValues per statistic type for an interface and turns raw counter samples into
 * current values: plain, differenced from the previous sample, per second, or both.
 */
package ros;

import java.util.HashMap;

public class CIfStats {
	public HashMap<String, CStatsValues> getValueStore() {
		return valueStore;
	}

	public CIfStats(CInterface inte) {
		this.inte = inte;
	}

	CInterface inte;
	public HashMap<String, CStatsValues> valueStore = new HashMap<String, CStatsValues>();
	long duration;

	/**
	 * A new type's store is also linked onto the matching CInterface field, so the interface sees
	 * later updates; other types are stored only here. For ifState, values[0] and values[1] are
	 * read as admin and oper status, so that type needs at least two values.
	 */
	void udpdate(CInterface interf, String type, boolean doDiff, boolean doPerSecond, boolean onlygreater, long time, long[] values) {
		CStatsValues thisone;

		if (!valueStore.containsKey(type)) {
			thisone = new CStatsValues(values.length);

			switch (type) {
			case "ifOctets":
				interf.ifStatsBps = thisone;
				break;
			case "ifErrors":
				interf.ifStatsErrors = thisone;
				break;
			case "ifUcastPkts":
				interf.ifStatsPkts = thisone;
				break;
			case "ifState":
				interf.ifStatsState = thisone;
				break;
			}
			valueStore.put(type, thisone);

		} else
			thisone = valueStore.get(type);
		switch (type) {

		case "ifState":
			interf.adminStatus = (int) values[0];
			interf.operStatus = (int) values[1];

			break;
		}

		// first sample of a diffed counter only primes the stored values
		if (doDiff && thisone.lastUpdated == 0) {
			thisone.lastUpdated = time;

			for (int i = 0; i < values.length; i++)
				thisone.lastValues[i] = values[i];

		} else {
			// Whole seconds. Two samples less than 1 second apart give 0, and a per-second rate
			// then waits for a later sample.
			long timediff = (time - thisone.lastUpdated) / 1000;
			if (doPerSecond && timediff == 0)
				return;
			for (int i = 0; i < values.length; i++) {
				// With onlygreater, a value below the last one leaves current unchanged but still
				// becomes the new base. Example: last 1000 at 10000 ms and now 6000 at 15000 ms
				// give timediff 5 and a rate of (6000-1000)/5 = 1000.
				if (!onlygreater || thisone.lastValues[i] <= values[i])
					if (doDiff) {
						if (doPerSecond)
							thisone.current[i] = (values[i] - thisone.lastValues[i]) / timediff;
						else
							thisone.current[i] = (values[i] - thisone.lastValues[i]);
					} else {
						if (doPerSecond)
							thisone.current[i] = values[i] / timediff;
						else
							thisone.current[i] = values[i];

					}
				thisone.lastValues[i] = values[i];
			}
			thisone.lastUpdated = time;

		}

	}

	/**
	 * Empty string when the type has never been updated.
	 */
	String display(String type) {
		if (valueStore.get(type) != null)
			return valueStore.get(type).toString();
		else
			return "";

	}
}
