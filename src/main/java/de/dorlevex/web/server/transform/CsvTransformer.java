/*
 * Writes the result tree as semicolon-separated text. transform walks the top-level blocks and
 * descends into exported nested blocks, and each series of every result becomes one line of
 * values. Numeric values typed int or double are written bare, and every other value is quoted,
 * with any quotes inside it doubled.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

public class CsvTransformer implements Transformer {

	private static final String CONTENT_TYPE="text/csv";

	private static final String EXTENSION=".csv";

	private static final String DELIMITER = "\"";

	private static final String SEPARATOR = ";";

	/**
	 * Shared by all results in one transform call, so a line break is written before every series
	 * except the very first one.
	 */
	private boolean firstSeries=true;

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public String getExtension() {
		return EXTENSION;
	}

	public void transform(MultipleresultType result, Locale locale, String folder, OutputStream out) throws IOException {
		PrintWriter writer=new PrintWriter(out);
		for (Object o : result.getContent()) {
			if (o instanceof BlockType) {
				transform((BlockType)o, writer);
			}
		}
		writer.flush();
	}

	private void transform(BlockType block, PrintWriter out) {
		// A block not marked for export is skipped together with all of its nested blocks and
		// results.
		if (!block.export) {
			return;
		}
		for (Object o : block.getContent()) {
			if (o instanceof BlockType) {
				transform((BlockType)o,out);
			} else if (o instanceof ResultType) {
				transform((ResultType)o,out);
			}
		}	
	}

	private void transform(ResultType result, PrintWriter out) {
		for (SeriesType series : result.getSeries()) {
			if (!firstSeries) {
				out.println("");
			}
			firstSeries=false;
			boolean firstValue=true;
			for (ValueType value : series.getValues()) {
				if (!firstValue) {
					out.print(SEPARATOR);
				}
				firstValue=false;
				String text=value.raw;
				if (text==null) text="";
				// Example: raw 3.5 of type double prints as 3.5, but the same text typed string
				// prints as "3.5".
				if (isNumber(text) &&
					("int".equals(value.type) ||
					 "double".equals(value.type))) {
					out.print(text);
				} else {
					out.print(DELIMITER);
					// Doubling the quotes keeps them inside the field, so a"b becomes "a""b".
					out.print(text.replace(DELIMITER, DELIMITER+DELIMITER));
					out.print(DELIMITER);
				}
			}
		}
	}

	private boolean isNumber(String text) {
		try {
			if (text==null) {
				return false;
			}
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}		
	}

}
