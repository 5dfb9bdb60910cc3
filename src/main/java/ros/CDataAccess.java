/*
 * Represents a data access group: its id, name and description, its child entries, and the ROS
 * instance whose database manager persists it. save inserts the group row, and removeEntry deletes
 * matching entries from both the dataaccessgroups table and the in-memory children.
 */
package ros;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CDataAccess {
	private static final Logger log = Logger.getLogger("CDataAccess");
	Vector<CDataAccessEntryBase> children = new Vector<CDataAccessEntryBase>();
	ROS ros;

	public Vector<CDataAccessEntryBase> getChildren() {
		return children;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	int id;
	String name;
	String description;

	public CDataAccess(ROS ros, int id, String name, String description) {
		this.ros = ros;
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/**
	 * Inserts the group row without checking whether one already exists.
	 */
	void save() {
		ros.databaseManager.executePrepared("insert into dataaccessgroups (dataccessroupid , name , description ) values (?,?,?)",
				new Object[] { id, name, description });
	}

	/**
	 * Matches on both type and id and removes every matching child; the delete statement filters
	 * by group id, type and entryid.
	 */
	void removeEntry(int type, int entryid) {
		for (Iterator<CDataAccessEntryBase> it = children.iterator(); it.hasNext();) {
			CDataAccessEntryBase element = it.next();
			if (element.type == type && element.id == entryid) {
				log.warn("Removing element type:" + type + " id:" + entryid + "  from data access group:" + id);
				ros.databaseManager.executePrepared("delete from dataaccessgroups where dataccessroupid=? and type=? and entryid=?", new Object[] { id, type, entryid });
				// Removing through the iterator lets the Vector shrink during the loop without a
				// ConcurrentModificationException.
				it.remove();
			}
		}
	}

}
