/*
 * Describes one expression: its model, source text, function name, argument sub-expressions and
 * return type. The return type is one of the TYPE_ integer codes. getTypeName turns a code into a
 * display name, and checkSubtypeOf decides whether a value of one type code may be used where
 * another is expected.
 */
package de.dorlevex.ws.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class ExpressionInfo 
implements Serializable, IsSerializable
{
	private static final long 	serialVersionUID = 1L;
    /**
     * Codes run from 0 to 11 and returnType holds one of them; getTypeName reports any code
     * outside this range as "Unknown".
     */
    public static final int TYPE_VOID = 0;
    public static final int TYPE_ANY = 1;
    public static final int TYPE_KEY = 2;
    public static final int TYPE_VALUE = 3;
    public static final int TYPE_BOOLEAN = 4;
    public static final int TYPE_STRING = 5;
    public static final int TYPE_NUMBER = 6;
    public static final int TYPE_DOUBLE = 7;
    public static final int TYPE_INTEGER = 8;
    public static final int TYPE_ALL = 9;
    public static final int TYPE_DATE = 10;
    public static final int TYPE_COORDINATE = 11;
    
    public String model;
    public String expression;
    public int returnType;
    public String returnDimension;
    public String function;
    /**
     * Nested expressions of the same class, forming a tree in which each child carries its own
     * returnType.
     */
    public ExpressionInfo[] arguments;

	public ExpressionInfo() {
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
	
	public String getExpression(){
		return expression;
	}
	
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	public int getReturnType() {
		return returnType;
	}

	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}

	public String getReturnDimension() {
		return returnDimension;
	}

	public void setReturnDimension(String returnDimension) {
		this.returnDimension = returnDimension;
	}

	public String getFunction(){
		return function;
	}
	
	public void setFunction(String function)
	{
		this.function = function;
	}
	
	
	public ExpressionInfo[] getArguments(){
		return arguments;
	}
	
	public void setArguments(ExpressionInfo[] arguments)
	{
		this.arguments = arguments;
	}
	
	public static String getTypeName(int type) {
		switch(type) {
			case TYPE_VOID: return "Void";
			case TYPE_ANY: return "Any";
			case TYPE_KEY: return "Key";
			case TYPE_VALUE: return "Value";
			case TYPE_BOOLEAN: return "Boolean";
			case TYPE_STRING: return "String";
			case TYPE_NUMBER: return "Number";
			case TYPE_DOUBLE: return "Double";
			case TYPE_INTEGER: return "Integer";
			case TYPE_ALL: return "All";
			case TYPE_DATE: return "Date";
			case TYPE_COORDINATE: return "Coordinate";
		}
		return "Unknown";
	}
	
	/**
	 * Asks whether this expression's returnType fits targetType by passing returnType as the
	 * subtype.
	 */
	public boolean checkSubtypeOf(int targetType) {
		return checkSubtypeOf(targetType, this.returnType);
	}
	
	/**
	 * The rules apply in order. Equal codes match, TYPE_ANY as the target accepts everything, and
	 * TYPE_ALL as the subtype fits everything. VALUE accepts NUMBER (and through it INTEGER and
	 * DOUBLE), STRING, BOOLEAN and DATE; NUMBER accepts INTEGER and DOUBLE; everything else fails.
	 * For example, (VALUE, INTEGER) recurses to (NUMBER, INTEGER), which is true, while (NUMBER,
	 * VALUE) is false because the relation only runs downward.
	 */
	public static boolean checkSubtypeOf(int targetType, int subtype) {
		if(targetType == subtype) return true;
		if(targetType == TYPE_ANY) return true;
		if(subtype == TYPE_ALL) return true;
		
		if(targetType == TYPE_VALUE) {
			if(checkSubtypeOf(TYPE_NUMBER, subtype)) return true;
			if(subtype == TYPE_STRING) return true;
			if(subtype == TYPE_BOOLEAN) return true;
			if(subtype == TYPE_DATE) return true;
			return false;
		}

		if(targetType == TYPE_NUMBER) {
			if(subtype == TYPE_INTEGER) return true;
			if(subtype == TYPE_DOUBLE) return true;
			return false;
		}
		
		return false;
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Model: " + model);
		b.append("Expression: " + expression);
		b.append("Return Type: " + returnType);
		b.append("Return Dimension: " + returnDimension);
		b.append("Function: " + function);
		b.append("Arguments: " + arguments);
		return b.toString();
	}
}
