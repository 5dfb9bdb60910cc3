/*
 * Checks how attribute tags on a CIPAddress answer free-text and exact searches, how a unique
 * category keeps only its latest value, how tags are named when exported, and that removing every
 * tag clears the attribute list. One address object is changed step by step, so each assertion
 * depends on the state the earlier ones left behind.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.junit.Test;

public class CAttribSearchTest {

	@Test
	public void searchFindsTaggedObjectByValueOnly() {
		// Site is built with true in the fifth argument and Function with false; the
		// Paris-over-London assertions below show that Site is the category that keeps a single
		// value.
		CAttribCategory function = new CAttribCategory(1, 0, 5, "Function", false, 0L, "", "");
		CAttribCategory site = new CAttribCategory(2, 0, 5, "Site", true, 0L, "", "");
		CIPAddress ip = new CIPAddress(BigInteger.valueOf(167772161L));
		// A new address has no tags, so no search matches.
		assertFalse(ip.search("web", false));

		ip.addAttrib(function, "Web Server", null, null, null);
		// With false, a search matches part of a value regardless of case: "web" finds "Web
		// Server". With true, the lowercase whole value "web server" matches but the fragment
		// "web" does not.
		assertTrue(ip.search("web", false));
		assertTrue(ip.search("web server", true));
		assertFalse(ip.search("web", true));
		assertFalse(ip.search("database", false));
		// searchExact needs both the category and the value, so the same text under Site does not
		// match.
		assertTrue(ip.searchExact(function, "Web Server"));
		assertFalse(ip.searchExact(site, "Web Server"));

		// a unique category keeps one value
		ip.addAttrib(site, "London", null, null, null);
		ip.addAttrib(site, "Paris", null, null, null);
		// Adding Paris to the unique Site category replaces London, so London is no longer found.
		assertFalse(ip.search("london", false));
		assertTrue(ip.searchExact(site, "Paris"));
		ConcurrentHashMap<Integer, CAttribCategory> cats = new ConcurrentHashMap<>();
		cats.put(2, new CAttribCategory(2, 0, 5, "City", true, 0L, "", ""));
		// The category name in each exported tag comes from the map passed in, so id 2 is shown as
		// City rather than Site. Function, added first, is at index 0.
		JSONArray tags = ip.toJSONTags(cats);
		assertEquals(2, tags.length());
		assertEquals("City", tags.getJSONObject(1).getString("category"));
		assertEquals("Paris", tags.getJSONObject(1).getString("value"));

		ip.removeAttrib(function, "Web Server");
		ip.removeAttrib(site, "Paris");
		assertFalse(ip.search("web", false));
		// Removing the last tag sets attribs back to null; it does not leave an empty collection.
		assertNull(ip.attribs);
	}
}
