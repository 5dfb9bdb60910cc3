package ros;

/**
 * One row of attributecategories: a named category of attribute values for one attribute type
 * (1 device, 2 interface, 4 MAC, 5 IP, 6 user).
 */
public class CAttribCategory {

	public int id;
	public int customerid;
	public int attribtype;
	public String categoryname;
	/** A unique category keeps a single value per object. */
	public boolean isunique;
	public long lifetime;
	public String choices;
	public String url;

	public CAttribCategory(int id, int customerid, int attribtype, String categoryname, boolean isunique, long lifetime, String choices, String url) {
		this.id = id;
		this.customerid = customerid;
		this.attribtype = attribtype;
		this.categoryname = categoryname;
		this.isunique = isunique;
		this.lifetime = lifetime;
		this.choices = choices;
		this.url = url;
	}

	@Override
	public String toString() {
		return categoryname;
	}
}
