/*
 * Single callback that reports a player's move and may throw RemoteException.
 */
package com.sellevo.Proximity.logic;

import android.os.RemoteException;

public interface IField {
	void onMove(Logic master, int prevx, int prevy, int prevValue, int nextTurn) throws RemoteException;
}
