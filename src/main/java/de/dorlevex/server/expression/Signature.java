/*
 * Describes a callable function: its name, group, text forms, operator with priority, return type,
 * parameter types with default values, and a factory that creates an instance for a model.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public interface Signature {
	public String getGroup();

	public String getName();
	
	public String getDescription();

	public String getNotation();

	public String getOperator();

	public int getOperatorPriority();

	public ExpressionType getReturnType();

	public ExpressionType[] getParameterTypes();

	public ExpressionType getParameterType(int n);

	public Object[] getDefaultValues();

	public ExpressionType getOpenParameterType();

	public Function create(Model model);

	public interface Parameter {
		public String getName();

		public ExpressionType getType();

		public Object getDefaultValue();
	}
}
