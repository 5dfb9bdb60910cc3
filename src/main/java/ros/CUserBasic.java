/*
 * Holds a user's basic account details and a mutable set of role names.
 */
package ros;

import java.util.HashSet;

public class CUserBasic  {
	
	
	
	public HashSet<String> roles=new HashSet<String>(); 
	String email;
	String owner;
	int status;
	String salt;
	String name;
	/**
	 * Arguments come in the order email, name, salt, owner, status, which differs from the field
	 * order.
	 */
	public CUserBasic(String email,String name, String salt, String owner, int status) {
		super();
		this.email = email;
		this.salt = salt;
		this.name=name;
		this.owner = owner;
		this.status = status;
	}
	
	public String getOwner() {
		return owner;
	}
	public int getStatus() {
		return status;
	}
	public String getEmail() {
		return email;
	}
	public String getSalt() {
		return salt;
	}
	
	public String getName() {
		return name;
	}

	
	

}
