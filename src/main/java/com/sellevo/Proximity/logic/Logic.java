/*
 * Base player bound to one Field. doMove starts a turn through the field's onBeginTurn, and
 * onDoMove ends it through onEndTurn. setCanDoMove and check do nothing here and exist for
 * subclasses to override.
 */
package com.sellevo.Proximity.logic;

import android.util.Log;

import com.sellevo.Proximity.PlayerDesc;

/**
 * A local player: canInteract stays true for user input. Subclasses set the network or AI
 * player type.
 */
public class Logic {
	protected final Field field;
	protected boolean canInteract = true;
	protected int type = PlayerDesc.PLAYER_TYPE_LOCAL;
	private boolean isgreen = false;
	protected int level = PlayerDesc.PLAYER_LEVEL_EASY;


	public Logic(Field field, boolean isgreen) {
		this.field = field;
		this.isgreen = isgreen;
	}
	
	public int type() {return type;}
	
	public void setCanDoMove() {
		
	}
	
	public void onDoMove(int x0, int y0, int nextvalue) {
		Log.d("Proximity", "Logic onDoMove: " + x0 + ", " + y0 + " = " + nextvalue);
		// No next value or turn is known locally, so -1 and 0 are passed, as LogicAI also does.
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
