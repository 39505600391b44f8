/*
 * Renders player rows for a list. Each row shows an entry's key as the player name and, through
 * Proximity.titleByID, a title for its value. Green and blue player values get a matching
 * background, and every other value gets a transparent one.
 */
package com.sellevo.Proximity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class NewGameLVAdapter extends ArrayAdapter<Proximity.NewGameEntry>{

    private ArrayList<Proximity.NewGameEntry> items;

    private Proximity mContext;

    public NewGameLVAdapter(Proximity context, int textViewResourceId, ArrayList<Proximity.NewGameEntry> items) {
        super(context, textViewResourceId, items);
        mContext = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused, and a new one is inflated only when none is offered.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.playerlistrow, null);
        }

        TextView tt = (TextView) v.findViewById(R.id.player);
        // The same position indexes the list passed to the constructor, so that list and the
        // adapter's contents must match.
        tt.setText(items.get(position).key);

        TextView tt2 = (TextView) v.findViewById(R.id.level);
        tt2.setText(mContext.titleByID(items.get(position).value));
        LinearLayout ll = (LinearLayout)v.findViewById(R.id.LinearLayout03);
        if (items.get(position).value == Proximity.PLAYER_GREEN){
            // Colors are ARGB: opaque green, opaque blue, and fully transparent. The transparent
            // case must be set explicitly because a recycled row keeps its previous background.
            ll.setBackgroundColor(0xFF00AA00);
        }else if (items.get(position).value == Proximity.PLAYER_BLUE){
            ll.setBackgroundColor(0xFF0000AA);
        }else{
            ll.setBackgroundColor(0x00000000);
        }


        return v;
    }
}
