/*
 * Models an offset grid of cx by cy CellInfo cells and scores it. advance places a value, lets
 * checkCellNear adjust or capture its six neighbours, and can record every cell it changed.
 * calculate must then run to refresh the per-colour cell counts and value sums that weight0 and
 * weight1 read.
 */
package com.sellevo.Proximity.logic;

import android.util.Log;

import java.util.ArrayList;

public class FieldState {
	/**
	 * The grid is indexed field[x][y] with x below cx and y below cy, and the four tallies are
	 * valid only after calculate and go stale after advance.
	 */
	public CellInfo[][] field = null;
	public int cx = 0, cy = 0;
	public int countblue = 0, countgreen = 0;
	public int valueblue = 0, valuegreen = 0;
	
	public FieldState(int cx, int cy, CellInfo[][] field) {
		copy(cx, cy, field);
	}
	
	public FieldState copy(int cx, int cy, CellInfo[][] field) {
		// The grid is rebuilt only when it is missing or of another size; otherwise the existing
		// cells are overwritten in place, so one instance can serve as scratch for many trials.
		if (this.field == null || this.cx != cx || this.cy != cy) {
			this.cx = cx;
			this.cy = cy;
			this.field = new CellInfo[cx][cy];
			for(int i = 0; i < cx; i++)
				for(int j = 0; j < cy; j++)
					this.field[i][j] = new CellInfo();
		}
		
		// With a null source the cells are left as they were: fresh ones keep value -1, and reused
		// ones keep their previous contents.
		if (field != null) {
			for(int i = 0; i < cx; i++)
				for(int j = 0; j < cy; j++)
					this.field[i][j].copy(field[i][j]);
		}
		return this;
	}
	
	public int weight0(boolean isgreen) {
		// This is the lead in owned cells for the given side, e.g. 5 green and 3 blue give 2 for
		// green and -2 for blue.
		return isgreen ? (countgreen - countblue) : (countblue - countgreen);
	}

	public int weight1(boolean isgreen) {
		return isgreen ? (valuegreen - valueblue) : (valueblue - valuegreen);
	}
	
	public void initialize() {
		for(int i = 0; i < cx; i++)
			for(int j = 0; j < cy; j++)
				field[i][j].value = -1;
	}
	
	public void initialize(int cx, int cy) {
		this.cx = cx;
		this.cy = cy;
		field = new CellInfo[cx][cy];
		for(int i = 0; i < cx; i++)
			for(int j = 0; j < cy; j++)
				field[i][j] = new CellInfo();
	}
	
	public void calculate() {
		valuegreen = 0;
		countgreen = 0;
		valueblue = 0;
		countblue = 0;
		for(int i = 0; i < cx; i++)
			for(int j = 0; j < cy; j++)
				if (field[i][j].value > 0) {
					if (field[i][j].isgreen) {
						valuegreen += field[i][j].value;
						countgreen++;
					} else {
						valueblue += field[i][j].value;
						countblue++;
					}
				}
	}
	
	public void advance(ArrayList<CellInfoPos> currMoveCell, int cellx, int celly, int value, boolean isgreen, int nt, int et) { 
		if (currMoveCell != null) currMoveCell.clear();
		if (cellx < 0 || celly < 0 || cellx >= this.cx || celly >= this.cy) {
			return;
		}
		
		// Only a negative value other than -3 can be played on, which in this code means -1 or -2.
		if (field[cellx][celly].value>=0 || field[cellx][celly].value==-3) {
			Log.e("Proximity", "Fire to busy cell " + cellx + "," + celly + "=" + field[cellx][celly].value);
			return;
		}
		
		field[cellx][celly].value = value;
		field[cellx][celly].isgreen = isgreen;		
		
		// These are the six neighbours: up, down, left and right, then two diagonals whose row
		// depends on column parity. For example, (2,3) adds (1,4) and (3,4), while (3,3) adds
		// (2,2) and (4,2).
		checkCellNear(currMoveCell, cellx, celly - 1, value, isgreen, nt, et);
		checkCellNear(currMoveCell, cellx, celly + 1, value, isgreen, nt, et);
		checkCellNear(currMoveCell, cellx - 1, celly + 0, value, isgreen, nt, et);
		checkCellNear(currMoveCell, cellx + 1, celly + 0, value, isgreen, nt, et);
		if (cellx % 2 == 0) {
			checkCellNear(currMoveCell, cellx - 1, celly + 1, value, isgreen, nt, et);
			checkCellNear(currMoveCell, cellx + 1, celly + 1, value, isgreen, nt, et);
		} else {
			checkCellNear(currMoveCell, cellx - 1, celly - 1, value, isgreen, nt, et);
			checkCellNear(currMoveCell, cellx + 1, celly - 1, value, isgreen, nt, et);
		}
		if (currMoveCell != null) currMoveCell.add(new CellInfoPos(cellx, celly, value, isgreen));
	}
	
