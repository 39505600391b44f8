/*
 * Shows the static help layout in a window without a title, and makes it fullscreen on small
 * displays.
 */
package com.sellevo.Proximity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class HelpActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //--- request the window without a title ---
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.help_view);

        if (isLDPI()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    /**
     * The display is small when its width is 240 or less or its height is 320 or less; either one
     * is enough.
     */
    public boolean isLDPI(){
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();

        return width <= 240 || height <= 320;
    }

}
