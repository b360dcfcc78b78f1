/*
 * Model element that exposes a hierarchy's levels; reading them may fail with IOlapException.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;

public interface Hierarchy extends OlapElement {
		
	Level[] getLevels() throws IOlapException;
	
}
