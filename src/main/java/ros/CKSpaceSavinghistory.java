/*
 * Holds one history entry: a key paired with a long average.
 */
package ros;

import java.math.BigInteger;

public class CKSpaceSavinghistory {
	BigInteger key;
	long avg;

	public CKSpaceSavinghistory(BigInteger key, long avg) {
		this.key = key;
		this.avg = avg;
	}
}
