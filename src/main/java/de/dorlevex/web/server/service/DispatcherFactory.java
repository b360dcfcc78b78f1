/*
 * Supplies one WebserviceDispatcher per class loader, created lazily from the class name
 * configured in EnvironmentHelper and cached in a static field.
 */
package de.dorlevex.web.server.service;

import de.dorlevex.web.server.util.EnvironmentHelper;

import javax.servlet.ServletException;

public class DispatcherFactory {
	private static WebserviceDispatcher _dispatcher = null;

	/**
	 * Synchronized so concurrent first calls create only one instance. If loading or instantiation
	 * fails, the error is printed and a new RoundRobbinDispatcher is returned but not cached, so
	 * each later call tries the configured class again.
	 */
	public static synchronized WebserviceDispatcher createDispatcher() throws ServletException {
		try {
			if (_dispatcher == null) {
				try {
					String dispatcherClassName = EnvironmentHelper.getDispatcherClassName();
					Class<? extends WebserviceDispatcher> dispatcherClass = (Class<? extends WebserviceDispatcher>) DispatcherFactory.class
							.getClassLoader().loadClass(dispatcherClassName);
					_dispatcher = dispatcherClass.newInstance();
				} catch (Throwable t) {
					t.printStackTrace();
					return new RoundRobbinDispatcher();
				}
			}
			return _dispatcher;
		} catch (Throwable t) {
			t.printStackTrace();
			return new RoundRobbinDispatcher();
		}
	}
}
