/*
 * Extends Model with the add operations that populate one: databases, dimensions, a line
 * dimension, cubes, formulas and inactive cube names.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.sql.database.Database;

public interface MutableModel extends Model {

	void addDatabase(Database database);

	void addDimension(Dimension dimension) throws IOlapException;

	void addLineDimension() throws IOlapException;

	void addCube(Cube cube) throws IOlapException;

	void addFormula(Formula formula) throws IOlapException;

	void addInactiveCube(String name);
}
