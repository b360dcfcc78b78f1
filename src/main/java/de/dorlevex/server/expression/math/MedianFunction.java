/*
 * Implements MEDIAN as the 50th percentile, delegating all work to the inherited percentile
 * calculation.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class MedianFunction extends PercentileFunction
{

	public MedianFunction(Model model, Signature signature)
	{
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter)
		throws IOlapException
	{
		// The median is the 50.0 percentile over the single argument's values.
		return calcPercentile(process, matrix, filter, 50.0);
	}

}
