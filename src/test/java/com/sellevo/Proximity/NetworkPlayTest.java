package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sellevo.Proximity.net.IConnectionServiceInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Network play against prosody and the lobby bot stand-in (stubs/xmpp/xmpp.sh start): the app on
 * one side, a Smack client on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPlayTest {
    private ActivityController<Proximity> controller;
    private Proximity p;
    private Peer bob;

    @After
    public void leave() {
        if (bob != null)
            bob.leave();
        try {
            service().disconnect();
        } catch (Exception e) {
        }
    }

    private static IConnectionServiceInterface service() {
        return IConnectionServiceInterface.Stub.asInterface(Host.service.getBinder());
    }

    private static int status() throws Exception {
        return service().status();
    }

    private LoginActivity openAccount() {
        controller = Host.start();
        p = controller.get();
        shadowOf(p).clickMenuItem(R.id.account);
        Intent account = shadowOf(p).getNextStartedActivity();
        controller.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, account).setup().get();
        Host.runUntil(3000, () -> login.findViewById(R.id.button_signinuser) != null);
        return login;
    }

    private static void signIn(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button_signinuser).performClick();
    }

    @Test
    public void accountSignsInShowsStatsAndDisconnects() throws Exception {
        LoginActivity login = openAccount();
        signIn(login, "alice@localhost", "alicepw");
        Host.runUntil(15000, () -> login.findViewById(R.id.wins) != null
                && ((TextView) login.findViewById(R.id.wins)).getText().toString().startsWith("Wins: "));
        assertEquals("Losses: 0", ((TextView) login.findViewById(R.id.looses)).getText().toString());

        login.findViewById(R.id.button_stats).performClick();
        Intent stats = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, stats.getAction());
        assertTrue(stats.getData().toString().startsWith("http://stats.example/prxscores/"));

        login.findViewById(R.id.button_disconnect).performClick();
        Host.runUntil(5000, () -> login.findViewById(R.id.button_signinuser) != null);
        assertEquals(1, status());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndEmptyFieldsStartNothing() throws Exception {
        LoginActivity login = openAccount();
        signIn(login, "alice@localhost", "");
        Host.run(500);
        assertEquals(1, status());
        assertTrue(login.findViewById(R.id.button_signinuser) != null);

        signIn(login, "alice@localhost", "wrong");
        Host.runUntil(15000, () -> Host.dialog() != null && Host.dialog().isShowing()
                && String.valueOf(((ShadowAlertDialog) Shadow.extract(Host.dialog())).getMessage()).contains("alice@localhost"));
        assertEquals(1, status());
    }
}
