/*
 * Writes one value into a model cell, with the cell given as a coordinate code string and the
 * value as locale-formatted text. The text is converted to the fact's type and format using the
 * session locale. It is then written to the all-cube matrix with save-data priority and committed.
 * The converted value is formatted back into result for the caller.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.FactHelper;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.FormatHelper;
import de.dorlevex.server.util.ValueConverter;

import java.util.Locale;

public class SetValueImpl extends BasicWorkerWithModelLock {

	/**
	 * Returned as the custom process id so the caller can choose the id this job runs under.
	 */
	private String processId;
	private String coordinateText;
	private String value;
	/**
	 * Stays null when the value converts to null.
	 */
	private String result;

	public SetValueImpl(String processId, String modelName, String coordinateText, String value) {
		super("SetValue", modelName);
		this.processId = processId;
		this.coordinateText = coordinateText;
		this.value = value;
	}

	@Override
	protected void performWithLock(IOlapProcess process, Model m) throws Throwable {

		// Pushed log context; popped in the finally block whatever happens.
		Log.push(Log.debug("Setting value " + coordinateText + " = " + value));
		try {
			Locale locale = process.getSession().getLocale();
		
			Coordinate coordinate = ModelHelper.findCoordinateByCodeString(m, coordinateText);

			Object object = value;
			// Blank or whitespace-only text is treated as null before conversion, so "  " is
			// passed on as null.
			if (object != null && object.toString().trim().length() == 0) {
				object = null;
			}
			
			// The fact key of the coordinate decides the target type and format.
			Key fact = coordinate.get(m.getFactDimension());
			
			ExpressionType factType = FactHelper.getFactType(fact);
			String format = FactHelper.getFactFormat(fact);
			try {
				object = ValueConverter.convert(object, factType, format, locale);
			}
			catch (IOlapError e) {
				// Conversion errors are replaced by a message that names the fact, type, format
				// and input value.
				throw new IOlapError("Invalid value" + 
						" (fact = " + fact.getId() + ", type = " + factType + ", format = " + format + ", value = " + object + ")");
			}
	
			Matrix matrix = MatrixFactory.createMatrix(m, m.getAllCube(), process);
	
			matrix.setValue(coordinate, object, Cube.PRIORITY_SAVEDATA);
			matrix.commit();
			if (Log.isTrace()) {
				Log.trace(coordinate + " = " + value);
			}
			if (object != null) {
				// Numeric facts are echoed back through the fact format and locale; any other type
				// uses toString.
				if (factType.isSubTypeOf(Expression.TYPE_NUMBER)) {
					result = FormatHelper.format(locale, format, object);
				}
				else {
					result = object.toString();
				}
			}
		}
		finally {
			Log.pop();
		}
	}

	@Override
	public String getCustomProcessId() {
		return processId;
	}

	public String getResult() {
		return result;
	}

}
