/*
 * Holds one integration record (id, name, type, target, what to run and its input fields) and
 * writes it to the integrations table.
 */
package ros;

public class CIntegration {

	String name;
	int id;
	String type;
	String target;
	String inputs;
	String torun;

	public CIntegration(int id, String name, String type, String target, String torun, String inputs) {
		this.name = name;
		this.id = id;
		this.type = type;
		this.target = target;
		this.inputs = inputs;
		this.torun = torun;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}

	public String getInputs() {
		return inputs;
	}

	public String getTorun() {
		return torun;
	}

	/**
	 * The id is fixed at construction; update replaces every other field, storing inputfields as
	 * inputs.
	 */
	void update(String name, String type, String target, String torun, String inputfields) {
		this.name = name;
		this.type = type;
		this.target = target;
		this.inputs = inputfields;
		this.torun = torun;
	}

	void save(CDatabaseManager databaseManager) {
		// Inserts when no row with this id exists and updates it otherwise, so repeated saves
		// leave one row; the ::bigint cast is PostgreSQL syntax.
		if (databaseManager.getLongFromDB("select count(*)::bigint from integrations where id=?", new Object[] { this.id }, 0L) == 0)
			databaseManager.executePrepared("insert into integrations (id,name,type,target,torun,inputfields) values (?,?,?,?,?,?)", new Object[] { id, name, type, target, torun, inputs });
		else
			databaseManager.executePrepared("UPDATE integrations SET name=?,type=?,target=?,torun=?,inputfields=? where id=?", new Object[] { name, type, target, torun, inputs, id });

	}

}
