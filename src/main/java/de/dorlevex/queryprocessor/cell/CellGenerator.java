/*
 * Builds the cell matrix of one query. The X and Y header definitions are each compiled into an
 * ExpandedHeader tree, then expanded against the matrix, filter and sub-cube by a HeaderExpander
 * bounded by a maximum result size. createCellMatrix returns null when an axis defines headers but
 * its expanded tree is only one level deep or less. Compilation recurses through nested header
 * definitions and gives each node an id built from the axis name, query index and child positions.
 */
package de.dorlevex.queryprocessor.cell;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ProcessExecutor;
import de.dorlevex.xml.data.query.HeaderType;
import de.dorlevex.xml.data.query.QueryType;

import java.util.ArrayList;
import java.util.Collection;

/** Generate cells for result 
  */
public class CellGenerator extends ProcessExecutor {

	private Model model;
		
	public CellGenerator(Model model, IOlapProcess process) throws IOlapException {
		super(process);
		this.model = model;		
	}
	
	public CellMatrix createCellMatrix(int index, QueryType query, Filter filter, Matrix matrix, Filter subCube) throws IOlapException {		
		// The model's maximum result size limits the columns; rows get the same limit unless row
		// suppression raises it.
		final long maxResultSize = model.getMaxResultSize();
		boolean showEmptyHeaders = query.isShowEmptyHeaders();
		// X-Header erzeugen
		ArrayList<HeaderType> x = query.getX();
		ExpandedHeader xHeader = createHeaders("x", x, index, maxResultSize, showEmptyHeaders, matrix, filter, subCube, "Table has too many columns");
		if (x!=null && !x.isEmpty()) {
			if (xHeader==null) {
				return null;
			}
			// An axis with defined headers whose expanded tree has depth one or less yields no
			// cell matrix.
			if (xHeader.getDepth() <= 1) {
				return null;
			}
		}
		// Y-Header erzeugen
		long maxRows = maxResultSize;
		boolean supressRows = ExpressionHelper.evalSecureBoolean(getProcess(), query.getSupressrows(), "supressrows", matrix, filter, false); 
		if (supressRows) {
			// With suppression on, the row limit is multiplied by 100; for example, 10,000 becomes
			// 1,000,000.
			maxRows *= 100;
		}
		ArrayList<HeaderType> y = query.getY();
		ExpandedHeader yHeader = createHeaders("y", y, index, maxRows, showEmptyHeaders, matrix, filter, subCube, "Table has too many rows");
		// A null or empty Y list leaves yHeader null, and that null is passed on to CellMatrix;
		// the same holds for the X axis.
		if (y!=null && !y.isEmpty()) {
			if (yHeader==null) {
				return null;
			}
			if (yHeader.getDepth() <= 1) {
				return null;
			}
		}
		return new CellMatrix(getProcess(), query, filter, xHeader, yHeader);
	}

	private ExpandedHeader createHeaders(String axis, Collection<HeaderType> xHeaders, int index, long maxResultSize, boolean showEmptyHeaders, Matrix matrix, Filter filter, Filter subCube, String errorMessage) throws IOlapException {
		Log.trace("Compiling " + axis + "-headers");
		// A null header list is treated as empty, which makes the compiled root null.
		if (xHeaders==null) {
			xHeaders = new ArrayList<HeaderType>();
		}
		ExpandedHeader xHeader = createCompiledHeader(xHeaders, axis+index);				
		// Interruption is checked after compiling and again after expanding, so a cancelled
		// process stops between steps.
		checkInterrupt();
		// The finally block restores log nesting even when expansion throws.
		Log.push(Log.debug("Expanding " + axis + "-headers"));
		try {
			HeaderExpander xHeaderExpander = new HeaderExpander(getProcess(), model, maxResultSize, errorMessage, showEmptyHeaders);
			xHeaderExpander.expand(matrix, xHeader, filter, subCube);
			checkInterrupt();
		} finally {
			Log.pop();
		}
		return xHeader;
	}

	/** Compile headers (Root)
	  * 
	  * @param headers list of header into the axis
	  * @param index Id for that header
	  * 
	  * @return 	The root-axis object, or null if there are no headers
	  * 
	  * @exception IOlapError 	During compilation a semantic error was found
	  */ 
	private ExpandedHeader createCompiledHeader(Collection<HeaderType> headers, String index) throws IOlapException {
		if (headers.size()==0) {
			return null; 
		}
		// Root-Header
		ExpandedHeader matrixHeader = new ExpandedHeader(null, null, null);
		int pos = 0;
		// Sub-Header anhängen
		for (HeaderType header: headers) {
			// Top-level compiled headers get a null parent, while nested ones receive their
			// enclosing compiled header.
			CompiledHeader cHeader = new CompiledHeader(getProcess(), model, null, header);
			ExpandedHeader subMatrixHeader = createCompiledHeader(cHeader, matrixHeader, index+"_"+(pos++));
			matrixHeader.addSubHeader(subMatrixHeader);
		}		
		return matrixHeader;
	}
	
	/** Compile headers (Sub)
	  * 
	  * @param header the header model used 
	  * @param parentHeader parent header into the axis
	  * @param index Id chain to the current header 
	  */
	private ExpandedHeader createCompiledHeader(CompiledHeader header, ExpandedHeader parentHeader, String index) throws IOlapException {
		try {
			ExpandedHeader matrixHeader = new ExpandedHeader(parentHeader, header, index);
			if (header.getSourceHeader().getHeaders() != null) {
				int pos = 0;
				Collection<HeaderType> subHeaders = header.getSourceHeader().getHeaders();
				for (HeaderType subHeader: subHeaders) {
					CompiledHeader cHeader = new CompiledHeader(getProcess(), model, header, subHeader);
					ExpandedHeader subMatrixHeader = createCompiledHeader(cHeader, matrixHeader, index + "_" + (pos++));
					matrixHeader.addSubHeader(subMatrixHeader);
				}
				return matrixHeader;
			}
			return matrixHeader;
		} catch (IOlapException e) {
			throw new IOlapError(e.getMessage(), e);
		}
	}

}
