/*
 * Launches the whole app once under Robolectric with a local stats server, runs the main looper
 * for the proximity.run system property in milliseconds (3000 by default), prints the title and
 * rows of any open dialog, saves the screen to an image and prints how many stats records arrived.
 */
package com.sellevo.Proximity;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start of the program: Proximity launched under Robolectric with the host's part from Host.
 * Run it with: mvn -q test -Dtest=ProximityStart
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityStart {
    @Test
    public void start() throws Exception {
        // The server listens on the port pointStatsHere hands back, the one the app sends stats
        // to.
        server.StatsServer stats = server.StatsServer.start(Host.pointStatsHere());
        Host.start();
        Host.run(Long.getLong("proximity.run", 3000));
        AlertDialog dialog = Host.dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle());
            ListView list = Host.list(dialog);
            if (list != null)
                for (String row : Host.rows(list))
                    System.out.println("  " + row);
        }
        Host.saveScreen("screen.png");
        System.out.println("Screen saved to target/screen.png");
        System.out.println("Stats records received: " + stats.records().size());
    }
}
