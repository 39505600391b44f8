/*
 * Starts the local stats server on the port Host points the app at, drives the app, and reads the
 * JSON records the server received. The first test ends a game and checks the start, startgame and
 * endgame records; the second starts with no server, pauses until queue.db exists, then starts the
 * server and resumes to see the queued record delivered once.
 */
package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StatsServer;

/** Usage records go to the stats server, and wait in queue.db while it is down. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * Keys records by their action field; a later record with the same action replaces an earlier
     * one.
     */
    private static Map<String, JSONObject> byAction(StatsServer server) throws Exception {
        Map<String, JSONObject> m = new HashMap<>();
        for (String r : server.records()) {
            JSONObject o = new JSONObject(r);
            m.put(o.getString("action"), o);
        }
        return m;
    }

    @Test
    public void startEndAndNewGameRecordsReachTheServer() throws Exception {
        StatsServer server = StatsServer.start(Host.pointStatsHere());
        // Green 1s fill columns 0 to 4 and blue 10s the rest but 9,11, under victory condition 1,
        // so selecting 9,11 ends the game.
        Play.savedGame(Play.nearlyFull(10), "1:true::0|1:false::0|A|5|1|0|2|2|5||", 1);
        Proximity p = Host.start().get();
        Play.keysToCell(p, 9, 11);
        Host.runUntil(3000, () -> Host.dialog() != null && Host.dialog().findViewById(R.id.text_endcondition) != null);
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(5000, () -> server.records().size() >= 3);

        Map<String, JSONObject> records = byAction(server);
        assertEquals(1, records.get("start").getInt("version"));
        JSONObject end = records.get("endgame");
        assertEquals("0", end.getString("netplay"));
        assertEquals(1, end.getJSONObject("game").getInt("vcond"));
        // 61 green cells are the 60 in columns 0 to 4 plus the last cell, yet under condition 1
        // green does not win against 59 blue 10s.
        assertEquals(61, end.getJSONObject("result").getInt("countgreen"));
        assertEquals(false, end.getJSONObject("result").getBoolean("isgreenwin"));
        assertEquals(1, records.get("startgame").getJSONObject("game").getJSONObject("playera").getInt("type"));
        server.stop();
    }

    @Test
    public void recordsWaitInTheQueueFileUntilTheServerIsUp() throws Exception {
        int port = Host.pointStatsHere();
        ActivityController<Proximity> c = Host.start();
        Host.run(1500);
        c.pause();
        File queue = new File(c.get().getBaseCatalog() + "queue.db");
        // With no server, pausing leaves the record in queue.db in the app's base catalog.
        Host.runUntil(3000, queue::exists);

        StatsServer server = StatsServer.start(port);
        c.resume();
        Host.runUntil(5000, () -> server.records().size() > 0);
        assertEquals("start", new JSONObject(server.records().get(0)).getString("action"));
        Host.run(1500);
        // After 1.5 s more still one record, so the queued start record is sent once.
        assertEquals(1, server.records().size());
        server.stop();
    }
}
