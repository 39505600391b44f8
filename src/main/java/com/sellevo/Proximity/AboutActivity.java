/*
 * Shows the about screen: the app version is filled into a localized format string, and a button
 * sends a market search intent listing the publisher's other apps. On small displays the window
 * also goes fullscreen.
 */
package com.sellevo.Proximity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //--- request the window without a title ---
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about_view);

        TextView tv = (TextView) findViewById(R.id.version);
        // The version_string resource is a format pattern, and Proximity's version() fills its
        // placeholder.
        tv.setText(String.format(Messages.get(R.string.version_string), Proximity.getInstance().version()));

        if (isLDPI()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Button button = (Button) findViewById(R.id.button_other_apps);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("market://search?q=pub:\"Sample Studio\"");

                // ACTION_VIEW with a market URI lets the system choose which installed app handles
                // the search.
                Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });

    }

    /**
     * The display counts as small when either side is at or under its limit. A 240x400 display
     * passes on width, while 320x480 fails both tests.
     */
    public boolean isLDPI(){
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();

        return width <= 240 || height <= 320;
    }
}
