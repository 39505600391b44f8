/*
 * Describes one player by side flag, kind (local, network or local AI), jid and AI level, all as
 * public fields. asString and parsePlayerDesc convert a descriptor to and from a colon-separated
 * string, and asJSON gives the same four values as a JSON object. The display methods turn type
 * and level into localized text through Messages, and the local player's name comes from the
 * Proximity settings.
 */
package com.sellevo.Proximity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerDesc {

	/**
	 * Type codes are stored in type and select the branches of the display methods; asString
	 * writes them as decimal numbers.
	 */
	public static final int PLAYER_TYPE_LOCAL = 1;
	public static final int PLAYER_TYPE_NETWORK = 2;
	public static final int PLAYER_TYPE_LOCAL_AI = 3;

	/**
	 * Level codes, used by the AI branch of description and by both level-string methods.
	 */
	public static final int PLAYER_LEVEL_EASY = 0;
	public static final int PLAYER_LEVEL_NORMAL = 1;

	public boolean isgreen;

	/**
	 * Starts empty rather than null, so a default descriptor serializes with an empty field
	 * between the second and third colons.
	 */
	public String jid = "";
	public int type = PLAYER_TYPE_LOCAL;
	public int level = PLAYER_LEVEL_EASY;

	public PlayerDesc() {

	}

	/**
	 * Copies all four fields; clone relies on this constructor.
	 */
	public PlayerDesc(PlayerDesc rhs) {
		jid = rhs.jid;
		isgreen = rhs.isgreen;
		type = rhs.type;
		level = rhs.level;
	}

	@Override
	public PlayerDesc clone() {
		return new PlayerDesc(this);
	}

	public PlayerDesc(boolean green) {
		isgreen = green;
	}

	public PlayerDesc(boolean green, int type) {
		this.isgreen = green;
		this.type = type;
	}

	public PlayerDesc(boolean aIsGreen, int aType, String aJid, int aLevel) {
		isgreen = aIsGreen;
		type = aType;
		jid = aJid;
		level = aLevel;
	}

	/**
	 * Example: type 2, isgreen true, jid "bob@host", level 0 gives "2:true:bob@host:0", which
	 * parsePlayerDesc reads back.
	 */
	public String asString() {
		// serialize PlayerDesc as :
		// type + ":" + isgreen + ":" + jid + ":" + level
		StringBuilder sb = new StringBuilder(Integer.toString(type));
		sb.append(":").append(Boolean.toString(isgreen));
		sb.append(":").append(jid);
		sb.append(":").append(Integer.toString(level));
		return sb.toString();
	}

	/**
	 * Keys match the field names; type and level are stored as numbers and isgreen as a boolean.
	 */
	public JSONObject asJSON() throws JSONException {
		JSONObject o = new JSONObject();

		o.put("type", type);
		o.put("isgreen", isgreen);
		o.put("jid", jid);
		o.put("level", level);

		return o;
	}

	static public PlayerDesc parsePlayerDesc(String in) {
		Log.d("Proximity", String.format("Parsing %s", in));

		PlayerDesc pd = new PlayerDesc();

		// The first three colons split the fields, and everything after the third is the level.
		// Example "3:false::1": idx0=1, idx1=7, idx2=8, giving type 3, isgreen false, empty jid,
		// level 1.
		int idx0 = in.indexOf(':');
		int idx1 = in.indexOf(':', idx0 + 1);
		int idx2 = in.indexOf(':', idx1 + 1);

		pd.type = Integer.parseInt(in.substring(0, idx0));
		// Boolean.parseBoolean yields true only for "true" in any case; any other text gives
		// false, while a non-numeric type or level throws NumberFormatException.
		pd.isgreen = Boolean.parseBoolean(in.substring(idx0 + 1, idx1));

		pd.jid = in.substring(idx1 + 1, idx2);

		pd.level = Integer.parseInt(in.substring(idx2 + 1));
		return pd;
	}

	// name of player
	public String playerNameAsString() {
		// AI and unknown types fall through and return the empty string.
		String ret = "";
		switch (type) {
		case PlayerDesc.PLAYER_TYPE_LOCAL:
			if (Proximity.getInstance().settings().usernameShort().equals(""))
				ret = Messages.get(R.string.local_user);
			else
				ret = Proximity.getInstance().settings().usernameShort();
			break;
		case PLAYER_TYPE_NETWORK:
			// Keeps the part before '@', e.g. "bob@host" gives "bob"; a jid without '@' is shown
			// whole.
			int idx = jid.indexOf("@");
			if (idx != -1)
				ret = jid.substring(0, idx);
			else
				ret = jid;
			break;
		}

		return ret;
	}

	// type of player
	public String playerTypeAsString() {
		// An unknown type returns the empty string.
		String ret = "";
		switch (type) {
		case PlayerDesc.PLAYER_TYPE_LOCAL:
			ret = Messages.get(R.string.player_local);
			break;
		case PlayerDesc.PLAYER_TYPE_NETWORK:
			ret = Messages.get(R.string.player_network);
			break;
		case PlayerDesc.PLAYER_TYPE_LOCAL_AI:
			ret = Messages.get(R.string.player_phone_ai);
			break;
		}

		return ret;
	}

	public String playerLevelAsString() {
		// An unknown level returns the empty string, as does playerLevelAsStringShort.
		String ret = "";
		switch (level) {
		case PlayerDesc.PLAYER_LEVEL_EASY:
			ret = Messages.get(R.string.player_level_easy);
			break;
		case PlayerDesc.PLAYER_LEVEL_NORMAL:
			ret = Messages.get(R.string.player_level_normal);
			break;
		}

		return ret;
	}

	public String playerLevelAsStringShort() {
		String ret = "";
		switch (level) {
		case PlayerDesc.PLAYER_LEVEL_EASY:
			ret = Messages.get(R.string.player_level_easy_shrt);
			break;
		case PlayerDesc.PLAYER_LEVEL_NORMAL:
			ret = Messages.get(R.string.player_level_normal_shrt);
			break;
		}

		return ret;
	}

	/**
	 * Example: a local player reads "type: name", an AI reads "type (level)", and a network player
	 * shows only its type label.
	 */
	public String description() {
		String ret = "";

		switch (type) {
		case PlayerDesc.PLAYER_TYPE_LOCAL:
			ret = playerTypeAsString() + ": " + playerNameAsString();
			break;
		case PlayerDesc.PLAYER_TYPE_NETWORK:
			ret = playerTypeAsString();
			break;
		case PlayerDesc.PLAYER_TYPE_LOCAL_AI:
			ret = playerTypeAsString() + " (" + playerLevelAsString() + ")";
			break;
		default:

			ret = playerTypeAsString();
		}

		return ret;
	}
}
