package ros;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;

/**
 * Salted password hashes for the users table: PBKDF2WithHmacSHA256 from the JDK. The salt and the
 * hash are stored as Base64 text (users.salt, users.password).
 */
public class CPasswordHasher {

	private static final Logger log = Logger.getLogger("CPasswordHasher");

	private static final int ITERATIONS = 65536;
	private static final int KEY_BITS = 256;
	private static final int SALT_BYTES = 16;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A new random salt as Base64 text.
	 */
	public static String getSalt() {
		// 16 random bytes become 24 Base64 characters.
		byte[] salt = new byte[SALT_BYTES];
		random.nextBytes(salt);
		return Base64.getEncoder().encodeToString(salt);
	}

	/**
	 * The Base64 PBKDF2 hash of the password with the salt text (its UTF-8 bytes are the salt).
	 */
	public static String createSaltedPassword(String password, String salt) {
		return Base64.getEncoder().encodeToString(derive(password, salt));
	}

	/**
	 * Re-derives the hash of the candidate with the stored salt and compares it in constant time
	 * with the stored hash. Missing values (or an empty salt) never match.
	 */
	public static boolean checkSaltedPassword(String candidate, String salt, String storedHash) {
		if (candidate == null || salt == null || salt.isEmpty() || storedHash == null) {
			return false;
		}
		byte[] stored;
		try {
			// A stored value that isn't Base64 counts as a mismatch rather than an exception.
			stored = Base64.getDecoder().decode(storedHash);
		} catch (IllegalArgumentException e) {
			log.warn("Stored password is not a salted hash");
			return false;
		}
		// MessageDigest.isEqual compares every byte whatever the position of the first difference;
		// different lengths never match.
		return MessageDigest.isEqual(derive(candidate, salt), stored);
	}

	private static byte[] derive(String password, String salt) {
		// The salt text's UTF-8 bytes are the salt; it is not Base64-decoded. Changing this,
		// ITERATIONS or KEY_BITS makes every stored hash fail to match. KEY_BITS 256 gives a
		// 32-byte hash, which is 44 Base64 characters.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			// every Java 8+ runtime has this algorithm
			throw new IllegalStateException(e);
		} finally {
			// In finally, so the spec's copy of the password characters is cleared even when
			// derivation fails.
			spec.clearPassword();
		}
	}
}
