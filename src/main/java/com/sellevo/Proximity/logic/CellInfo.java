/*
 * One board cell with an owner flag and a value that starts at -1.
 */
package com.sellevo.Proximity.logic;

public class CellInfo {
	public boolean isgreen;
	public int value = -1;
	
	
	public void copy(CellInfo i) {
		isgreen = i.isgreen;
		value = i.value;
	}
}
