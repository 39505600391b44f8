package com.sellevo.Proximity.logic;

import android.util.Log;

/**
 * A local player: canInteract stays true for user input. Subclasses set type 2 (network) or 3
 * (AI).
 */
public class Logic {
	protected final Field field;
	protected boolean canInteract = true;
	protected int type = 1;
	private boolean isgreen = false;
	protected int level = 0;


	public Logic(Field field, boolean isgreen) {
		this.field = field;
		this.isgreen = isgreen;
	}
	
	public int type() {return type;}
	
	public void setCanDoMove() {
		
	}
	
	/**
	 * nextvalue is only logged. The field always receives -1 and 0.
	 */
	public void onDoMove(int x0, int y0, int nextvalue) {
		Log.d("Proximity", "Logic onDoMove: " + x0 + ", " + y0 + " = " + nextvalue);
		field.onEndTurn(this, x0, y0, -1, 0);
	}

	public void doMove(int x0, int y0, int nextvalue) {
		Log.d("Proximity", "Logic doMove: " + x0 + ", " + y0 + " = " + nextvalue);
		field.onBeginTurn(this, x0, y0, nextvalue);
	}
	public boolean isgreen() {
		return isgreen;
	}
	
	public Field owner() {
		return field;
	}
	
	public void check(long now) {
		
	}
	
	public boolean canInteract() {return canInteract;}
}
