package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sellevo.Proximity.net.IConnectionCBInterface;

import java.lang.reflect.Field;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The generated AIDL joins activity and service both ways, and Base64 lists reach the lobby. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionBindingTest {

    @Test
    public void lobbyBindsServiceAndReadsBase64PlayerList() throws Exception {
        Host.prepare();
        WaitNetworkActivity w = Robolectric.buildActivity(WaitNetworkActivity.class).setup().get();
        Host.run(100);
        // signed out: the service's status sends the player to sign in first
        assertEquals(LoginActivity.class.getName(),
                shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        Field f = WaitNetworkActivity.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        IConnectionCBInterface cb = (IConnectionCBInterface) f.get(w);
        String list = "bob@localhost/phone registered 1 0 10 12 1 2 0 1,carol@localhost registered 0 0 10 12 0 0 2 2";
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
}
