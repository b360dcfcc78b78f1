/*
 * Exposes a caller's user name and a test for whether it holds a role.
 */
package de.dorlevex.server.repository;

public interface HasRoles {

	public boolean isInRole(String role) throws Exception;
	public String getUser() throws Exception;
	
}
