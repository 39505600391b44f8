/*
 * Runs a second XMPP account inside the test with Smack: the constructor connects, queues the body
 * of every chat message, signs in, accepts every subscription request, adds the lobby bot to its
 * roster and announces itself available. send and await then exchange net_command lines with the
 * bot, and await also runs the app's main looper so both sides progress while the test waits.
 */
package com.sellevo.Proximity;

import com.sellevo.Proximity.net.ConnectionService;

import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

/** The other player: a second XMPP client that a test drives with Smack, as the app would sign in. */
public class Peer {
    public final String jid;
    private final XMPPConnection connection;
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

    public Peer(String jid, String password) throws Exception {
        this.jid = jid;
        // The service name is the JID's part after the at sign; SASL is off and TLS is required.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, jid.substring(jid.indexOf('@') + 1));
        config.setSASLAuthenticationEnabled(false);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        connection = new XMPPConnection(config);
        connection.connect();
        // The listener is added before login, so a chat sent right after sign-in is still queued.
        connection.addPacketListener(p -> received.add(((Message) p).getBody()), new MessageTypeFilter(Message.Type.chat));
        // The username is the JID's part before the at sign, signed in with resource "peer".
        connection.login(jid.substring(0, jid.indexOf('@')), password, "peer");
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        connection.getRoster().createEntry(ConnectionService.SFBOT_JID, "Lobby Bot", new String[0]);
        connection.sendPacket(new Presence(Presence.Type.available));
    }

    public static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /** Sends "net_command " + command to the lobby bot. */
    public void send(String command) {
        Message m = new Message(ConnectionService.SFBOT_JID, Message.Type.chat);
        m.setBody("net_command " + command);
        connection.sendPacket(m);
    }

    /** The next command from the bot that contains the text, skipping others; the main looper runs meanwhile. */
    public String await(String text) throws InterruptedException {
        // Waits up to 15 seconds, alternating a 10 ms poll of the queue with 10 ms of looper time;
        // bodies without the text are dropped for good.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String body = received.poll(10, TimeUnit.MILLISECONDS);
            Host.run(10);
            // A match comes back without its first 12 characters, the length of "net_command ".
            if (body != null && body.contains(text))
                return body.substring("net_command ".length());
        }
        throw new AssertionError("no '" + text + "' for " + jid);
    }

    /** Registers for a game on the given settings, "cx:cy:vc:lm:nt:et:autoaccept". */
    public void register(String settings) throws InterruptedException {
        // info starts with 2 and then the caller's settings; registration counts only once
        // "register ack 0" arrives.
        send("register cmd info=2:" + settings);
        await("register ack 0");
    }

    public void leave() {
        connection.disconnect();
    }
}
