/*
 * Plain public counters for progress steps and the current query and block indices.
 */
package de.dorlevex.queryprocessor;

public class ProgressController {

	public int steps;  
	public int totalSteps;
	public int queryIndex = 1; 
	public int blockIndex = 1;

}
