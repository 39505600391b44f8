/*
 * Robolectric tests of the launch and the menu. Launching the launcher activity through Host must
 * leave the new-game dialog showing with six setting rows. The about, help and options menu items
 * must each start their activity. openFromMenu clicks a menu item and returns the Intent that the
 * shadow recorded, and each test builds the activity from that Intent to look at its views.
 */
package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher activity opens with the new-game dialog, and the menu's screens open. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsNewGameDialogWithSixRows() {
        Host.start();
        Host.run(500);
        assertTrue(Host.dialog().isShowing());
        assertEquals(6, Host.rows(Host.list(Host.dialog())).size());
        // Host.rows joins a row's text views with " / ", so row 4 reads as label, then value.
        assertEquals("Green player / Human: Player", Host.rows(Host.list(Host.dialog())).get(4));
    }

    private Intent openFromMenu(Proximity p, int item) {
        shadowOf(p).clickMenuItem(item);
        // The shadow records started activities without launching them, so a null here means the
        // item started nothing.
        Intent next = shadowOf(p).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void aboutHelpAndOptionsOpenFromTheMenu() {
        Proximity p = Host.start().get();

        Intent about = openFromMenu(p, R.id.about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Built from the recorded Intent, because the menu click only queued it.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.version)).getText().toString());
        a.findViewById(R.id.button_other_apps).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The other-apps button is expected to fire ACTION_VIEW on a market search URI, which the
        // shadow records instead of resolving.
        assertTrue(market.getData().toString().startsWith("market://search"));

        Intent help = openFromMenu(p, R.id.help);
        Activity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(h.getWindow().getDecorView().findViewById(android.R.id.content) != null);

        Intent options = openFromMenu(p, R.id.options);
        assertEquals(OptionsActivity.class.getName(), options.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(OptionsActivity.class, options).setup().get()
                .findViewById(R.id.use_vibrator));
    }
}
