/*
 * Holds a player's profile and statistics as public fields, with helpers that shorten a jid to its
 * name part or drop its resource part.
 */
package com.sellevo.Proximity;

public class PlayerInfoItem {
	public String name = "";
	public String jid = "";
	public String registered = "";
	public int auto_accept = 0;
	/**
	 * Counters and the values below start at -1 rather than 0.
	 */
	public int total_games = -1;
	public int total_wins = -1;
	public int total_defeats = -1;

	public int cx = -1;
	public int cy = -1;
	public int victoryCondition = -1;
	public int landmass = -1;
	public int neighboringTerritory = -1;
	public int enemyTerritory = -1;
	
	public String login() {
		return jidName(jid);
	}

	/**
	 * Example: "user@host/res" gives "user"; jidNoRes on the same jid gives "user@host".
	 */
	public static String jidName(String jid) {
		int idx = jid.indexOf('@');
		if (idx != -1)
			return jid.substring(0, idx);
		else
			return jid;
	}

	public static String jidNoRes(String jid) {
		int idx = jid.indexOf('/');
		if (idx != -1)
			return jid.substring(0, idx);
		else
			return jid;
	}
}
