/*
 * Builds a FileCache from a configuration entry. It parses the match expression, picks a name and
 * derives a definition checksum from the match configuration, so that a changed match makes an
 * existing file fail validation on reopen. Failures are rethrown as IOlapError.
 */
package de.dorlevex.server.model.cube.cache;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.config.FilecacheType;

public class FileCacheFactory extends BasicFactory {

	public static Cache createFileCache(IOlapProcess process, Model model,
			FilecacheType fileCacheConfig) throws IOlapException {
		try {
			Expression matchExpression = parseFactMatchExpressions(process, model,
					fileCacheConfig.getMatch());
			String name = fileCacheConfig.getName();
			// The name falls back to the file name, then to "CACHE" plus the current time, and is
			// used as both cube name and file name.
			if (name == null)
				name = fileCacheConfig.getFilename();
			if (name == null)
				name = "CACHE" + System.currentTimeMillis();
			int definitionChecksum = 0;
			if (fileCacheConfig.getMatch() != null) {
				definitionChecksum = fileCacheConfig.getMatch().hashCode();
			}
			return new FileCache(name, model, matchExpression,
					name, fileCacheConfig.getMaxage(), fileCacheConfig
							.getCron(), definitionChecksum);
		} catch (Exception e) {
			throw new IOlapError(e.getMessage(), e);
		}
	}

}
