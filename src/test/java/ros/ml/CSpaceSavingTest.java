/*
 * Checks the space-saving counter on a shuffled stream whose true counts are known. The five heavy
 * keys must come out as the top five in order. Each reported count must be at least the true
 * count, and the count minus its error must be at most the true count. Each error must stay within
 * errorRate times the stream length.
 */
package ros.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class CSpaceSavingTest {

	@Test
	public void keepsHeavyHittersWithinErrorBound() {
		float errorRate = 0.01f;
		CSpaceSaving<BigInteger> s = new CSpaceSaving<>(errorRate);
		// 5 heavy keys (5000, 4000, ... 1000 hits) in 20000 hits over 10000 light keys
		List<BigInteger> stream = new ArrayList<>();
		for (int h = 0; h < 5; h++) {
			for (int i = 0; i < (5 - h) * 1000; i++) {
				stream.add(BigInteger.valueOf(h));
			}
		}
		for (int i = 0; i < 5000; i++) {
			stream.add(BigInteger.valueOf(1000 + i));
			// i % 2500 repeats keys 1000 to 3499, so no light key gets more than 2 hits; n comes
			// to 15000 + 10000 = 25000, and the error bound to 0.01 × 25000 = 250.
			stream.add(BigInteger.valueOf(1000 + i % 2500));
		}
		// A fixed seed keeps the order, and so the counter's evictions, the same on every run.
		Collections.shuffle(stream, new Random(7));
		HashMap<BigInteger, Long> truth = new HashMap<>();
		for (BigInteger k : stream) {
			s.offer(k, 1, 0L);
			truth.merge(k, 1L, Long::sum);
		}
		long n = stream.size();
		assertEquals(n, s.getN());

		List<Counter<BigInteger>> top = s.getTopK(5);
		for (int h = 0; h < 5; h++) {
			assertEquals(BigInteger.valueOf(h), top.get(h).item);
		}
		for (Counter<BigInteger> c : s.getTopK(1000)) {
			long t = truth.get(c.item);
			assertTrue(c.count >= t && c.count - c.error <= t);
			assertTrue(c.error <= errorRate * n);
		}
	}
}
