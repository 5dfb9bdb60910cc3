package ros;

/**
 * One row of attributecategories: a named category of attribute values for one attribute type
 * (1 device, 2 interface, 4 MAC, 5 IP, 6 user). Only the id, name and uniqueness are read.
 */
public class CAttribCategory {

	public int id;
	public String categoryname;
	/** A unique category keeps a single value per object. */
	public boolean isunique;

	/**
	 * Only the id, name and uniqueness are kept; the other arguments are accepted and not stored.
	 */
	public CAttribCategory(int id, int customerid, int attribtype, String categoryname, boolean isunique, long lifetime, String choices, String url) {
		this.id = id;
		this.categoryname = categoryname;
		this.isunique = isunique;
	}

	/**
	 * Returns the name alone, so log lines and lists show the category by its name.
	 */
	@Override
	public String toString() {
		return categoryname;
	}
}
