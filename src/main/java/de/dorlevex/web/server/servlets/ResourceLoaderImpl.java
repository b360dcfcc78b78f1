/*
 * Adapts the repository web service to the transform package's ResourceLoader: load fetches a
 * resource's bytes by path and wraps them in an in-memory stream. getInstance hands out one shared
 * instance, and the repository service is located on the first load call rather than at
 * construction.
 */
package de.dorlevex.web.server.servlets;

import de.dorlevex.web.server.service.RepositoryServiceLocator;
import de.dorlevex.web.server.transform.ResourceLoader;
import de.dorlevex.ws.interfaces.RepositoryService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

public class ResourceLoaderImpl implements ResourceLoader
	{
	private static ResourceLoaderImpl instance;
	
	private RepositoryService repositoryService;

	public static ResourceLoaderImpl getInstance()
		{
		if (instance == null)
			instance = new ResourceLoaderImpl();
		return instance;
		}
	
	
	private ResourceLoaderImpl()
		{
		super();
		}



	@Override
	public InputStream load(String path) throws IOException
		{
		// A failed lookup leaves the field null, so the next load tries to locate the service
		// again.
		if (repositoryService == null)
			try
				{
				repositoryService = RepositoryServiceLocator.locate();
				}
			catch (ServletException e)
				{
				throw new IOException(e);
				}
		try
			{
			byte[] data = repositoryService.loadResource(path);
			// A missing resource gives null rather than an exception.
			if (data == null)
				return null;
			return new ByteArrayInputStream(data);
			}
		catch (Throwable e)
			{
			// The locate failure above keeps the exception as its cause, but errors from this call
			// keep only their message.
			throw new IOException(e.getMessage());
			}
		}
	}
