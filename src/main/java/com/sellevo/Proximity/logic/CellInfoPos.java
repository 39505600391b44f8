/*
 * A cell with its board coordinates, used to report the cells a move changed.
 */
package com.sellevo.Proximity.logic;

public class CellInfoPos extends CellInfo {
	public int x, y;
	
	public CellInfoPos(int x, int y, int value, boolean isgreen) {
		this.x = x;
		this.y = y;
		this.value = value;
		this.isgreen = isgreen;
	}
}
