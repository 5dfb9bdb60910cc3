/*
 * Checks that salts are random and that a salted hash verifies only with both the same password
 * and the same salt.
 */
package ros;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CPasswordHasherTest {

	@Test
	public void saltedHashChecksPasswordAndSalt() {
		String salt = CPasswordHasher.getSalt();
		String other = CPasswordHasher.getSalt();
		// Two salts in a row differ.
		assertNotEquals(salt, other);
		String hash = CPasswordHasher.createSaltedPassword("s3cret!", salt);
		assertNotEquals("s3cret!", hash);
		assertTrue(CPasswordHasher.checkSaltedPassword("s3cret!", salt, hash));
		// Dropping one character of the password, or using the other salt, fails the check.
		assertFalse(CPasswordHasher.checkSaltedPassword("s3cret", salt, hash));
		assertFalse(CPasswordHasher.checkSaltedPassword("s3cret!", other, hash));
		// the same password under another salt gives another hash
		assertNotEquals(hash, CPasswordHasher.createSaltedPassword("s3cret!", other));
	}
}
