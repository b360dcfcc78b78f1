package de.dorlevex.server.model.cube.cache;

import de.dorlevex.server.IOlapError;

/**
 * Exception thrown when the file is corrupted and has to be deleted.
 */
class FileCacheCorruptException extends IOlapError {

	public static final long serialVersionUID = 1L;

	/**
	 * Raised by the FileCache header checks; the constructor then clears the cache file.
	 */
	FileCacheCorruptException(String message) {
		super(message);
	}

}
