/*
 * Adapts the repository service to the ResourceLoader interface by wrapping the loaded bytes in an
 * in-memory stream. A missing resource gives null, and any failure is rethrown as an IOException
 * carrying only the original message.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.web.server.transform.ResourceLoader;
import de.dorlevex.ws.interfaces.RepositoryService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoaderImpl implements ResourceLoader {
	private RepositoryService repositoryService;

	public ResourceLoaderImpl(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}
	
	@Override
	public InputStream load(String path) throws IOException {
		try {
			byte[] data = repositoryService.loadResource(path);
			if (data == null) return null;
			return new ByteArrayInputStream(data);
		} catch (Throwable e) {
			throw new IOException(e.getMessage());
		}
	}
}
