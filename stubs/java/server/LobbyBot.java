package server;

import com.sellevo.Proximity.logic.Field;
import com.sellevo.Proximity.logic.FieldState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.Deflater;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in for the game's lobby bot (ConnectionService.SFBOT_JID), the game's server, which
 * cannot be had here. It signs in over XMPP, accepts roster subscriptions and subscribes back (so
 * players see it available and it sees them leave), and answers the chat protocol that the client
 * speaks, every body starting "net_command ": register and unregister fill the list of waiting
 * players; invite locks, requests, approves and rejects games; proxy plays a game, keeping its
 * board with the game's own rules (logic.FieldState); player_stat counts the games it saw end.
 * A player has left when its presence becomes unavailable: a pending invite then gets "gone" and
 * its game's ticket is dropped.
 */
public class LobbyBot implements PacketListener {
    static class Player {
        String jid;
        boolean registered, busy;
        String inGame;
        int autoAccept;
        String settings = "10 12 0 0 2 2";
        final Set<String> requested = new HashSet<String>();
    }

    static class Game {
        String ticket, green, blue;
        FieldState state;
        int cx, cy, victory, landmass, neighboring, enemy, value;
        boolean greenToMove;

        String mover() {
            return greenToMove ? green : blue;
        }

        String other(String jid) {
            return jid.equals(green) ? blue : green;
        }
    }

    private final XMPPConnection connection;
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final Map<String, Game> games = new HashMap<String, Game>();
    /** jid to {games, wins, defeats} of the games seen to the end. */
    private final Map<String, int[]> stats = new HashMap<String, int[]>();
    private final Random random = new Random();

    LobbyBot(XMPPConnection connection) {
        this.connection = connection;
    }

