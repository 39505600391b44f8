/*
 * End-to-end tests of network play. The app signs in to a local XMPP server, and a second account,
 * bob, is driven through Peer, which sends commands and awaits the status lines the app's side
 * sends him. The app is driven through the launcher, the lobby and LoginActivity, each built from
 * the Intent the previous screen recorded, with results handed back through receiveResult as
 * Android would. The service status is awaited as 3 after a sign-in and as 1 after a disconnect.
 * leave() signs bob out, turns auto-connect off, disconnects and destroys the service, so no
 * connection outlives a test.
 */
package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevo.Proximity.net.IConnectionServiceInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        // Failures while tearing down are swallowed, so the service is still destroyed when the
        // connection has already gone.
        try {
            service().setAutoConnect(false);
            service().disconnect();
        } catch (Exception e) {
        }
        Host.service.onDestroy();
    }

    private static IConnectionServiceInterface service() {
        // Wraps the binder anew on each call, so it always follows the service that the last
        // prepare() created.
        return IConnectionServiceInterface.Stub.asInterface(Host.service.getBinder());
    }

    private static int status() {
        try {
            // Remote exceptions become assertion errors, so the call can be used inside runUntil's
            // conditions.
            return service().status();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String alice = "alice@localhost";

    /** Whether an XMPP connection of this JVM still reads from its server. */
    private static boolean smackReading() {
        // Looks for threads named after Smack's packet reader. None left means every connection in
        // this JVM has stopped reading.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Smack Packet Reader"));
    }

    /** Proximity signed in by itself from the saved sign-in, then the lobby for a network player. */
    private WaitNetworkActivity openLobby(int landmass) {
        // Stored before the launch, so Proximity signs in by itself.
        Play.savedSignIn(alice, "alicepw");
        controller = Host.start();
        p = controller.get();
        // Allows up to 15 s for the real server's sign-in.
        Host.runUntil(15000, () -> status() == 3);
        Play.chooseRow(1, landmass);
        // Value 3 on the blue-player row is expected to send Proximity to the lobby, asserted
        // below, instead of starting a local game.
        Play.chooseRow(5, 3);
        Play.yes();
        Intent lobby = shadowOf(p).getNextStartedActivity();
        assertEquals(WaitNetworkActivity.class.getName(), lobby.getComponent().getClassName());
        // Paused, as Proximity would be while the lobby is in front.
        controller.pause();
        return Robolectric.buildActivity(WaitNetworkActivity.class, lobby).setup().get();
    }

    /** bob waits in the lobby on his settings; alice opens it from Proximity and is registered. */
    private WaitNetworkActivity lobbyWithBob(String bobSettings, int landmass, boolean autoAccept) throws Exception {
        bob = new Peer("bob@localhost", "bobpw");
        // bob registers in the lobby before alice opens it, so he is already there to be listed.
        bob.register(bobSettings);
        WaitNetworkActivity w = openLobby(landmass);
        ((CheckBox) w.findViewById(R.id.auto_accept)).setChecked(autoAccept);
        // The lobby's private isRegistered flag, read by reflection, shows when alice's
        // registration has gone through.
        Host.runUntil(15000, () -> (boolean) org.robolectric.util.ReflectionHelpers.getField(w, "isRegistered"));
        return w;
    }

    private static ListView list(WaitNetworkActivity w) {
        return (ListView) w.findViewById(R.id.ListView01);
    }

    /** Back in Proximity with the lobby's result, as Android returns it. */
    private void returnToProximity(WaitNetworkActivity w) {
        assertTrue(w.isFinishing());
        // Pairs the lobby's result code and data with the Intent that Proximity started for a
        // result.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, shadowOf(w).getResultCode(),
                shadowOf(w).getResultIntent());
        controller.resume();
    }

    private LoginActivity openAccount() {
        controller = Host.start();
        p = controller.get();
        shadowOf(p).clickMenuItem(R.id.account);
        Intent account = shadowOf(p).getNextStartedActivity();
        controller.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, account).setup().get();
        // The sign-in button exists only on the signed-out form, as the disconnect wait below also
        // relies on.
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
        // The wins view may not exist yet, hence the null check before reading its text.
        Host.runUntil(15000, () -> login.findViewById(R.id.wins) != null
                && ((TextView) login.findViewById(R.id.wins)).getText().toString().startsWith("Wins: "));
        assertTrue(((TextView) login.findViewById(R.id.looses)).getText().toString().matches("Losses: \\d+"));

        login.findViewById(R.id.button_stats).performClick();
        Intent stats = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, stats.getAction());
        // The stats button opens the stats site through ACTION_VIEW.
        assertTrue(stats.getData().toString().startsWith("http://stats.example/prxscores/"));

        login.findViewById(R.id.button_disconnect).performClick();
        // After a disconnect, the sign-in form returns and the status reads 1.
        Host.runUntil(5000, () -> login.findViewById(R.id.button_signinuser) != null);
        assertEquals(1, status());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndEmptyFieldsStartNothing() throws Exception {
        LoginActivity login = openAccount();
        // An empty password starts nothing: 500 ms later the status is still 1 and the form is
        // still shown.
        signIn(login, "alice@localhost", "");
        Host.run(500);
        assertEquals(1, status());
        assertTrue(login.findViewById(R.id.button_signinuser) != null);

        signIn(login, "alice@localhost", "wrong");
        // A wrong password must end in an error dialog that names the account, and the failed
        // connection's reader thread must then stop.
        Host.runUntil(15000, () -> Host.dialog() != null && Host.dialog().isShowing()
                && Host.message().contains("alice@localhost"));
        assertEquals(1, status());
        Host.runUntil(5000, () -> !smackReading());
    }

    @Test
    public void destroyedServiceClosesItsConnection() {
        Play.savedSignIn(alice, "alicepw");
        controller = Host.start();
        Host.runUntil(15000, () -> status() == 3);
        // Destroying the service must end its XMPP reader even while it is signed in.
        Host.service.onDestroy();
        Host.runUntil(5000, () -> !smackReading());
    }

    @Test
    public void lobbyListsPlayersWithStatsAndAnAcceptedInviteStartsTheGame() throws Exception {
        WaitNetworkActivity w = lobbyWithBob("10:12:1:1:0:2:0", 0, false);
        // Also waits for "Wins: ", so the row is read only after bob's stats have arrived.
        Host.runUntil(10000, () -> w.playersList.size() == 1 && Host.rows(list(w)).get(0).contains("Wins: "));
        assertTrue(Host.rows(list(w)).get(0), Host.rows(list(w)).get(0).matches(
                "bob / Wins: \\d+ / Defeats: \\d+ / wins by armies / land: some / own: no change / enemy: stronger"));

        // Clicking bob's row asks for confirmation first, and the positive button sends the
        // invite.
        list(w).performItemClick(null, 0, 0);
        Host.run(100);
        assertTrue(Host.message().contains("Invite bob@localhost"));
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        // bob sees the request with alice in locks= and replies with his own request. The app then
        // approves and sends him a ticket.
        bob.await("status=req-received locks=" + Peer.b64(alice));
        bob.send("invite cmd action=request to=" + Peer.b64(alice));
        String approved = bob.await("status=req-approved");
        Host.runUntil(5000, w::isFinishing);

        // The lobby finishes with result code 2, the opponent and a ticket, and that ticket must
        // be the one bob received.
        assertEquals(2, shadowOf(w).getResultCode());
        Intent result = shadowOf(w).getResultIntent();
        assertEquals("bob@localhost", result.getStringExtra("opponent"));
        assertTrue(approved.endsWith("ticket=" + result.getStringExtra("ticket")));
        returnToProximity(w);
        // Once the result is back, Proximity's settings name bob as the opponent.
        assertEquals("bob@localhost", p.settings().opponent);
    }

    @Test
    public void receivedInviteRingsAndOffersRejectAndARejectionIsShown() throws Exception {
        WaitNetworkActivity w = lobbyWithBob("10:12:0:0:2:2:0", 0, false);
        bob.send("invite cmd action=request to=" + Peer.b64(alice));
        Host.runUntil(5000, () -> Host.message().contains("bob@localhost invites you"));
        Vibrator vibrator = (Vibrator) w.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        // An incoming invite rings with a six-entry vibration pattern.
        Host.runUntil(3000, () -> shadowOf(vibrator).getPattern() != null && shadowOf(vibrator).getPattern().length == 6);
        // Rejecting sends bob req-rejected naming alice.
        Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        bob.await("status=req-rejected locks=" + Peer.b64(alice));

        // Then the other way round: alice invites, bob rejects, and the app must report the
        // rejection.
        Host.runUntil(10000, () -> w.playersList.size() == 1);
        list(w).performItemClick(null, 0, 0);
        Host.run(100);
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bob.await("status=req-received");
        bob.send("invite cmd action=reject to=" + Peer.b64(alice));
        Host.runUntil(5000, () -> Host.message().equals("bob@localhost rejected the invitation."));
    }

    /**
     * Captures the x,y cell after request= or answer= in play messages.
     */
    private static final Pattern CELL = Pattern.compile("(?:request|answer)=(\\d+),(\\d+)");

    /** With auto-accept on, bob's invite starts a game at once; bob's side syncs and keeps the free cells. */
    private List<int[]> autoAcceptedGame(int landmass) throws Exception {
        // With auto-accept on, bob's request is approved without a dialog and the lobby closes by
        // itself.
        WaitNetworkActivity w = lobbyWithBob("10:12:0:0:2:2:0", landmass, true);
        bob.send("invite cmd action=request to=" + Peer.b64(alice));
        // Cuts everything up to ticket=, leaving only the ticket value.
        String ticket = bob.await("status=req-approved").replaceAll(".*ticket=", "");
        Host.runUntil(5000, w::isFinishing);
        returnToProximity(w);
        // bob asks the game proxy for the current state, and the reply carries the board after
        // field=.
        bob.send("proxy cmd ticket=" + ticket + " sync");
        String sync = bob.await("field=");
        // the free cells of the lobby's board, once the app shows the same board
        String[] rows = inflate(sync.replaceAll(".*field=", "").replaceAll(" .*", "")).split(";");
        List<int[]> free = new ArrayList<>();
        for (int y = 0; y < rows.length; y++) {
            String[] cells = rows[y].split(",");
            for (int x = 0; x < cells.length; x++)
                if (cells[x].equals("-1"))
                    free.add(new int[] {x, y});
        }
        // Moves begin only once the app's view reports readyStatus 1 and shows as many free cells
        // as the sync.
        Host.runUntil(10000, () -> Play.view(p).readyStatus() == 1 && Play.state(p).freeCells() == free.size());
        // Kept for the game test, which plays on from the sync message.
        this.ticket = ticket;
        this.sync = sync;
        return free;
    }

    private String ticket, sync;

    private static String inflate(String base64) throws Exception {
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        inflater.setInput(java.util.Base64.getDecoder().decode(base64));
        // One inflate call into a 2048-byte buffer, and the text length is whatever that call
        // returns.
        byte[] out = new byte[2048];
        return new String(out, 0, inflater.inflate(out));
    }

    @Test
    public void networkGameIsPlayedOnBothSidesToTheEndAndCounted() throws Exception {
        List<int[]> free = autoAcceptedGame(2);
        // Landmass 2 leaves 70 free cells, matching 120 - 50 in the local tests.
        assertEquals(70, free.size());
        int bobMoves = 0;
        // Starts from the sync message, then takes each play message bob receives in turn.
        for (String msg = sync; ; msg = bob.await("play cmd")) {
            Matcher m = CELL.matcher(msg);
            // Each message's cell is removed from bob's free list, whichever side played it.
            if (m.find())
                free.removeIf(c -> c[0] == Integer.parseInt(m.group(1)) && c[1] == Integer.parseInt(m.group(2)));
            if (free.isEmpty())
                break;
            // turn= carries the Base64 of the mover's JID.
            boolean bobsTurn = msg.contains("turn=" + Peer.b64("bob@localhost"));
            if (bobsTurn) {
                // bob plays from the front of the free list and the app from the back, so they
                // never pick the same cell.
                int[] c = free.get(0);
                int before = Play.filled(p);
                bob.send("proxy cmd ticket=" + ticket + " request=" + c[0] + "," + c[1]);
                // Only bob's first move is awaited on the app's board. Later moves are followed
                // through the play messages.
                if (bobMoves++ == 0)
                    Host.runUntil(5000, () -> Play.filled(p) > before);
            } else {
                int[] c = free.get(free.size() - 1);
                // The app moves only when green is to move and the field has stopped processing.
                Host.runUntil(10000, () -> Play.greenToMove(p)
                        && !(boolean) org.robolectric.util.ReflectionHelpers.getField(Play.field(p), "processing"));
                Play.keysToCell(p, c[0], c[1]);
            }
        }
        Host.runUntil(10000, () -> Host.dialog() != null && Host.dialog().findViewById(R.id.text_endcondition) != null);
        assertEquals("bob", ((TextView) Host.dialog().findViewById(R.id.blue_name)).getText().toString());
        // After the end, no cell is free, and the server's stats for bob must show a non-zero
        // first number after his JID.
        assertEquals(0, Play.state(p).freeCells());
        bob.send("player_stat cmd info=1 list=" + Peer.b64("bob@localhost"));
        assertTrue(new String(java.util.Base64.getDecoder().decode(bob.await("player_stat ack 0").replaceAll(".*stats=", "")))
                .matches("bob@localhost:[1-9]\\d*:\\d+:\\d+"));
    }

    @Test
    public void opponentLeavingShowsOpponentLost() throws Exception {
        autoAcceptedGame(0);
        // Nulled so that leave() does not sign bob out a second time. If it is green's turn, a
        // move is made so the app notices his absence.
        bob.leave();
        bob = null;
        if (Play.greenToMove(p)) {
            int[] c = Play.freeCell(p);
            Play.keysToCell(p, c[0], c[1]);
        }
        Host.runUntil(15000, () -> Host.message().equals("The opponent has left the game."));
    }

    @Test
    public void savedSignInReconnectsOnResumeAndAFailedOneOffersRetry() throws Exception {
        Play.savedSignIn(alice, "alicepw");
        controller = Host.start();
        Host.runUntil(15000, () -> status() == 3);
        service().disconnect();
        // A disconnect brings the status down to 1 before the pause.
        Host.runUntil(5000, () -> status() == 1);
        controller.pause();
        // remember-me is off: the password stays in memory only
        assertEquals("", controller.get().getPreferences(android.content.Context.MODE_PRIVATE).getString("password", null));
        // Resume signs in again with the password held in memory.
        controller.resume();
        Host.runUntil(15000, () -> status() == 3);
        service().disconnect();
        // Destroyed so that the next start builds a new activity using the wrong saved password.
        controller.pause().stop().destroy();

        Play.savedSignIn(alice, "wrong");
        controller = Host.start();
        Host.runUntil(15000, () -> Host.message().equals("Could not connect as alice@localhost."));
        // A failed automatic sign-in shows the error and turns the service's autoConnect off.
        // Pressing positive to retry must turn it back on.
        assertEquals(false, org.robolectric.util.ReflectionHelpers.getField(Host.service, "autoConnect"));
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertEquals(true, org.robolectric.util.ReflectionHelpers.getField(Host.service, "autoConnect"));
    }
}
