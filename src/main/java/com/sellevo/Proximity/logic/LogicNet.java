/*
 * Remote player driven by text messages. onDoMove sends the chosen cell over the connection
 * service and sets a 7-second answer deadline that check enforces. onNetPlayMessage parses an
 * incoming message into name=value tags, works out from the base64 turn tag whether the local user
 * moves next, and hands board, request and answer tags to their handlers.
 */
package com.sellevo.Proximity.logic;

import android.util.Log;

import com.sellevo.Proximity.PlayerDesc;
import com.sellevo.Proximity.Proximity;
import com.sellevo.Proximity.net.Base64;
import com.sellevo.Proximity.net.ConnectionService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A remote player: moves arrive as network messages. It is a network player and user input is
 * disabled.
 */
public class LogicNet extends Logic {
	public String jid = "";
	private boolean isMyTurn = false;
	/**
	 * 0 means no answer is awaited; otherwise this is the wall-clock time in milliseconds after
	 * which check reports onReady(2).
	 */
	private long waitAnswerAt = 0;


	public LogicNet(Field field, boolean isgreen, String jid) {
		super(field, isgreen);
		canInteract = false;
		type = PlayerDesc.PLAYER_TYPE_NETWORK;
		this.jid = jid;
	}

	@Override
	public void doMove(int x0, int y0, int nextvalue) {
		Log.d("Proximity", "LogicNet doMove: " + x0 + ", " + y0 + " = " + nextvalue);
		Proximity.getInstance().onBeginTurn(this, x0, y0, nextvalue);
	}
	
	@Override
	public void onDoMove(int x0, int y0, int nextvalue) {
		Log.d("Proximity", "LogicNet onDoMove: " + x0 + ", " + y0 + " = " + nextvalue);
		try {
			Proximity i = Proximity.getInstance();
			// The request carries only the cell, e.g. "request=3,4". Nothing is applied here,
			// because onEndTurn runs only when an answer message arrives.
			i.service().sendMessage(i.settings().ticket, String.format("request=%d,%d", x0, y0));
			waitAnswerAt = System.currentTimeMillis() + 7000;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed send is reported as onReady(2), the same as a missed deadline.
			field.onReady(2);
		}
	}
	
	@Override
	public void setCanDoMove() {
	}


	public void onNetPlayMessage(String message) throws Exception {
		HashMap<String, String> tags = new HashMap<String, String> ();
		// Each space-separated token becomes a tag. A token without '=' maps to an empty value,
		// and a repeated name keeps its last value, e.g. "request=3,4 value=5" maps request to
		// "3,4" and value to "5".
		ArrayList<String> cmds = ConnectionService.splitStringByWS(message, ' ');
		for(int i = 0; i < cmds.size(); i++) {
			String t = cmds.get(i);
			int idx = t.indexOf('=');
			if (idx == -1) {
				tags.put(t, "");
			} else {
				String hn = t.substring(0, idx);
				String hv = t.substring(idx + 1);
				tags.put(hn, hv);
			}
		}
		if (!tags.containsKey("turn")) throw new Exception("Not found turn in play command"); 
		String turnJid = new String(Base64.decode(tags.get("turn")));
		String turn = turnJid;
		// Only the part before '@' is compared, ignoring case, so "player@host" and "PLAYER"
		// match.
		int idx = turn.indexOf("@");
		if (idx != -1)
			turn = turn.substring(0, idx);
		idx = Proximity.getInstance().settings().username.indexOf("@");
		String username = Proximity.getInstance().settings().username; 
		if (idx != -1)
			username = username.substring(0, idx);
		isMyTurn = username.equalsIgnoreCase(turn);
		if (!isMyTurn) jid = turnJid;
		int uturn;
		// uturn is 2 when the colour flag and isMyTurn agree and 1 otherwise, e.g. a green player
		// whose turn it is gets 2.
		if (isgreen()) {
			uturn = isMyTurn ? 2 : 1; 
		} else {
			uturn = isMyTurn ? 1 : 2;
		}
		Log.d("Proximity", "turn=" + turn + " ticket=" + Proximity.getInstance().settings().ticket);
		boolean yoursgreen = Integer.parseInt(tags.get("yoursgreen")) != 0; 
		// The three handlers are tested separately, so one message holding field, request and
		// answer tags runs all of them in that order.
		if (tags.containsKey("yoursgreen") && tags.containsKey("field") && tags.containsKey("nextvalue") ) {
			String gameinfo = tags.containsKey("gameinfo") ? tags.get("gameinfo") : ""; 
			onNetPlayField(tags.get("field"), Integer.parseInt(tags.get("nextvalue")), uturn, yoursgreen, gameinfo);
		}
		if (tags.containsKey("yoursgreen") && tags.containsKey("request") && tags.containsKey("value") && tags.containsKey("nextvalue") ) {
			onNetPlayRequest(tags.get("request"), Integer.parseInt(tags.get("value")), Integer.parseInt(tags.get("nextvalue")), yoursgreen);
		}
		if (tags.containsKey("yoursgreen") && tags.containsKey("answer") && tags.containsKey("nextvalue") ) { 
			onNetPlayAnswer(tags.get("answer"), Integer.parseInt(tags.get("nextvalue")), uturn, yoursgreen);
		}
	}
	
	private void onNetPlayField(String sfield, int nextvalue, int uturn, boolean yoursgreen, String gameinfo) throws Exception {
		field.fieldFromString(sfield, nextvalue, uturn, yoursgreen, gameinfo);
		waitAnswerAt = 0;
		field.onReady(1);
	}
	
	@Override
	public void check(long now) {
		// The deadline is re-armed, so onReady(2) repeats every 7 seconds until an answer or a
		// board clears it.
		if (waitAnswerAt > 0 && waitAnswerAt < System.currentTimeMillis()) {
			waitAnswerAt = System.currentTimeMillis() + 7000;
			field.onReady(2);
		}
	}
	
	private void onNetPlayAnswer(String answer, int nextvalue, int uturn, boolean yoursgreen) { 
		// The deadline is cleared even when the answer is malformed. Only an "x,y" pair with
		// exactly two parts reaches onEndTurn, with the received next value and turn.
		waitAnswerAt = 0;
		ArrayList<String> cs = ConnectionService.splitStringByWS(answer, ',');
		if (cs.size() == 2) {
			int x = Integer.parseInt(cs.get(0));
			int y = Integer.parseInt(cs.get(1));
			Log.d("Proximity", "Answer x=" + x + ", y=" + y  + " nextvalue=" + nextvalue);
			Proximity.getInstance().onEndTurn(this, x, y, nextvalue, uturn);
		}
	}

	private void onNetPlayRequest(String request, int value, int nextvalue, boolean yoursgreen) {
		ArrayList<String> cs = ConnectionService.splitStringByWS(request, ',');
		if (cs.size() == 2) {
			int x = Integer.parseInt(cs.get(0));
			int y = Integer.parseInt(cs.get(1));
			Log.d("Proximity", "Request x=" + x + ", y=" + y + " nextvalue=" + nextvalue);
			// Out-of-range cells are dropped silently, and an accepted request starts the turn
			// through doMove with the received next value.
			if (x >= 0 && y >= 0 && x < field.cx() && y < field.cy())
				doMove(x, y, nextvalue);
		}
	}	
}
