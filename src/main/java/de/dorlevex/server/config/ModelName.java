package de.dorlevex.server.config;

public class ModelName {

	/** Hilfsfunktion zum Normalisieren eines Modellnames. <br>
	 * Entfernt führende '/'
	 * 
	 * @param modelName
	 * @return String */
	public static String normalizeModelName(String modelName) {
		if (modelName == null) {
			return null;
		}
		// Strips every leading slash, e.g. "//sales" gives "sales".
		while (modelName.startsWith("/")) {
			modelName = modelName.substring(1);
		}

		return modelName;
	}

}
