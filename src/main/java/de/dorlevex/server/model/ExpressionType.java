/*
 * Names a value type and links it to its supertype, forming a chain. Each instance registers
 * itself by name in a shared map for lookup. isSubTypeOf walks up the chain, and equality compares
 * names only.
 */
package de.dorlevex.server.model;

import java.util.HashMap;
import java.util.Map;

public class ExpressionType {
	/**
	 * Filled by the constructor; a later type with the same name replaces the earlier entry.
	 */
	private static Map<String, ExpressionType> typeMap = new HashMap<String, ExpressionType>();
	
	private String name;
	private ExpressionType superType;
	
	public ExpressionType(String name, ExpressionType superType) {
		this.name = name;
		this.superType = superType;
		typeMap.put(name, this);
	}
	
	public static ExpressionType getTypeByName(String name) {
		return typeMap.get(name);
	}

	/**
	 * Walks up the chain: Integer asked about Number checks Integer, then Double, then Number, and
	 * returns true. A null type gives false.
	 */
	public boolean isSubTypeOf(ExpressionType type) {
		if (type == null) {
			return false;
		}
		if (type.equals(this)) {
			return true;
		}
		if (superType == null) {
			return false;
		}
		return superType.isSubTypeOf(type);
	}
	
	public String getName() {
		return name;
	}
	
	public ExpressionType getSuperType() {
		return superType;
	}
	
	@Override
	public boolean equals(Object other) {
		// Equality rests on the name alone, so two separate instances with one name are equal,
		// matching hashCode.
		if (!(other instanceof ExpressionType)) {
			return false;
		}
		ExpressionType otherType = (ExpressionType)other;
		return name.equals(otherType.name);
	}
	
	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
	
	@Override
	public String toString() {
		return name;
	}

}
