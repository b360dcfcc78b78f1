/*
 * Holds the state that OLAP functions share while the query matrix is generated. This covers
 * stacks of the current x, y and screen-y positions, a stack of drill keys, the cell matrix, and
 * caches of sum positions and sum cell values keyed by strings. setXY and popXY must be called in
 * pairs so the three position stacks stay aligned. The getters read the top entries and throw when
 * nothing has been pushed or no cells are set.
 */
package de.dorlevex.queryprocessor;

import de.dorlevex.queryprocessor.cell.CellMatrix;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.model.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/** Matrix working data used by the query processor.
  * 
  * This class hold inside information for the query matrix, that is used by OLAP-Functions during the
  * matrix generation. 
  */
public class MatrixData {

	private CellMatrix cells = null;
	/**
	 * These three stacks grow and shrink together, so after a nested setXY is popped, the outer
	 * position is current again.
	 */
	private Stack<Integer> _x = new Stack<Integer>();
	private Stack<Integer> _y = new Stack<Integer>();
	private Stack<Integer> _screenY = new Stack<Integer>();
	private List<Key> _drillKeys = new ArrayList<Key>();
	private Map<String,Integer> lastRowSumPosition = new HashMap<String,Integer>();
	private Map<String,Integer> lastColSumPosition = new HashMap<String,Integer>();
	private Map<String,Double> sumCells = new HashMap<String,Double>();
		
	/** Set the current X and Y position and raise the context
	  * 
	  * This method is used during the matrix generation to set the current data available to OLAP-functions
	  * and similar functions.
	  */
	public void setXY(int x, int y, int screenY) {
		_x.add(x);
		_y.add(y);
		_screenY.add(screenY);
	}
	
	/**
	 * Removes the top of all three stacks; without a matching setXY, Stack.pop throws an
	 * EmptyStackException.
	 */
	public void popXY() {
		_x.pop();
		_y.pop();
		_screenY.pop();
	}
	
	public int getX() throws IOlapError {
		if (_x.isEmpty()) {
			throw new IOlapError("Unable to determine matrix X-position at this point");
		}
		return _x.peek();
	}
	
	public int getY() throws IOlapError {
		if (_y.isEmpty()) {
			throw new IOlapError("Unable to determine matrix Y-position at this point");			
		}
		return _y.peek();
	}

	public int getScreenY() throws IOlapError {
		if (_screenY.isEmpty()) {
			throw new IOlapError("Unable to determine matrix Y-position at this point");			
		}
		return _screenY.peek();
	}
	
	public void setCells(CellMatrix c) {
		cells = c;
	}
	
	public CellMatrix getCells() {
		return cells;
	}

	public int getWidth() throws IOlapError {
		if (cells==null) {
			throw new IOlapError("Unable to determine matrix width at this point");						
		}
		return cells.getWidth();
	}
	
	public int getHeight() throws IOlapError {
		if (cells==null) {
			throw new IOlapError("Unable to determine matrix height at this point");						
		}
		return cells.getHeight();
	}

	/**
	 * Header width is taken from the Y header size and header height from the X header size of the
	 * cell matrix.
	 */
	public int getHeaderWidth() throws IOlapError {
		if (cells==null) {
			throw new IOlapError("Unable to determine matrix header-width at this point");						
		}
		return cells.getYHeaderSize();
	}
	
	public int getHeaderHeight() throws IOlapError {
		if (cells==null) {
			throw new IOlapError("Unable to determine matrix header-height at this point");						
		}
		return cells.getXHeaderSize();
	}
	
	public void pushDrillKey(Key drillKey) {
		_drillKeys.add(drillKey);
	}
	
	/**
	 * On an empty drill list this does nothing.
	 */
	public void popDrillKey() {
		if (_drillKeys.size()>0) {
			_drillKeys.remove(_drillKeys.size()-1);
		}
	}
	
	/**
	 * The field then refers to the given list, so later pushes and pops also change the caller's
	 * list.
	 */
	public void setDrillStack(List<Key> stack) {
		_drillKeys = stack;
	}

	/**
	 * Distance counts back from the most recent key. With keys [a, b, c], distance 0 gives c,
	 * distance 2 gives a, and distance 3 gives null.
	 */
	public Key getDrillKey(int distance) {
		if (_drillKeys.size()<=distance) {
			return null;
		}
		return _drillKeys.get(_drillKeys.size()-(distance+1));
	}
	
	/**
	 * The level is the key count minus one, floored at zero, so an empty stack and a single key
	 * both report level 0.
	 */
	public int getDrillLevel() {
		return Math.max(_drillKeys.size()-1,0);		
	}

	/**
	 * Only the sum caches are cleared; drill keys, position stacks and cells stay as they are.
	 */
	public void clearSumPositions() {
		lastColSumPosition.clear();
		lastRowSumPosition.clear();
		sumCells.clear();
	}

	/**
	 * Keys have the form "name:y"; -1 means no position was recorded for that row.
	 */
	public int getLastRowSumPosition(String vName, int y) {
		Integer pos = lastRowSumPosition.get(vName+":"+y);
		if (pos==null) {
			return -1;
		}
		return pos;			
	}

	public void setLastRowSumPosition(String vName, int y, int pos) {
		lastRowSumPosition.put(vName+":"+y, pos);
	}
	
	/**
	 * Column entries use the same "name:x" key form and the same -1 for absent.
	 */
	public int getLastColSumPosition(String vName, int x) {
		Integer pos = lastColSumPosition.get(vName+":"+x);
		if (pos==null) {
			return -1;
		}
		return pos;			
	}
	
	public void setLastColSumPosition(String vName, int x, int pos) {
		lastColSumPosition.put(vName+":"+x, pos);
	}

	/**
	 * Returns the stored value for key "name:x,y", or null when the cell was never marked.
	 */
	public Double isSumCell(String vName, int x, int y) {
		return sumCells.get(vName+":"+x+","+y);
	}

	public void setSumCell(String vName, int x, int y, Double value) {
		// A null value is stored as 0.0, so a marked cell never reads back as null.
		if (value==null) {
			value = 0.0;
		}
		sumCells.put(vName+":"+x+","+y, value);
	}

}
