package ros;

import java.util.BitSet;

/**
 * Simple bloom filter implementation using a table-driven hash to
 * generate the bloom filter hash codes.
 */
public class CBloomFilter
{

	/* Maximum number of hashes - 8 keeps calculation simple */
	private static final int MAX_HASHES = 8;
	/* Table of one way function. */
	private static final long[] byteTable = new long[256 * MAX_HASHES];
	/**
	 * HSTART, HMULT and the seed below fix every bit position. Changing any of them makes existing
	 * filters miss their items.
	 */
	private static final long HSTART = 0xBB40E64DA205B064L;
	private static final long HMULT = 7664345821815920749L;
	/**
	 * Fills 256 entries per hash number with a fixed shift-xor sequence, so the same bytes map to
	 * the same bits on every run.
	 */
	static
	{
		long h = 6074001001750140548L;
		for (int i = 0; i < byteTable.length; i++)
		{

			for (int j = 0; j < 31; j++)
			{
				h = (h >>> 7) ^ h;
			}
			h = (h << 11) ^ h;
			h = (h >>> 10) ^ h;
			byteTable[i] = h;
		}
	}
	/* A bitset which stores the filter itself */
	private final BitSet data;
	/* Number of hashes that will be used */
	private final int noHashes;
	/* Used to mask the hash codes */
	private final int hashMask;

	/**
	 * Construct with given number of bits for addressing the bloom filter
	 * and the number of hashes.
	 * @param log2noBits Number of bits used to address the filter given as
	 * a power. Hence for a bloom filter of 1 Meg bits you would use 20.
	 * @param noHashes  Number of hashes to use, from 1 to 8.
	 */
	public CBloomFilter(int log2noBits, int noHashes)
	{
		// Limited to 1..31 so 1 << log2noBits stays a positive int.
		if (log2noBits < 1 || log2noBits > 31)
		{
			throw new IllegalArgumentException("Invalid number of bits");
		}
		if (noHashes < 1 || noHashes > MAX_HASHES)
		{
			throw new IllegalArgumentException("Invalid number of hashes");
		}
		data = new BitSet(1 << log2noBits);
		this.noHashes = noHashes;
		// Keeps the low bits. For example, 20 gives a mask of 0xFFFFF and bit indexes 0..1048575.
		hashMask = (1 << log2noBits) - 1;
	}

	/**
	 * Construct with given number of items, bits per item and hash.
	 * The log2noBits required is automatically calculated.
	 * @param noItems  Expected number of items
	 * @param bitsPerItem Number of bits to assign for each item.
	 * @param noHashes Number of hashes to use.
	 */
	public CBloomFilter(int noItems, int bitsPerItem, int noHashes)
	{

		int logBits;
		int bitsRequired = noItems * bitsPerItem;
		if (bitsRequired >= Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("Bloom filter would be too big");
		}
		// Rounds up to a power of two with at least 16 bits. For example, 1000 items at 10 bits
		// need 10000, which gives logBits 14 (16384 bits).
		for (logBits = 4; (1 << logBits) < bitsRequired; logBits++)
		{
			// Loop but no body..
		}

		if (noHashes < 1 || noHashes > MAX_HASHES)
		{
			throw new IllegalArgumentException("Invalid number of hashes");
		}
		data = new BitSet(1 << logBits);
		this.noHashes = noHashes;
		hashMask = (1 << logBits) - 1;
	}

	/**
	 * Return a hash code for a range of the array, using the part of the
	 * lookup table that belongs to hash number hcNo.
	 * @param s bytes to be hashed.
	 * @return the hashcode.
	 */
	private long hashCode(byte s[], int hcNo, int start, int count)
	{
		long h = HSTART;
		long hmult = HMULT;
		long[] ht = byteTable;
		// Each hash number uses its own 256-entry slice, so hcNo must be below MAX_HASHES.
		int startIx = 256 * hcNo;
		for (int i = 0; i < count; i++)
		{
			// & 0xFF turns a signed byte into an index from 0 to 255.
			int ch = s[start + i] & 0xFF;
			h = (h * hmult) ^ ht[startIx + (ch & 0xFF)];
		}
		return h;
	}

	/**
	 * Return a hash code for the whole array.
	 * Uses a different part of the lookup table for each value of hcNo.
	 * @param s bytes to be hashed.
	 * @return the hashcode.
	 */
	private long hashCode(byte s[], int hcNo)
	{
		long h = HSTART;
		long hmult = HMULT;
		long[] ht = byteTable;
		int startIx = 256 * hcNo;
		// Gives the same value as the range form with start 0 and count s.length, so add(s) and
		// contains(s, 0, s.length) agree.
		int len = s.length;
		for (int i = 0; i < len; i++)
		{
			int ch = s[i] & 0xFF;
			h = (h * hmult) ^ ht[startIx + (ch & 0xFF)];
		}
		return h;
	}

	/**
	 * Add an object to a bloom filter.
	 * @param s byte array to be added to the bloom filter
	 */
	public void add(byte s[], int start, int count)
	{
		for (int n = 0; n < noHashes; n++)
		{
			long hc = hashCode(s, n, start, count);
			// The low 32 bits are masked, so the index is never negative.
			int bitNo = ((int) hc) & hashMask;
			data.set(bitNo);
		}
	}

	public void add(byte s[])
	{
		for (int n = 0; n < noHashes; n++)
		{
			long hc = hashCode(s, n);
			int bitNo = ((int) hc) & hashMask;
			data.set(bitNo);
		}
	}

	/**
	 * Check if the bloom filter probably contains an item.
	 * This is a one sided test that will report true if the item
	 * might be in the filter and false only if it absolutely isn't.
	 * @param s Item to test for.
	 * @return false if the item definitely isn't in the filter
	 *         true if the filter probably contains the item.
	 */
	public boolean contains(byte s[])
	{
		for (int n = 0; n < noHashes; n++)
		{
			long hc = hashCode(s, n);
			int bitNo = ((int) hc) & hashMask;
			// Stops at the first unset bit.
			if (!data.get(bitNo))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if the bloom filter probably contains an item.
	 * This is a one sided test that will report true if the item
	 * might be in the filter and false only if it absolutely isn't.
	 * @param s
	 * @return false if the item definitely isn't in the filter
	 *         true if the filter probably contains the item.
	 */
	public boolean contains(byte s[], int start, int count)
	{
		for (int n = 0; n < noHashes; n++)
		{
			long hc = hashCode(s, n, start, count);
			int bitNo = ((int) hc) & hashMask;
			if (!data.get(bitNo))
			{
				return false;
			}
		}
		return true;
	}
}
