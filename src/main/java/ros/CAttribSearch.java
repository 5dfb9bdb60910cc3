package ros;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every object that carries attributes (devices, interfaces, MACs, IPs, seen users). The
 * array is replaced, never changed in place, so readers need no lock; it is null when there are
 * no attributes.
 */
public class CAttribSearch {

	private static final Logger log = Logger.getLogger("CAttribSearch");

	CAttribs[] attribs = null;
	/** 1 device, 2 interface, 4 MAC, 5 IP, 6 user: the N of attributevalues_N. */
	int attribType = 0;

	/**
	 * True if any attribute value matches the text: equal ignoring case when exact, otherwise
	 * containing it ignoring case.
	 */
	public boolean search(String text, boolean exact) {
		// Read the field once: a concurrent add or remove swaps in a new array, and this loop
		// keeps going over the one it read.
		CAttribs[] a = attribs;
		if (a == null || text == null) {
			return false;
		}
		// Lowered once for the contains test; the exact test compares the original text ignoring
		// case.
		String t = text.toLowerCase();
		for (CAttribs at : a) {
			if (at.value == null) {
				continue;
			}
			if (exact ? at.value.equalsIgnoreCase(text) : at.value.toLowerCase().contains(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if this value is present in this category. Categories are compared by id, since the
	 * category objects are recreated when the categories are reloaded.
	 */
	public boolean searchExact(CAttribCategory category, String value) {
		CAttribs[] a = attribs;
		if (a == null) {
			return false;
		}
		for (CAttribs at : a) {
			if (sameCategory(at.category, category) && (at.value == null ? value == null : at.value.equals(value))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the value in memory. For a unique category the older values of that category are
	 * replaced, and the given delete (when there is one) clears them from the database. Loading
	 * passes null SQL, arguments and ros.
	 */
	public synchronized void addAttrib(CAttribCategory category, String value, String deleteSql, Object[] deleteArgs, ROS ros) {
		// A new list is built and only published at the end, so readers never see a half-built
		// array.
		ArrayList<CAttribs> l = new ArrayList<>();
		boolean present = false;
		if (attribs != null) {
			for (CAttribs at : attribs) {
				if (sameCategory(at.category, category)) {
					if (at.value != null && at.value.equals(value)) {
						present = true;
					} else if (category != null && category.isunique) {
						continue;
					}
				}
				l.add(at);
			}
		}
		// The delete runs even when the value is already present, and before the new value is
		// published in memory.
		if (category != null && category.isunique && deleteSql != null && ros != null) {
			ros.databaseManager.executePrepared(deleteSql, deleteArgs);
		}
		if (!present) {
			l.add(new CAttribs(category, value));
		}
		log.debug("addAttrib " + category + " " + value + " type:" + attribType);
		// Never null here: the list holds at least the kept or the added value.
		attribs = l.toArray(new CAttribs[0]);
	}

	/**
	 * Removes the value from memory only; the caller deletes the database row. The array goes back
	 * to null when the last attribute is removed.
	 */
	public synchronized void removeAttrib(CAttribCategory category, String value) {
		if (attribs == null) {
			return;
		}
		ArrayList<CAttribs> l = new ArrayList<>();
		for (CAttribs at : attribs) {
			if (!(sameCategory(at.category, category) && (at.value == null ? value == null : at.value.equals(value)))) {
				l.add(at);
			}
		}
		attribs = l.isEmpty() ? null : l.toArray(new CAttribs[0]);
	}

	/**
	 * The attributes as [{"categoryid","category","value"}], with the category name taken from the
	 * current categories of this type when known (names can be changed).
	 */
	public JSONArray toJSONTags(ConcurrentHashMap<Integer, CAttribCategory> categoriesOfType) {
		JSONArray jsa = new JSONArray();
		CAttribs[] a = attribs;
		if (a == null) {
			return jsa;
		}
		for (CAttribs at : a) {
			JSONObject jso = new JSONObject();
			if (at.category != null) {
				// The id comes from the stored category, the name from the current one when it is
				// still known.
				CAttribCategory current = categoriesOfType == null ? null : categoriesOfType.get(at.category.id);
				jso.put("categoryid", at.category.id);
				jso.put("category", current != null ? current.categoryname : at.category.categoryname);
			} else {
				jso.put("categoryid", -1);
				jso.put("category", "");
			}
			jso.put("value", at.value == null ? "" : at.value);
			jsa.put(jso);
		}
		return jsa;
	}

	/**
	 * Two null categories match each other; a null never matches a real category.
	 */
	private static boolean sameCategory(CAttribCategory a, CAttribCategory b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.id == b.id;
	}
}
