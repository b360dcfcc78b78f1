/*
 * Wraps an int code as a value object whose equality and hash depend only on that code, and which
 * prints as "E" plus the code.
 */
package de.dorlevex.btree.cursor;

public class EntityClass {
	private int code;
	
	public EntityClass(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EntityClass))
			return false;
		EntityClass other = (EntityClass) obj;
		if (this.code == other.code)
			return true;
		else
			return false;
	}
	
	@Override
	public int hashCode() {
		return code;
	}
	
	public String toString() {
		return "E"+code;
	}
}
