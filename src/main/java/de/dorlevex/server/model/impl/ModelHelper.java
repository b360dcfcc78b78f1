/*
 * Static helpers for a model's files and for coordinate text. getDataFolderName turns a model name
 * into a folder name. getDataFolder and cleanUpDataFolder both place that folder under the
 * configured data path. findCoordinateByCodeString parses "Dim:Key;Dim:Key" text into a copy of
 * the root coordinate.
 */
package de.dorlevex.server.model.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.cache.FileCache;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.model.dimension.direct.sql.SqlDimension;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.util.StringHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Statische Helferklasse f√ºr allgemeine Modell-Funktionen
 */

public class ModelHelper {

	/**
	 * Benenne einen Namen so um, dass er in einem Dateinamen enthalten sein kann.
	 * Dazu werden bei make verdachtige Sonderzeichen enfernt.
	 * 
	 * @param name Der originale Name
	 * @return Der umbenannte Name
	 */
	public static String getDataFolderName(String name) {
		// The "~" replacement runs first, so "sales/2~x" becomes "sales/2__tmp__x" and then
		// "sales_2__tmp__x".
		name = StringHelper.replace(name, "~", "__tmp__");
		name = StringHelper.replace(name, File.separator, "_");
		name = StringHelper.replace(name, "/", "_");
		name = StringHelper.replace(name, "\\", "_");
		return name;
	}

	/**
	 * Bestimme die Root-Koordinate zu der angegebenen ID
	 * 
	 * @param codestring Eine textliche Darstellung der Koordinate in folgender
	 *                   Form: "Dimension1:[Key1];Dimension2:[Key2];Dimension3:[Key3]..."
	 * @return Die bestimmte Koordinate oder null
	 * @throws IOlapException Allgemeiner Fehler
	 */
	public static Coordinate findCoordinateByCodeString(Model model, String codestring) throws IOlapException {
		if (codestring == null) {
			return null;
		}
		// Starting from a copy of the root coordinate means any dimension that is not named, or
		// whose key is not found, keeps its root key.
		Coordinate result = new Coordinate(model.getRootCoordinate());
		int n;
		String token = "";
		boolean parsingDimension = true;
		Dimension dimension = null;
		for (n = 0; n < codestring.length(); n++) {
			char c = codestring.charAt(n);
			// The token holds the dimension name up to the first ':' and then the key up to a
			// single ';'. A ':' inside a key is kept as text.
			if (parsingDimension) {
				if (c == ':') {
					dimension = model.getDimension(token);
					parsingDimension = false;
					token = "";
				} else {
					token = token + c;
				}
			} else {
				if (c == ';') {
					// ";;" steht fuer ein maskiertes Semikolon im Key
					if (n + 1 < codestring.length() && codestring.charAt(n + 1) == ';') {
						token = token + c;
						n++;
					} else {
						// When getDimension returned null for the name, the key that follows is
						// skipped without a warning.
						if (dimension != null) {
							Key key = dimension.findKey(null, token);
							if (key != null) {
								result.set(key);
							}
						}
						parsingDimension = true;
						token = "";
					}
				} else {
					token = token + c;
				}
			}
		}
		// The last pair has no closing ';', so it is resolved here. Only this pair logs a warning
		// when its key is unknown.
		if (!parsingDimension && dimension != null) {
			Key key = dimension.findKey(null, token);
			if (key != null) {
				result.set(key);
			} else {
				Log.warn("Internal warning: Unable to find key " + token + " when unparsing coordinate");
			}
		}
		return result;
	}

	/**
	 * Bestimme das Daten-Verzeichnis
	 * 
	 * @return Das Daten-Verzeichnis
	 */
	public static File getDataFolder(Model model) throws IOlapException {
		try {
			File folder = new File(Engine.getConfig().getDataPath() + File.separator + getDataFolderName(model.getName()));
			// Creates the folder and any missing parents. If the folder already exists, it is
			// returned as it is.
			folder.mkdirs();
			return folder;
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * Bereinige Dateien im Daten-Verzeichnis
	 * 
	 * @param model
	 */
	public static void cleanUpDataFolder(Model model) {
		try {
			String currentFolder = Engine.getConfig().getDataPath();
			File folder = new File(currentFolder, getDataFolderName(model.getName()));
			String files[] = folder.list();
			if (files != null) {
				for (String file : files) {
					boolean delete = true;
					// The name drops the last extension and then at most one more: "Sales.cube"
					// gives "Sales", and "Region.x.dim" gives "Region". Files with no dot, or with
					// any other extension, keep delete set to true.
					int pos = file.lastIndexOf(".");
					if (pos != -1) {
						String name = file.substring(0, pos);
						pos = name.lastIndexOf(".");
						if (pos != -1) {
							name = name.substring(0, pos);
						}
						// A .dim file is kept only if the model has a PersistentDimension with
						// that name. A .sql file is kept likewise for an SqlDimension.
						if (file.endsWith(".dim")) {
							Dimension dimension = model.getDimension(name);
							if (dimension != null) {
								if (dimension instanceof PersistentDimension) {
									delete = false;
								}
							}
						} else if (file.endsWith(".sql")) {
							Dimension dimension = model.getDimension(name);
							if (dimension != null) {
								if (dimension instanceof SqlDimension) {
									delete = false;
								}
							}
						} else if (file.endsWith(".cache")) {
							// A .cache file is kept for a FileCache cube of that name or for an
							// inactive cube. A .cube file is kept likewise for an OfflineCube.
							Cube cache = model.getCube(name);
							if (cache != null && cache instanceof FileCache) {
								delete = false;
							} else if (model.hasInactiveCube(name)) {
								delete = false;
							}
						} else if (file.endsWith(".cube")) {
							Cube cube = model.getCube(name);
							if (cube != null && cube instanceof OfflineCube) {
								delete = false;
							} else if (model.hasInactiveCube(name)) {
								delete = false;
							}
						}
					}
					if (delete) {
						try {
							File obsoleteFile = new File(folder, file);
							if (!obsoleteFile.exists()) {
								throw new IOlapException("File " + obsoleteFile + " does not exist");
							}
							FileUtils.forceDelete(obsoleteFile);
						} catch (Throwable e) {
							// Failures are logged per file, so the remaining files are still
							// processed.
							Log.error(e);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, for example in reading the configuration, is only logged. The method
			// never throws.
			Log.error(e);
		}
	}

}
