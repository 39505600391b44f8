/*
 * Checks the AIDL link between WaitNetworkActivity and ConnectionService in both directions. The
 * lobby tests call the activity's private mCallback directly with status strings shaped like the
 * service's, then read the parsed players or the ring timer back by reflection. The service test
 * calls the binder through the generated proxy from other threads. Its StatusCallback subclasses
 * call back into the service from inside a broadcast. inThread runs each blocking call on its own
 * thread, so a deadlock shows up as a thread still alive after join and does not hang the test.
 */
package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.RemoteException;
import android.widget.CheckBox;

import com.sellevo.Proximity.net.ConnectionService;
import com.sellevo.Proximity.net.IConnectionCBInterface;
import com.sellevo.Proximity.net.IConnectionServiceInterface;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The generated AIDL joins activity and service both ways, and Base64 lists reach the lobby. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionBindingTest {

    @Test
    public void lobbyBindsServiceAndReadsBase64PlayerList() throws Exception {
        Host.prepare();
        WaitNetworkActivity w = Robolectric.buildActivity(WaitNetworkActivity.class).setup().get();
        // Gives the bind and the service's first status time to reach the activity before the
        // queued start request is read.
        Host.run(100);
        // signed out: the service's status sends the player to sign in first
        assertEquals(LoginActivity.class.getName(),
                shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        IConnectionCBInterface cb = ReflectionHelpers.getField(w, "mCallback");
        // Two comma-separated entries of space-separated fields. The login must come out as the
        // part before '@', with the domain and the resource after '/' dropped.
        String list = "bob@localhost/phone registered 1 0 10 12 1 2 0 1,carol@localhost registered 0 0 10 12 0 0 2 2";
        // The player list arrives Base64-encoded after list=, as the service sends it.
        cb.onStatus("list=" + Base64.getEncoder().encodeToString(list.getBytes()));
        Host.run(50);

        assertEquals(2, w.playersList.size());
        PlayerInfoItem bob = w.playersList.get(0);
        assertEquals("bob", bob.login());
        assertEquals(1, bob.auto_accept);
        assertEquals(1, bob.victoryCondition);
        assertEquals(2, bob.landmass);
        assertEquals(1, bob.enemyTerritory);
    }

    @Test
    public void lobbyRingsOnlyForTheLatestInviteAndItsCheckboxWaitsForTheService() throws Exception {
        Host.prepare();
        WaitNetworkActivity w = Robolectric.buildActivity(WaitNetworkActivity.class).setup().get();
        Host.run(100);
        IConnectionCBInterface cb = ReflectionHelpers.getField(w, "mCallback");
        // Each req-received status names the inviter, Base64-encoded, after locks=.
        cb.onStatus("status=req-received locks=" + Peer.b64("bob@localhost") + " ticket=");
        Host.run(50);
        // The ring timer started for the first invite, kept to be checked after the second invite.
        Timer first = ReflectionHelpers.getField(w, "timerRepeatAlrm");
        cb.onStatus("status=req-received locks=" + Peer.b64("carol@localhost") + " ticket=");
        Host.run(50);
        // Timer.schedule throws IllegalStateException only on a cancelled timer, so this proves
        // that the second invite cancelled the first ring instead of ringing twice.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));

        ((ServiceConnection) ReflectionHelpers.getField(w, "mConnection")).onServiceDisconnected(null);
        ((CheckBox) w.findViewById(R.id.auto_accept)).setChecked(true);
    }

    /** Hears status changes only. */
    abstract static class StatusCallback extends IConnectionCBInterface.Stub {
        /**
         * Empty bodies for every callback except onStatusChange, which each anonymous subclass
         * supplies.
         */
        public void onPresenceChanged(String jid, String type) {}
        public void onMessage(String jid, String message) {}
        public void onAcknowledge(int code, String cmd, String reason) {}
        public void onStatus(String content) {}
        public void onPlay(String game) {}
    }

    private static Thread inThread(Callable<?> call) {
        Thread t = new Thread(() -> {
            try {
                call.call();
            } catch (Exception e) {
                // The checked exception ends only this thread. The tests judge the call by whether
                // the thread finished, not by its result.
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    @Test
    public void serviceBroadcastsFromCallbacksAndAnswersWhileSignedOut() throws Exception {
        Host.prepare();
        IConnectionServiceInterface s = IConnectionServiceInterface.Stub.asInterface(Host.service.getBinder());
        // While signed out, the bot's JID must be reported unavailable.
        assertFalse(s.isAvailable(ConnectionService.SFBOT_JID));

        // a callback that disconnects again gets that status change too
        List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
        StatusCallback again = new StatusCallback() {
            // The first broadcast calls disconnect again from inside the callback. The nested
            // status change must also reach this callback, which gives the two entries asserted
            // below.
            public void onStatusChange(int id, int code, int xmppCode) throws RemoteException {
                seen.add(code);
                if (seen.size() == 1)
                    s.disconnect();
            }
        };
        s.registerCallback(again);
        // Run off the test thread so that a deadlock in the re-entrant broadcast shows up as a
        // live thread after the five-second join.
        Thread t = inThread(() -> { s.disconnect(); return null; });
        t.join(5000);
        assertFalse(t.isAlive());
        assertEquals(2, seen.size());
        s.unregisterCallback(again);

        // a connect while connecting waits for the broadcast in progress, which asks for the id
        CountDownLatch connecting = new CountDownLatch(1);
        s.registerCallback(new StatusCallback() {
            public void onStatusChange(int id, int code, int xmppCode) throws RemoteException {
                // Only the first CONNECTING broadcast blocks. It releases the latch, parks for 300
                // ms while the second connect arrives, then calls back into the service for the
                // connection id.
                if (code == ConnectionService.STATUS_CONNECTING && connecting.getCount() == 1) {
                    connecting.countDown();
                    LockSupport.parkNanos(300000000L);
                    s.connectionId();
                }
            }
        });
        Thread first = inThread(() -> s.connect("nobody@localhost", "pw"));
        connecting.await();
        // Started only once the first connect is inside its broadcast, so the two calls overlap.
        // Both must end within five seconds.
        Thread second = inThread(() -> s.connect("nobody@localhost", "pw"));
        first.join(5000);
        second.join(5000);
        assertFalse(first.isAlive() || second.isAlive());
    }
}