	/**
	 * Negative (free or cut) neighbours are skipped. An own cell is adjusted by nt. A weaker enemy
	 * cell is captured and adjusted by nt. Any other enemy cell is adjusted by et. Strengthen adds 1
	 * up to 20, and weaken subtracts 1 down to 1. For example, placing 8 beside an enemy 5 with nt
	 * strengthen makes it ours with value 6.
	 */
	private void checkCellNear(ArrayList<CellInfoPos> currMoveCell, int cellx, int celly, int value, boolean isgreen, int nt, int et) { 
		if (cellx < 0 || celly < 0 || cellx >= this.cx || celly >= this.cy || field[cellx][celly].value < 0 ) return;
		if (field[cellx][celly].isgreen == isgreen) {
			int newV = field[cellx][celly].value;
			if (nt == Field.TERRITORY_STRENGTHEN)
				newV = Math.min(newV + 1, 20);
			else
			if (nt == Field.TERRITORY_WEAKEN)
				newV = Math.max(newV - 1, 1);
			// A cell is recorded only when its value actually changed, e.g. a 20 under strengthen
			// stays out of the list.
			if (newV != field[cellx][celly].value) {
				field[cellx][celly].value = newV;
				if (currMoveCell != null) currMoveCell.add(new CellInfoPos(cellx, celly, field[cellx][celly].value, field[cellx][celly].isgreen));
			}
			return;
		}
		// Capture needs a strictly lower value, so an enemy cell of equal value falls through to
		// the et rule.
		if (field[cellx][celly].value < value) {
			int newV = field[cellx][celly].value;
			if (nt == Field.TERRITORY_STRENGTHEN)
				newV = Math.min(newV + 1, 20);
			else
			if (nt == Field.TERRITORY_WEAKEN)
				newV = Math.max(newV - 1, 1);
			// The colour always differs here, so every capture is recorded even when nt leaves the
			// value unchanged.
			if (newV != field[cellx][celly].value || field[cellx][celly].isgreen != isgreen) {
				field[cellx][celly].value = newV;
				field[cellx][celly].isgreen = isgreen;
				if (currMoveCell != null) currMoveCell.add(new CellInfoPos(cellx, celly, field[cellx][celly].value, field[cellx][celly].isgreen));
			}
			return;
		}
		
		int newV = field[cellx][celly].value;
		if (et == Field.TERRITORY_STRENGTHEN)
			newV = Math.min(newV + 1, 20);
		else
		if (et == Field.TERRITORY_WEAKEN)
			newV = Math.max(newV - 1, 1);
		if (newV != field[cellx][celly].value) {
			field[cellx][celly].value = newV;
			if (currMoveCell != null) currMoveCell.add(new CellInfoPos(cellx, celly, field[cellx][celly].value, field[cellx][celly].isgreen));
		}		
	}
	
	public int freeCells() {
		int count = 0;
		for(int i = 0; i < cx; i++)
			for(int j = 0; j < cy; j++)
				if (field[i][j].value == -1)
					count++;
		return count;
	}
	

	public boolean isFinish() {
		for(int i = 0; i < cx; i++) {
			for(int j = 0; j < cy; j++) {
				// Cut (-3) and owned cells count as settled, so the board is finished once no -1
				// or -2 cell remains.
				if ((field[i][j].value == -2) || (field[i][j].value == -1))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Cells are chosen uniformly, and any cell not already cut is overwritten, including owned
	 * ones. count must not exceed the cells not yet cut, or the loop cannot end.
	 */
	public void cut_random(int count) {
		while(count>0) {
			int x = (int)(Math.random() * cx);
			int y = (int)(Math.random() * cy);
			if (field[x][y].value != -3) {
				field[x][y].value = -3;
				count--;
			}
		}
		
	}
}
