/*
 * Checks how lobby text reaches the app: the connection service's private parser passes only
 * net_command lines from the lobby bot to registered callbacks, the waiting activity turns status
 * lines into a player list, an invitation prompt and a result, and the game screen turns play
 * lines into board, size, turn and next value. Each test feeds text straight into a callback or
 * the parser, then runs the main looper through Host so posted work takes effect before asserting.
 */
package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sellevo.Proximity.logic.FieldState;
import com.sellevo.Proximity.net.ConnectionService;
import com.sellevo.Proximity.net.IConnectionCBInterface;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** How the client reads the lobby's messages: commands, lobby status and lists, and play. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * Keeps, in arrival order, one string per acknowledge, status or play call; presence, message
     * and connection-status calls leave no trace.
     */
    static class Recorder extends IConnectionCBInterface.Stub {
        final List<String> calls = new ArrayList<>();

        public void onPresenceChanged(String jidFrom, String type) {}
        public void onMessage(String jidFrom, String message) {}
        public void onStatusChange(int id, int code, int xmppcode) {}
        public void onAcknowledge(int code, String cmd, String reason) {
            calls.add("ack " + code + " " + cmd + " " + reason);
        }
        public void onStatus(String content) {
            calls.add("status " + content);
        }
        public void onPlay(String content) {
            calls.add("play " + content);
        }
    }

    @Test
    public void onlyTheBotsNetCommandsReachTheCallbacks() throws Exception {
        Host.prepare();
        Recorder r = new Recorder();
        ReflectionHelpers.callInstanceMethod(Host.service.getBinder(), "registerCallback",
                ReflectionHelpers.ClassParameter.from(IConnectionCBInterface.class, r));
        Method parse = ConnectionService.class.getDeclaredMethod("parseCommand", String.class, String.class);
        parse.setAccessible(true);
        String bot = ConnectionService.SFBOT_JID;
        // A sender other than the bot, and on the next line the bot's JID in upper case, are both
        // ignored, so the sender check is case-sensitive.
        parse.invoke(Host.service, "bob@localhost", "net_command register ack 0 ok");
        parse.invoke(Host.service, bot.toUpperCase(), "net_command register ack 0 ok");
        parse.invoke(Host.service, bot, "net_command proxy ack 403 unknown ticket");
        parse.invoke(Host.service, bot, "net_command status cmd list=abc");
        parse.invoke(Host.service, bot, "net_command play cmd turn=x field=y");
        // A first word other than net_command, a player_stat acknowledgement, an invite command
        // and an unknown command all produce no callback.
        parse.invoke(Host.service, bot, "other_tag play cmd turn=x");
        parse.invoke(Host.service, bot, "net_command player_stat ack 0");
        parse.invoke(Host.service, bot, "net_command invite cmd action=lock");
        parse.invoke(Host.service, bot, "net_command nonsense");
        // An ack gives its code, then the command word, then the rest as the reason with its
        // spaces, as 403 with "unknown ticket"; status and play pass everything after "cmd "
        // unchanged.
        assertEquals(Arrays.asList("ack 0 register ok", "ack 403 proxy unknown ticket", "status list=abc",
                "play turn=x field=y"), r.calls);
    }

    /**
     * Standard Base64 of the string's bytes, the form used here for JIDs in locks and turn and for
     * gameinfo.
     */
    private static String b64(String s) {
        return Peer.b64(s);
    }

    @Test
    public void lobbyStatusReadsListsInvitesAndApproval() throws Exception {
        Host.prepare();
        WaitNetworkActivity w = Robolectric.buildActivity(WaitNetworkActivity.class).setup().get();
        IConnectionCBInterface cb = ReflectionHelpers.getField(w, "mCallback");

        // Comma-separated JIDs that are not Base64 give one entry each, and login() keeps the part
        // before the at sign.
        cb.onStatus("list=carol@localhost,dave@localhost");
        Host.run(50);
        assertEquals("a list that is not Base64 is read as it is", 2, w.playersList.size());
        assertEquals("dave", w.playersList.get(1).login());

        cb.onStatus("status=req-received locks=" + b64("bob@localhost") + " ticket=");
        Host.run(50);
        assertEquals("bob@localhost invites you to play. Accept?", Host.message());

        // Approval with an empty ticket leaves the activity open; with ticket T9 it finishes with
        // result code 2, and the result carries the ticket and the decoded opponent JID.
        cb.onStatus("status=req-approved locks=" + b64("bob@localhost") + " ticket=");
        Host.run(50);
        assertFalse("no game without a ticket", w.isFinishing());
        cb.onStatus("status=req-approved locks=" + b64("bob@localhost") + " ticket=T9");
        Host.run(50);
        assertTrue(w.isFinishing());
        assertEquals(2, shadowOf(w).getResultCode());
        assertEquals("T9", shadowOf(w).getResultIntent().getStringExtra("ticket"));
        assertEquals("bob@localhost", shadowOf(w).getResultIntent().getStringExtra("opponent"));
    }

    /**
     * Compresses the text with a default Deflater and Base64-encodes the output, the form a play
     * line's field value takes.
     */
    private static String deflated(String rows) {
        Deflater d = new Deflater();
        d.setInput(rows.getBytes());
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        // Each deflate call fills at most the 512-byte buffer, so it repeats until finished()
        // reports all output written.
        while (!d.finished())
            out.write(buf, 0, d.deflate(buf));
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * For example a green 5 reads "g5" and a blue 1 reads "b1".
     */
    private static String at(FieldState s, int x, int y) {
        return (s.field[x][y].isgreen ? "g" : "b") + s.field[x][y].value;
    }

    @Test
    public void playMessagesSetTheBoardInOurColoursAndApplyTheAnswer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Proximity", Context.MODE_PRIVATE).edit()
                .putString("username", "alice@localhost").putString("ticket", "t1").commit();
        Play.savedGame(Play.board((x, y) -> "-1,false"), "1:true::0|2:false::0|A|5|0|0|2|2|5||", 0);
        Proximity p = Host.start().get();
        IConnectionCBInterface cb = ReflectionHelpers.getField(p, "mCallback");

        // the lobby's green is our opponent here (yoursgreen=0), so its colours are swapped
        cb.onPlay("turn=" + b64("alice@localhost") + " yoursgreen=0 field=" + deflated("1,-1,25;-3,-1,-1")
                + " nextvalue=7 gameinfo=" + b64("2:3:2:1:0:2:2"));
        Host.run(200);
        // gameinfo "2:3:2:1:0:2:2" gives a 3 by 2 board and victory condition 1; field rows split
        // at ';' and cells at ',', so "1" lands on 0,0 as blue 1, "25" on 2,0 as green 5 after the
        // swap, and -3 on 0,1 unchanged.
        FieldState s = Play.state(p);
        assertEquals(3, s.cx);
        assertEquals(2, s.cy);
        assertEquals("b1", at(s, 0, 0));
        assertEquals("g5", at(s, 2, 0));
        assertEquals(-3, s.field[0][1].value);
        assertEquals(1, Play.field(p).victoryCondition);
        assertEquals(7, Play.field(p).moveValue());
        assertTrue("our turn", Play.greenToMove(p));

        // The answer puts the awaited 7 for us on 1,1, whose odd-column neighbours include 0,0 and
        // 2,0: the weaker blue 1 is captured and becomes 2, our 5 becomes 6, and the turn passes
        // on with 4 next.
        cb.onPlay("turn=" + b64("bob@localhost") + " yoursgreen=0 answer=1,1 nextvalue=4");
        Host.run(200);
        assertEquals("g7", at(s, 1, 1));
        assertEquals("captured", "g2", at(s, 0, 0));
        assertEquals("strengthened", "g6", at(s, 2, 0));
        assertFalse(Play.greenToMove(p));
        assertEquals(4, Play.field(p).moveValue());
    }
}
