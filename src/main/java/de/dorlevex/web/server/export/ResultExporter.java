/*
 * Turns a query result into an output file by picking a Transformer class from a format name and
 * writing the result through it. A short format alias such as "pdf" maps to a fixed transformer
 * class, and any other value is loaded as a class name. When no target file is given, one is built
 * from a path template whose placeholders are filled from the result's title, name and author and
 * the current time. The result, locale and folder given to the constructor are reused for every
 * export call.
 */
package de.dorlevex.web.server.export;

import de.dorlevex.util.TempFileHelper;
import de.dorlevex.web.server.transform.Transformer;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.xml.data.result.MultipleresultType;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;

public class ResultExporter {
	public static final String FORMAT_EXCEL = "excel";
	public static final String FORMAT_XLSX = "xlsx";
	public static final String FORMAT_PDF = "pdf";
	public static final String FORMAT_CSV = "csv";
	public static final String FORMAT_XML = "xml";
	public static final String FORMAT_DOC = "doc";

	/**
	 * SimpleDateFormat is not thread-safe and this single instance is shared by all exporters, so
	 * every use locks on it (see createFile).
	 */
	private static DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private MultipleresultType result;
	private Locale locale;
	private String folder;

	/**
	 * The service and process id are accepted but not kept; only the result, folder and locale are
	 * stored for the transform calls.
	 */
	public ResultExporter(QueryService queryService, String processId, MultipleresultType result, String folder, Locale locale) {
		this.result = result;
		this.folder = folder;
		this.locale = locale;
	}

	/**
	 * Exports the result into the format specified by "format". Returns a File
	 * pointing to the created output document.
	 */
	public File export(String format) throws Exception {
		// Writes into the helper's temp folder; because that path is a directory, createFile adds
		// a generated file name.
		String tempFolder = TempFileHelper.getTempFolder().getAbsolutePath();
		return export(format, tempFolder, null);
	}

	/**
	 * Resolves the transformer, fills in targetFile through createFile when it is null, and writes
	 * into it; a non-null targetFile is used as given and path is then not read.
	 */
	public File export(String format, String path, File targetFile) throws Exception {
		try {
			// Aliases match case-insensitively, so "PDF" becomes PdfTransformer and both "excel"
			// and "xls" map to ExcelTransformer; an unmatched string is left as is and treated as
			// a fully qualified class name.
			if (FORMAT_EXCEL.equalsIgnoreCase(format)) format = "de.dorlevex.web.server.transform.ExcelTransformer";
			else if ("xls".equalsIgnoreCase(format)) format = "de.dorlevex.web.server.transform.ExcelTransformer";
			else if (FORMAT_XLSX.equalsIgnoreCase(format)) format = "de.dorlevex.web.server.transform.XLSXTransformer";
			else if (FORMAT_CSV.equalsIgnoreCase(format)) format = "de.dorlevex.web.server.transform.CsvTransformer";
			else if (FORMAT_PDF.equalsIgnoreCase(format)) format = "de.dorlevex.web.server.transform.PdfTransformer";
			else if (FORMAT_XML.equalsIgnoreCase(format)) format = "de.dorlevex.web.server.transform.XmlTransformer";
			else if (FORMAT_DOC.equalsIgnoreCase(format)) format = "de.dorlevex.web.server.transform.DocTransformer";

			// Loads without running static initializers, so a class that is not a Transformer is
			// rejected without its setup code running.
			Class<?> exportClass = Class.forName(format, false, ResultExporter.class.getClassLoader());
			if (Transformer.class.isAssignableFrom(exportClass)) {
				Transformer transformer = (Transformer) exportClass.newInstance();
				if (targetFile == null) {
					targetFile = createFile(path, result, transformer.getExtension());
				}
				convertWithTransformer(result, targetFile, transformer);
			} else {
				throw new ServletException("Invalid export-format '" + format + "' (class is no transformer-subclass)");
			}
			return targetFile;
		} catch (ClassNotFoundException e) {
			// Here format already holds the mapped class name, so the message names the class
			// rather than the alias. The ServletException from the non-transformer branch is not
			// caught here and reaches the caller unchanged.
			throw new ServletException("Invalid export-format '" + format + "' (class not found)");
		}
	}

	/**
	 * The stream is closed in finally even if the transform throws, and whatever was written
	 * before the failure stays in the file.
	 */
	private void convertWithTransformer(MultipleresultType result, File targetFile, Transformer transformer) throws Exception {
		FileOutputStream out = new FileOutputStream(targetFile);
		try {
			transformer.transform(result, locale, folder, out);
		} finally {
			out.close();
		}
	}

	/**
	 * A null path, which happens when the one-argument export is not used and no path is passed,
	 * is rejected with a message aimed at cron-task configuration.
	 */
	private File createFile(String path, MultipleresultType result, String extension) throws ServletException {
		if (path == null) {
			throw new ServletException("Missing path-attribute in cron-task");
		}
		String timestamp;
		synchronized (timestampFormat) {
			timestamp = timestampFormat.format(new Date());
		}
		// Cleaned values hold only letters, digits and underscores, so they are safe as replaceAll
		// replacement strings, where '$' or '\' would otherwise be read as group references.
		String title = cleanTitle(result.title);
		String name = cleanTitle(result.name);
		String author = cleanTitle(result.author);
		// For example "/out/%TITLE%_%TIMESTAMP%.pdf" with title "Q3 Sales (EU)" becomes
		// "/out/Q3_Sales_EU_" followed by the 14-digit timestamp and ".pdf". The extension is not
		// added to a path that names a file.
		path = path.replaceAll("\\%TIMESTAMP\\%", timestamp);
		path = path.replaceAll("\\%TITLE\\%", title);
		path = path.replaceAll("\\%AUTHOR\\%", author);
		path = path.replaceAll("\\%NAME\\%", name);
		File file = new File(path);
		// Only an existing directory gets a generated name: the cleaned title, "_", the timestamp
		// and the extension exactly as the transformer returns it, with no separator added.
		if (file.isDirectory()) {
			String fileName = cleanFilename(title) + "_" + timestamp + extension;
			file = new File(file, fileName);
		}
		return file;
	}

	/**
	 * Turns whitespace into '_' and keeps Java identifier characters, so '_' and '$' survive; a
	 * null title becomes "Unnamed".
	 */
	private String cleanFilename(String title) {
		if (title == null) {
			title = "Unnamed";
		}
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < title.length(); n++) {
			char c = title.charAt(n);
			if (Character.isWhitespace(c)) {
				buffer.append("_");
			} else if (Character.isJavaIdentifierPart(c)) {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Stricter than cleanFilename: whitespace becomes '_', only letters and digits are kept, and
	 * null becomes "Unnamed"; "a-b c" gives "ab_c".
	 */
	private String cleanTitle(String title) {
		if (title == null) {
			title = "Unnamed";
		}
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < title.length(); n++) {
			char c = title.charAt(n);
			if (Character.isWhitespace(c)) {
				buffer.append("_");
			} else if (Character.isLetterOrDigit(c)) {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
