package ros;

/**
 * One attribute of an object: a value in a category. The category is null for rows loaded with an
 * unknown category id.
 */
public class CAttribs {

	/**
	 * Both fields are final, so one instance can sit in the old and the new attribs array at once.
	 */
	public final CAttribCategory category;
	public final String value;

	public CAttribs(CAttribCategory category, String value) {
		this.category = category;
		this.value = value;
	}
}
