/*
 * Renders one row per waiting network player into the levellistrow layout. Each row reads its
 * PlayerInfoItem from the activity's playersList by position, so that list and the one given to
 * the constructor are expected to hold the same entries. A player whose total_games is negative
 * makes the row ask the activity for statistics through queryInfoFor, and the row shows blanks
 * until they arrive. The four game settings are turned into short labels by titleByID and placed
 * into format strings.
 */
package com.sellevo.Proximity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellevo.Proximity.logic.Field;

import java.util.ArrayList;

public class WaitNetworkListAdapter extends ArrayAdapter<PlayerInfoItem>  {
	/**
	 * Held as the concrete activity rather than a plain Context, so getView can read playersList
	 * and call queryInfoFor.
	 */
	private WaitNetworkActivity mContext;

	public WaitNetworkListAdapter(WaitNetworkActivity context, int textViewResourceId, ArrayList<PlayerInfoItem> items) {
		super(context, textViewResourceId, items);
		
		mContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row is reused as it is, and only a missing one is inflated, without a parent,
		// so every view below must be set again to overwrite old contents.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.levellistrow, null);
		}
		PlayerInfoItem i = mContext.playersList.get(position);
		if (i != null) {
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.LinearLayout03); 
			// A non-zero auto_accept highlights the row with a fixed colour, while 0 clears the
			// background that a recycled row may still carry.
			ll.setBackgroundColor(i.auto_accept != 0 ? 0xff00aa00 : 0);
			
			((TextView)v.findViewById(R.id.username)).setText(i.login());
			// This runs on every bind while total_games stays negative, so the activity may be
			// asked more than once for the same row.
			if (i.total_games < 0)
				mContext.queryInfoFor(position);
			// The count is tested again rather than with else, so if queryInfoFor has already set
			// it, the figures appear in this same pass.
			if (i.total_games >= 0) {
				((TextView)v.findViewById(R.id.total_games)).setText(String.format(Messages.get(R.string.total_games_fmt), i.total_wins));
				((TextView)v.findViewById(R.id.typed_games)).setText(String.format(Messages.get(R.string.typed_games_fmt), i.total_defeats));
			} else {
				((TextView)v.findViewById(R.id.total_games)).setText("");
				((TextView)v.findViewById(R.id.typed_games)).setText("");
			}
			
			// An unknown setting value yields an empty label, leaving only the format text.
			String msg1 = String.format(Messages.get(R.string.player_fmt_1), titleByID(Proximity.VICTORY_CONDITION, i.victoryCondition));
			String msg2 = String.format(Messages.get(R.string.player_fmt_2), titleByID(Proximity.LANDMASS, i.landmass));
			String msg3 = String.format(Messages.get(R.string.player_fmt_3), titleByID(Proximity.NEIGHBORING_TERRITORY, i.neighboringTerritory));
			String msg4 = String.format(Messages.get(R.string.player_fmt_4), titleByID(Proximity.ENEMY_TERRITORY, i.enemyTerritory));
			
			((TextView)v.findViewById(R.id.victory_condition)).setText(msg1);
			((TextView)v.findViewById(R.id.landmass)).setText(msg2);
			((TextView)v.findViewById(R.id.neighboring_territory)).setText(msg3);
			((TextView)v.findViewById(R.id.enemy_territory)).setText(msg4);
		}
		return v;
	}

	
	/**
	 * The id picks the setting and the value picks its option. An unknown id or value gives an
	 * empty string. The two territory settings share the same labels.
	 */
	private String titleByID(int id, int value) {
		switch(id) {
		case Proximity.VICTORY_CONDITION:
			switch(value) {
			case Field.VICTORY_MOST_TERRITORY: return Messages.get(R.string.wins_most_count_small);
			case Field.VICTORY_MOST_ARMIES: return Messages.get(R.string.wins_most_army_small);
			default: return "";
			}
		case Proximity.LANDMASS:
			switch(value) {
			case Field.LANDMASS_ALL: return Messages.get(R.string.landmass_all_small);
			case Field.LANDMASS_SOME: return Messages.get(R.string.landmass_some_small);
			case Field.LANDMASS_MOST: return Messages.get(R.string.landmass_most_small);
			default: return "";
			}
		case Proximity.NEIGHBORING_TERRITORY:
			switch(value) {
			case Field.TERRITORY_NOCHANGE: return Messages.get(R.string.no_change_small);
			case Field.TERRITORY_WEAKEN: return Messages.get(R.string.weaken_small);
			case Field.TERRITORY_STRENGTHEN: return Messages.get(R.string.strengthen_small);
			default: return "";
			}
		case Proximity.ENEMY_TERRITORY:
			switch(value) {
			case Field.TERRITORY_NOCHANGE: return Messages.get(R.string.no_change_small);
			case Field.TERRITORY_WEAKEN: return Messages.get(R.string.weaken_small);
			case Field.TERRITORY_STRENGTHEN: return Messages.get(R.string.strengthen_small);
			default: return "";
			}
		}
		return "";
	}	
}