    public static void main(String[] args) throws Exception {
        String jid = args[0];
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, StringUtils.parseServer(jid));
        config.setSASLAuthenticationEnabled(false);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        LobbyBot bot = new LobbyBot(connection);
        connection.addPacketListener(bot, new PacketTypeFilter(Packet.class));
        connection.login(StringUtils.parseName(jid), args[1], "bot");
        connection.sendPacket(new Presence(Presence.Type.available));
        System.out.println("lobby bot signed in as " + connection.getUser());
        synchronized (bot) {
            while (connection.isConnected())
                bot.wait(1000);
        }
    }

    public synchronized void processPacket(Packet packet) {
        String from = StringUtils.parseBareAddress(packet.getFrom());
        if (packet instanceof Presence) {
            Presence.Type type = ((Presence) packet).getType();
            if (type == Presence.Type.subscribe) {
                presence(from, Presence.Type.subscribed);
                presence(from, Presence.Type.subscribe);
            } else if (type == Presence.Type.unavailable) {
                left(from);
            }
        } else if (packet instanceof Message) {
            String body = ((Message) packet).getBody();
            if (body != null && body.startsWith("net_command ")) {
                try {
                    command(from, body.substring("net_command ".length()));
                } catch (Exception e) {
                    System.out.println("bad command from " + from + ": " + body + " (" + e + ")");
                }
            }
        }
    }

    private void presence(String to, Presence.Type type) {
        Presence p = new Presence(type);
        p.setTo(to);
        connection.sendPacket(p);
    }

    private void send(String to, String text) {
        Message m = new Message(to, Message.Type.chat);
        m.setBody("net_command " + text);
        connection.sendPacket(m);
    }

    static String encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    static String decode(String s) {
        return new String(Base64.getDecoder().decode(s));
    }

    private Player player(String jid) {
        Player p = players.get(jid);
        if (p == null) {
            p = new Player();
            p.jid = jid;
            players.put(jid, p);
        }
        return p;
    }

    /** body is "command cmd key=value ..."; a bare word is a key with an empty value. */
    void command(String from, String body) {
        String[] words = body.split(" ");
        Map<String, String> args = new HashMap<String, String>();
        for (int i = 2; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            args.put(eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "" : words[i].substring(eq + 1));
        }
        Player p = player(from);
        String command = words[0];
        if (command.equals("register")) {
            String[] info = args.get("info").split(":");
            p.settings = info[1] + " " + info[2] + " " + info[3] + " " + info[4] + " " + info[5] + " " + info[6];
            p.autoAccept = Integer.parseInt(info[7]);
            p.registered = true;
            send(from, "register ack 0 ok");
            sendLists();
        } else if (command.equals("unregister")) {
            p.registered = false;
            sendLists();
        } else if (command.equals("invite")) {
            invite(p, args.get("action"), args.containsKey("to") ? decode(args.get("to")) : "");
        } else if (command.equals("proxy")) {
            proxy(p, games.get(args.get("ticket")), args);
        } else if (command.equals("player_stat")) {
            StringBuilder records = new StringBuilder();
            for (String jid : decode(args.get("list")).split(",")) {
                int[] s = stats.containsKey(jid) ? stats.get(jid) : new int[3];
                records.append(records.length() > 0 ? " " : "").append(jid + ":" + s[0] + ":" + s[1] + ":" + s[2]);
            }
            send(from, "player_stat ack 0 stats=" + encode(records.toString()));
        }
    }

    /** Each registered player gets the other players waiting for a game. */
    private void sendLists() {
        for (Player to : players.values()) {
            if (!to.registered)
                continue;
            List<String> entries = new ArrayList<String>();
            for (Player p : players.values())
                if (p != to && p.registered && !p.busy && p.inGame == null)
                    entries.add(p.jid + " 1 " + p.autoAccept + " 0 " + p.settings);
            send(to.jid, "status cmd list=" + encode(String.join(",", entries)));
        }
    }

    private void status(String to, String status, String locks, String ticket) {
        send(to, "status cmd status=" + status + " locks=" + encode(locks) + " ticket=" + ticket);
    }

    private void invite(Player p, String action, String to) {
        Player other = players.get(to);
        if (action.equals("lock") || action.equals("unlock")) {
            p.busy = action.equals("lock");
            sendLists();
        } else if (action.equals("request")) {
            if (other == null) {
                status(p.jid, "gone", to, "");
            } else if (other.requested.contains(p.jid)) {
                startGame(other, p);
            } else {
                p.requested.add(to);
                status(p.jid, "req-sent", to, "");
                status(to, "req-received", p.jid, "");
            }
        } else if (action.equals("reject")) {
            p.requested.remove(to);
            p.busy = false;
            if (other != null) {
                other.requested.remove(p.jid);
                status(to, "req-rejected", p.jid, "");
            }
            sendLists();
        }
    }

    /** The first to ask plays green, on the settings of the player it asked. */
    private void startGame(Player green, Player blue) {
        Game g = new Game();
        g.ticket = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        g.green = green.jid;
        g.blue = blue.jid;
        String[] s = blue.settings.split(" ");
        g.cx = Integer.parseInt(s[0]);
        g.cy = Integer.parseInt(s[1]);
        g.victory = Integer.parseInt(s[2]);
        g.landmass = Integer.parseInt(s[3]);
        g.neighboring = Integer.parseInt(s[4]);
        g.enemy = Integer.parseInt(s[5]);
        g.state = new FieldState(g.cx, g.cy, null);
        if (g.landmass == Field.LANDMASS_MOST)
            g.state.cut_random(20);
        else if (g.landmass == Field.LANDMASS_SOME)
            g.state.cut_random(50);
        g.greenToMove = random.nextBoolean();
        g.value = nextValue();
        games.put(g.ticket, g);
        for (Player p : new Player[] {green, blue}) {
            p.inGame = g.ticket;
            p.busy = false;
            p.requested.clear();
        }
        status(green.jid, "req-approved", blue.jid, g.ticket);
        status(blue.jid, "req-approved", green.jid, g.ticket);
        sendLists();
    }

    private int nextValue() {
        return random.nextInt(19) + 1;
    }

    private void proxy(Player p, Game g, Map<String, String> args) {
        if (g == null || !(p.jid.equals(g.green) || p.jid.equals(g.blue))) {
            send(p.jid, "proxy ack 403 unknown ticket");
        } else if (args.containsKey("request")) {
            String[] xy = args.get("request").split(",");
            int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
            if (!p.jid.equals(g.mover()) || x < 0 || y < 0 || x >= g.cx || y >= g.cy || g.state.field[x][y].value != -1) {
                send(p.jid, sync(g, p.jid));
                return;
            }
            int value = g.value;
            g.state.advance(null, x, y, value, g.greenToMove, g.neighboring, g.enemy);
            g.greenToMove = !g.greenToMove;
            g.value = nextValue();
            String head = "play cmd turn=" + encode(g.mover()) + " yoursgreen=";
            send(p.jid, head + green(g, p.jid) + " answer=" + x + "," + y + " nextvalue=" + g.value);
            String other = g.other(p.jid);
            send(other, head + green(g, other) + " request=" + x + "," + y + " value=" + value + " nextvalue=" + g.value);
            if (g.state.isFinish())
                endGame(g);
        } else if (args.containsKey("sync")) {
            send(p.jid, sync(g, p.jid));
        }
    }

    private static int green(Game g, String jid) {
        return jid.equals(g.green) ? 1 : 0;
    }

    /** The board as rows of cells: -1 free, -3 cut, green v, blue v+20; deflated, in Base64. */
    private String sync(Game g, String to) {
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < g.cy; y++) {
            rows.append(y > 0 ? ";" : "");
            for (int x = 0; x < g.cx; x++) {
                int v = g.state.field[x][y].value;
                rows.append(x > 0 ? "," : "").append(v > 0 && !g.state.field[x][y].isgreen ? v + 20 : v);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toString().getBytes());
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        while (!deflater.finished())
            out.write(buf, 0, deflater.deflate(buf));
        String info = "2:" + g.cx + ":" + g.cy + ":" + g.victory + ":" + g.landmass + ":" + g.neighboring + ":" + g.enemy;
        return "play cmd turn=" + encode(g.mover()) + " yoursgreen=" + green(g, to) + " field="
                + Base64.getEncoder().encodeToString(out.toByteArray()) + " nextvalue=" + g.value + " gameinfo=" + encode(info);
    }

    /** Counts the game by its win condition: a positive lead wins, none is a draw. */
    private void endGame(Game g) {
        g.state.calculate();
        int lead = g.victory == Field.VICTORY_MOST_TERRITORY ? g.state.weight0(true) : g.state.weight1(true);
        count(g.green, lead > 0, lead < 0);
        count(g.blue, lead < 0, lead > 0);
        dropGame(g);
    }

    private void count(String jid, boolean win, boolean defeat) {
        int[] s = stats.get(jid);
        if (s == null)
            stats.put(jid, s = new int[3]);
        s[0]++;
        s[1] += win ? 1 : 0;
        s[2] += defeat ? 1 : 0;
    }

    private void dropGame(Game g) {
        games.remove(g.ticket);
        for (String jid : new String[] {g.green, g.blue})
            if (players.containsKey(jid))
                players.get(jid).inGame = null;
    }

    private void left(String jid) {
        Player p = players.remove(jid);
        if (p == null)
            return;
        for (Player other : players.values())
            if (other.requested.remove(jid) || p.requested.contains(other.jid))
                status(other.jid, "gone", jid, "");
        if (p.inGame != null && games.containsKey(p.inGame))
            dropGame(games.get(p.inGame));
        sendLists();
    }
}
