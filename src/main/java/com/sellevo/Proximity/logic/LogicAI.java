/*
 * Computer player that tries every free cell on a copy of the board, scores each result and plays
 * the best one. setCanDoMove raises canDoMove and starts the Bot thread, which polls that flag and
 * calls makeMove. makeMove submits its pick through doMove, which goes to the Proximity singleton
 * rather than to the field as in Logic.
 */
package com.sellevo.Proximity.logic;

import android.util.Log;

import com.sellevo.Proximity.BaseRunnable;
import com.sellevo.Proximity.PlayerDesc;
import com.sellevo.Proximity.Proximity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LogicAI extends Logic {
	private boolean canDoMove = false;
	private Bot bot = new Bot();
	
	public LogicAI(Field field, boolean isgreen, int level) {
		super(field, isgreen);
		canInteract = false;
		type = PlayerDesc.PLAYER_TYPE_LOCAL_AI;
		this.level = level;
	}

	@Override
	public void doMove(int x0, int y0, int nextvalue) {
		Log.d("Proximity", "LogicAI doMove: " + x0 + ", " + y0 + " = " + nextvalue);
		Proximity.getInstance().onBeginTurn(this, x0, y0, nextvalue);
	}
	
	@Override
	public void onDoMove(int x0, int y0, int nextvalue) {
		Log.d("Proximity", "LogicAI onDoMove: " + x0 + ", " + y0 + " = " + nextvalue);
		Proximity.getInstance().onEndTurn(this, x0, y0, -1, 0);
	}
	
	@Override
	public void setCanDoMove() {
		canDoMove = true;
		bot.startServiceThread();
	}
	
	
	/**
	 * Plays value at (i, j) on a copy of fieldSrc and returns the scored copy; fieldSrc itself is
	 * not modified, because the constructor copies it into new cells.
	 */
	protected FieldState getPositionWeight(int i, int j, boolean isgreen, int value, int cx, int cy, CellInfo[][] fieldSrc) {
		FieldState state = new FieldState(cx, cy, fieldSrc);
		state.advance(null, i, j, value, isgreen, field.neighboringTerritory, field.enemyTerritory);
		state.calculate();
		return state;
	}

	private class MoveInfo {
		public int x, y;
		public int weight0, weight1;
		
		public MoveInfo(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Sorts best first. A most-armies game ranks by value lead and then count lead. A
	 * most-territory game ranks the other way round.
	 */
	public class MoveInfoComparator implements Comparator<MoveInfo> {
		@Override
		public int compare(MoveInfo object1, MoveInfo object2) {
			// Any game type other than most-territory takes the value-first branch.
			if (field.gameType() != Field.VICTORY_MOST_TERRITORY) {
				int d = object2.weight1 - object1.weight1;
				if (d == 0)
					d = object2.weight0 - object1.weight0; 
				return d;
			} else {
				int d = object2.weight0 - object1.weight0;
				if (d == 0)
					d = object2.weight1 - object1.weight1; 
				return d;
			}
		}		
	}

	private void makeMove() {
		// state0 is a fixed snapshot, and state1 is reset from it before each trial, so trial
		// moves never accumulate and its arrays are reused.
		FieldState state0 = new FieldState(field.state().cx, field.state().cy, field.state().field);
		FieldState state1 = new FieldState(field.state().cx, field.state().cy, field.state().field);
		ArrayList<MoveInfo> info = new ArrayList<MoveInfo>();

		for(int i = 0; i < state0.cx; i++)
			for(int j = 0; j < state0.cy; j++) 
				if (state0.field[i][j].value == -1) { // free
					state1.copy(state0.cx, state0.cy, state0.field); 
					state1.advance(null, i, j, field.moveValue(), field.moveIsGreen(), field.neighboringTerritory, field.enemyTerritory);
					state1.calculate();
					MoveInfo mi = new MoveInfo(i, j); 
					mi.weight0 = state1.weight0(field.moveIsGreen());
					mi.weight1 = state1.weight1(field.moveIsGreen());
					info.add(mi);
				}
		if (info.size() > 0) {
			// Shuffling first makes equally ranked moves come out in random order, because
			// Collections.sort is stable.
			Collections.shuffle(info);
			Collections.sort(info, new MoveInfoComparator());
			int idx = 0;
			// At level 0, half the time the second or third best move is taken, clamped to the
			// list, e.g. with two candidates idx 2 becomes 1.
			if (level == 0) {
				if ((Math.random() > 0.5)) {
					idx = (Math.random() > 0.5) ? 2 : 1;
					idx = Math.min(info.size() - 1, idx);
				}
			}
			doMove(info.get(idx).x, info.get(idx).y, -1);
		}
	}

	private class Bot extends BaseRunnable {
		/**
		 * Holding the monitor lets wait act as a timed pause. The loop runs until destroyed is
		 * set, and an interrupted wait or any throwable ends it and clears thread.
		 */
		public synchronized void run() {
			try {
				while(!destroyed) {
					if (!destroyed) {
						if (canDoMove) {
							// The flag is cleared here and again after makeMove, so calls made
							// during the pause are dropped and each accepted request yields one
							// move after 200 ms.
							canDoMove = false;
							try {
								wait(200);
							} catch (Exception e) {
								break;
							}
							makeMove();
							canDoMove = false;
						} else {
							try {
								wait(500);
							} catch (Exception e) {
								break;
							}
						}
					}
				}
			} catch(Throwable e) {
				
			}
			thread = null;
		}
	}
}
