/*
 * Runs an Android service that keeps one XMPP chat connection for its clients and relays text
 * commands between them and a fixed bot account. Remote clients use the binder stub to connect,
 * disconnect and send commands. Each attempt runs on a connector thread that resolves the server,
 * connects and logs in, while a background loop reconnects with the stored credentials after a
 * drop. The connection, connector, status and attempt id are shared under the service monitor, and
 * every result is tagged with the attempt id so results from superseded attempts leave that state
 * alone. Chat messages from the bot are parsed into acknowledge, status and play events, which are
 * broadcast to registered callbacks together with status changes.
 */
package com.sellevo.Proximity.net;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.StringUtils;

public class ConnectionService extends Service implements Runnable {
    
    /**
     * Id of the notification cancelled in onDestroy.
     */
    private static int NOTIFY_ID = 1;
    
    private NotificationManager nm;
    
    /**
     * Non-null while a connect attempt is in flight; isConnecting reads it, and setConnection or
     * doDisconnect clear it.
     */
    private Thread connector;
    
    /**
     * Client callbacks added and removed through the binder; every broadcast walks this list under
     * broadcastLock.
     */
    final RemoteCallbackList<IConnectionCBInterface> callbacks = new RemoteCallbackList<IConnectionCBInterface>();
    
    /**
     * Set by setConnection only after a successful login for the current id; null means not
     * connected for getConnected and the packet handler.
     */
    private XMPPConnection connection = null;
    
    /**
     * Domain appended to a username that has no '@'.
     */
    private String host = "gmail.com";
    /**
     * The credentials of the last doConnect, reused by the run loop; an empty value in either
     * turns auto-reconnect off.
     */
    private String username = "";
    private String password = "";
    
    /**
     * Id of the current attempt; doDisconnect advances it, so a listener or connector holding an
     * older id fails isMyConnector and cannot overwrite shared state.
     */
    private volatile int connectionId;
    private volatile boolean destroyed = false;
    private volatile boolean autoConnect = false;
    /**
     * True once connect() is called or a login succeeds, false after a login failure, so the run
     * loop retries only credentials that have not been rejected.
     */
    private volatile boolean lastLoginSuccessfull = false;
    /**
     * The background loop thread; run sets it back to null on exit.
     */
    private volatile Thread thread;
    
    private AtomicInteger idGen = new AtomicInteger(0);
    
    public static final String SFBOT_JID = "lobby.bot@mail.example";
    
    public static final int STATUS_DISCONNECTED = 1;
    public static final int STATUS_CONNECTING = 2;
    public static final int STATUS_CONNECTED = 3;
    
    /**
     * Changed only by sendStatusChange for the current id and reset by doDisconnect; read by the
     * binder status() and xmppCode() calls.
     */
    private volatile int currentStatus = STATUS_DISCONNECTED;
    private volatile int currentXmppCode = 0;
    
    /**
     * RemoteCallbackList allows only one beginBroadcast/finishBroadcast pair at a time, and
     * broadcasts come from several threads, so this lock serializes them. A broadcast made from a
     * callback of a running one, on the same thread, delivers through the running one's items.
     */
    private final ReentrantLock broadcastLock = new ReentrantLock();
    /**
     * Item count from the outermost beginBroadcast, reused by broadcasts nested on the same
     * thread.
     */
    private int broadcastCount;
    
    /**
     * Sets destroyed, wakes the loop out of its wait, then yields until the loop thread has ended.
     */
    private Thread destroyThread() {
        Thread localT = thread;
        destroyed = true;
        synchronized(this) {
            notifyAll();
        }
        if (localT!=null) {
          while (localT.isAlive())
              Thread.yield();
        }
        return thread;
    }

    /**
     * Clears destroyed, then starts a new loop thread if none exists; otherwise it wakes the
     * running loop for an immediate check.
     */
    private synchronized void startServiceThread() {
        destroyed = false;
        if (thread==null) {
            thread = new Thread(this);
            Thread threadLocal = thread;
            while (threadLocal!=null && threadLocal.isAlive())
                Thread.yield();
            thread.start();
        } else
            notifyAll();
    }
    
    /**
     * Once a second, or sooner when notified, reconnects only if auto-connect is on, both
     * credentials are non-empty, no attempt is in flight, there is no connection and the last
     * login succeeded. Exceptions are swallowed so one failed pass does not end the loop, and
     * thread is cleared on exit so startServiceThread can create a new one.
     */
    @Override
    public void run() {
       try {
	       while (!destroyed) {
	           try {
		           if (!destroyed){
		               
			           if (autoConnect && !username.equals("") && !password.equals("")) {
			               if (!isConnecting()) {
			                    if (!getConnected()) {
			                        if (lastLoginSuccessfull) {
			                            // genNewId is false, so the attempt keeps the id that
			                            // doDisconnect inside doConnect has just produced.
			                            doConnect(username,password, false,false);
			                        }
			                    }
			               }
			           }
			           // notifyAll in destroyThread or startServiceThread ends this wait early.
			           synchronized(this) {
		    	           wait(1000L);
			           }
		           }
	    	   } catch(Exception e) {
	    	   }
	       }
       } catch(Throwable t) {
       }
       thread = null;
    }

    /**
     * Tied to one attempt id: on close it clears the connection only if that id is still current,
     * and it always broadcasts DISCONNECTED with its own id.
     */
    class MyConnectionListener implements ConnectionListener {
        private int id;
        private ConnectionService owner;
        public MyConnectionListener(ConnectionService o,int id) {
            this.id = id;
            this.owner = o;
        }
        
        @Override
        public void connectionClosed() {
          Log.d("Proximity", "connectionClosed(id="+id+")");
          owner.setConnection(id,null);
          sendStatusChange(id, STATUS_DISCONNECTED,0);
        }

        @Override
        public void connectionClosedOnError(Exception arg0) {
            owner.setConnection(id,null);
            sendStatusChange(id, STATUS_DISCONNECTED,0);
        }

        /**
         * Reconnection is turned off in the configuration built in doConnect, so recovery is left
         * to the run loop.
         */
        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionFailed(Exception arg0) {
        }

        @Override
        public void reconnectionSuccessful() {
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        startServiceThread();
    }
    
    /**
     * Disconnects and tells clients before stopping the loop, and waits for the loop thread to
     * end.
     */
    @Override
    public void onDestroy() {
        nm.cancel(NOTIFY_ID);
        doDisconnect();
        this.destroyThread();
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    public IBinder getBinder() {
        return mBinder;
    }
    
    /**
     * Under the monitor it takes the connection, resets the status to DISCONNECTED and advances
     * the id, so late events from the old attempt are ignored. The close runs on its own thread so
     * the caller does not wait on network I/O. The broadcast carries the old id, so clients can
     * match it to the id that connect returned.
     */
    private void doDisconnect() {
        int connectionIdLocal;
        XMPPConnection connection;
        synchronized(this) {
            connection = this.connection;
            connectionIdLocal = this.connectionId;
            this.connection = null;
            connector = null;
            currentStatus = STATUS_DISCONNECTED;
            currentXmppCode = 0;
            connectionId = idGen.incrementAndGet();
        }
        Log.d("Proximity", "doDisconnect(id="+connectionIdLocal+")");
        if (connection!=null) {
          Thread t = new Thread() {
            @Override
            public void run() {
              connection.disconnect();
            }
          };
          t.start();
        }
        sendStatusChange(connectionIdLocal, STATUS_DISCONNECTED,0);
    }
    
    private synchronized boolean isConnecting() {
      return connector!=null;
    }
    
    private synchronized boolean isMyConnector(int id) {
      return connectionId==id;
    }
    
    /**
     * Returns the id of the attempt. If the status is not DISCONNECTED, it re-announces the
     * current status and returns the existing id without starting anything. Otherwise it resets
     * through doDisconnect, announces CONNECTING, stores the credentials and starts the connector
     * thread.
     */
    private int doConnect(String u,String p,boolean isRegister,boolean genNewId) {
        int status, id;
        synchronized(this) {
            status = currentStatus;
            id = connectionId;
        }
        // Announced outside the lock: a broadcast in progress needs the lock in isMyConnector.
        if (status!=STATUS_DISCONNECTED) {
            Log.d("Proximity", "Already connecting or connected...");
            sendStatusChange(id, status,0);
            return id;
        }
        doDisconnect();
        
        // Example: with connectionId 5, doDisconnect makes it 6; a client call (genNewId true)
        // then takes 7, while the run loop keeps 6.
        connectionId = genNewId?idGen.incrementAndGet():connectionId;
        final int idLocal = connectionId;
        
        // The id is current here, so this also sets currentStatus to CONNECTING.
        sendStatusChange(idLocal,STATUS_CONNECTING,0);
        
        Log.d("Proximity", "doConnect(id="+idLocal+")");
        
        synchronized(this) {
          username = u;
          password = p;
        
          connector = new Thread() {
            @Override
            public void run() {
                // Connect and create new connection
                String resolve = username;
		        // Example: "alice" becomes "alice@" plus the default host, and service is the part
		        // after '@'.
		        if (resolve.indexOf('@') == -1) {
		            resolve = resolve + "@" + host;
		        }
		        String service = resolve.substring(resolve.indexOf('@') + 1);
		        // Looks up the server host and port for the service domain; for the default domain
		        // the host is then replaced with a fixed server name.
		        DNSUtil.HostAddress ha = DNSUtil.resolveXMPPDomain(service);
		        String host = ha.getHost();
		        if (host.equals("gmail.com")) {
		            host = "talk.google.com";
		        }
		        ConnectionConfiguration connConfig =
		            new ConnectionConfiguration(host, ha.getPort(), service);
		        connConfig.setSASLAuthenticationEnabled(false);
		        
		        // TLS is required, and automatic reconnection is off so that a dropped connection
		        // reaches MyConnectionListener and then the run loop.
		        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		        connConfig.setReconnectionAllowed(false);
		        
		        SASLAuthentication.supportSASLMechanism("PLAIN");
		        connConfig.setDebuggerEnabled(false);
		        
		        XMPPConnection connection = new XMPPConnection(connConfig);
		        
		        try {
		          connection.connect();
		          // Login only proceeds if no disconnect or newer attempt has taken the id while
		          // connect() was blocking; otherwise the new connection is closed again.
		          if (isMyConnector(idLocal)) {
		            connection.addConnectionListener(new MyConnectionListener(ConnectionService.this, idLocal));
		            doLogin(idLocal,connection);
		          } else
		            connection.disconnect();
		        } catch (XMPPException ex) {
		          // A failed connect clears the connector for the current id and reports
		          // DISCONNECTED with the XMPP error code, or 0 when the exception has none.
		          Log.e("Proximity", "Failed to connect.  " + ex.toString());
		          setConnection(idLocal,null);
		          sendStatusChange(idLocal,STATUS_DISCONNECTED,ex.getXMPPError()!=null?ex.getXMPPError().getCode():0);
		        }
            }
          };
          connector.start();
        }
        
        return idLocal;
    }
    
    /**
     * Blocks until this thread owns the broadcast lock; a thread that already owns it gets it at
     * once.
     */
    private void waitNotBroadcastState() {
        broadcastLock.lock();
    }
    
    /**
     * Only the outermost holder (hold count 1) begins the RemoteCallbackList broadcast; a nested
     * call on the same thread, at hold count 2, returns the saved count, so the list is never
     * begun twice.
     */
    private int beginBroadcast() {
        if (broadcastLock.getHoldCount() == 1)
            broadcastCount = callbacks.beginBroadcast();
        return broadcastCount;
    }
    
    /**
     * Each waitNotBroadcastState must be paired with this call, because unlock releases exactly
     * one hold and only the outermost call finishes the list broadcast.
     */
    private void finishBroadcast() {
        if (broadcastLock.getHoldCount() == 1)
            callbacks.finishBroadcast();
        broadcastLock.unlock();
    }
    
    /**
     * Records the status only when the id is current, but delivers the event for any id, so
     * clients also learn when a superseded attempt ends.
     */
    private void sendStatusChange(int id,int code,int xmppcode) {
            
        waitNotBroadcastState();
        
        if (isMyConnector(id)) {
            currentXmppCode = xmppcode; 
            currentStatus = code;
        }
        final int N = beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                callbacks.getBroadcastItem(i).onStatusChange(id, code, xmppcode);
            } catch (Exception e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace();
            }
        }
        finishBroadcast();
    }
    
    /**
     * Reports a bot acknowledgement as a numeric code, the command name and the rest of the
     * message text.
     */
    private void broadcastOnAcknowledge(int code, String cmd, String message) {
        waitNotBroadcastState();
        
        final int N = beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                callbacks.getBroadcastItem(i).onAcknowledge(code, cmd, message);
            } catch (Exception e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace();
            }
        }
        finishBroadcast();
    }
    
    /**
     * Receives presence changes from the roster listener registered in doLogin.
     */
    private void broadcastOnPresenceChanged(String jid, String presence) {
        waitNotBroadcastState();
        
        final int N = beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                callbacks.getBroadcastItem(i).onPresenceChanged(jid, presence);
            } catch (Exception e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace();
            }
        }
        finishBroadcast();
    }
    
    /**
     * Carries the text after "status cmd" from a bot message.
     */
    private void broadcastOnStatus(String state) {
        waitNotBroadcastState();
        
        final int N = beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                callbacks.getBroadcastItem(i).onStatus(state);
            } catch (Exception e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace();
            }
        }
        finishBroadcast();
    }
    
    /**
     * Carries the text after "play cmd" from a bot message.
     */
    private void broadcastOnPlay(String state) {
        waitNotBroadcastState();
        
        final int N = beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                callbacks.getBroadcastItem(i).onPlay(state);
            } catch (Exception e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace();
            }
        }
        finishBroadcast();
    }
    
    /**
     * Runs on the connector thread after connect. It logs in with the local part of the username,
     * announces availability, sets up the roster and then publishes the connection and reports
     * CONNECTED. Roster errors are printed and do not fail the login. A login error clears
     * lastLoginSuccessfull, which stops auto-reconnect, then closes the connection and reports the
     * XMPP error code.
     */
    private void doLogin(int id,XMPPConnection connection) {
      try {
          String un = username;
          
          // Example: "alice@host" logs in as "alice".
          if (un.indexOf('@')!=-1) {
              un = un.substring(0,un.indexOf('@'));
          }
          
          connection.login(un, password);
          
          Log.i("Proximity","Logged in as " + connection.getUser());
          
          Presence presence = new Presence(Presence.Type.available);
          
          connection.sendPacket(presence);
          try {
              final Roster roster = connection.getRoster();
     
              roster.addRosterListener(new RosterListener() {
                  
                  public void entriesAdded(Collection<String> arg0) {
                      // New roster entries trigger a fresh available presence, sent through the
                      // handler so the send happens on the handler's thread.
                      handler.sendEmptyMessage(SEND_PRESENCE);
                  }

                  public void entriesDeleted(Collection<String> arg0) {}

                  public void entriesUpdated(Collection<String> arg0) {}

                  public void presenceChanged(Presence presence) {
                      // The presence type is passed as its enum name, for example "available".
                      broadcastOnPresenceChanged(presence.getFrom(),presence.getType().toString());
                  }
                  
              });
              // Every subscription request is accepted, and the bot entry is added so its presence
              // and messages are tracked.
              roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
     
              // Add the bot to the roster
              roster.createEntry(SFBOT_JID, "Lobby Bot", new String[0]);
          } catch (Exception ex) {
              ex.printStackTrace();
          }
          
          // If the id is stale, setConnection and sendStatusChange leave the shared state alone,
          // though clients still receive CONNECTED with this id.
          setConnection(id,connection);
                      
          lastLoginSuccessfull = true;
          
          sendStatusChange(id,STATUS_CONNECTED,0);
      } catch (XMPPException ex) {
          Log.e("Proximity", "Failed to login " + username + " " + ex.toString());
          lastLoginSuccessfull = false;
          connection.disconnect();
          setConnection(id, null);
          sendStatusChange(id, STATUS_DISCONNECTED,ex.getXMPPError()!=null?ex.getXMPPError().getCode():0);
      }
    }
    
    /**
     * Acts only for the current id: it clears the connector, because the attempt is over, and
     * stores the connection, which is null on failure or close. A non-null connection gets a chat
     * listener that forwards each message body, with the sender's bare address, to parseCommand;
     * parse errors are printed, so one bad message does not reach Smack.
     */
    private void setConnection(int id, XMPPConnection connection) {
      if (isMyConnector(id))
      {
        synchronized(this) {
          connector = null;
          this.connection = connection;
        }
        if (null != connection) {
          PacketFilter filter = new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat);
          connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
              org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
              if (message.getBody() != null) {
                // Drops the resource: "name@domain/res" becomes "name@domain".
                String fromName = StringUtils.parseBareAddress(message.getFrom());
                try {
                  ConnectionService.this.parseCommand(fromName, message.getBody());
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
          }, filter);
        }
      }
  }
    
    
  /**
   * Returns false when not connected; otherwise it checks the roster presence of the jid.
   */
  private boolean doIsAvailable(String jid) {
      XMPPConnection connection = this.connection;
      if (connection == null)
          return false;
      Roster roster = connection.getRoster();
      return roster.getPresence(jid).getType()==Presence.Type.available;
  }
  
  /**
   * Accepts messages only from the bot account, compared without regard to case. The first word is
   * the tag and the rest is the body; only "net_command" is handled, and a message with no space
   * is dropped without a log.
   */
  private void parseCommand(String from, String cmd)
  {
      if (!SFBOT_JID.equalsIgnoreCase(from)) {
          Log.e("Proximity","Ignoring message from "+from);
          return;
      }
      
      int i = cmd.indexOf(' ');
      
      if (i!=-1) {
          String tag = cmd.substring(0,i);
          String body = cmd.substring(i+1);
          
          if (tag.equals("net_command"))
              onNetCommandAck(from,body);
          
      }
  }
  
  /**
   * The body has the form "cmd type rest". Example: "register ack 0 ok" gives i=8, j=12 and k=14,
   * so the code is 0, the command is "register" and the message is "ok". A code that is not a
   * number throws here and is caught in the packet listener. A "cmd" type needs text after it;
   * "status cmd" alone has j of -1 and is logged as invalid. Other command names under "cmd" are
   * ignored.
   */
  private void onNetCommandAck(String from,String body)
  {
	  int i = body.indexOf(' ');
	  int j = body.indexOf(' ',i+1);
	  if ((i!=-1) && (j!=-1)) {
		  String cmd = body.substring(0,i);
		  String type = body.substring(i+1,j);
		  
		  if (type.equals("ack")) {
		      int k = body.indexOf(' ',j+1);
		      
		      if (k==-1) {
		          Log.e("Proximity","Invalid net_command acknowledge received "+body);
		          return;
		      }
		      
		      int code = Integer.parseInt(body.substring(j+1,k));
		      broadcastOnAcknowledge(code,cmd,body.substring(k+1));
		      
		  } else if (type.equals("cmd")) {
		      if (cmd.equals("status"))
		          broadcastOnStatus(body.substring(j+1));
		      else if (cmd.equals("play")) {
		          broadcastOnPlay(body.substring(j+1));
		      }
		      
		  } else {
		      Log.e("Proximity","Invalid net_command received "+body);
		  }
	  } else
		  Log.e("Proximity","Invalid net_command received "+body);
  }
    
  /**
   * Joins the entries with single spaces. A separator is added only once the result is non-empty,
   * so ["", "b"] gives "b".
   */
  public static String mergeArray(ArrayList<String> arr)
  {
    String res="";
    for (int i=0; i<arr.size(); i++) {
      if (res.length()>0)
        res+=" ";
      res+=arr.get(i);
    }
    return res;
  }
  
  public static ArrayList<String> splitStringByWS(String msg)
  {
    return splitStringByWS(msg,' ');
  }
  
  /**
   * Splits on the delimiter and trims each piece, keeping empty pieces between adjacent delimiters
   * but not an empty tail. Example: "a  b " gives ["a", "", "b"].
   */
  public static ArrayList<String> splitStringByWS(String msg, char delimiter)
  {
    ArrayList<String> res = new ArrayList<String>();
    
    int i = msg.indexOf(delimiter);
    
    while (i!=-1)
    {
      String entry = msg.substring(0,i).trim();
      res.add(entry);
      msg = msg.substring(i+1);
      i = msg.indexOf(delimiter);
    }
    
    if (!msg.equals("")) {
      msg = msg.trim();
      res.add(msg);
    }
    
    return res;
  }
  
    
    /**
     * Message codes for the handler: send a queued chat message, or send an available presence.
     */
    private static final int SEND_PACKET_MESSAGE = 1;
    private static final int SEND_PRESENCE = 2;
    
    /**
     * Sends packets through whatever connection is current when the message is handled; while
     * disconnected the message is dropped, and send errors are printed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what==SEND_PACKET_MESSAGE) {
                try {
                    synchronized(this) {
                        if (null!=connection) {
                            
                            connection.sendPacket((org.jivesoftware.smack.packet.Message)msg.obj);
                            
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what==SEND_PRESENCE) {
                try {
                    synchronized(this) {
                        if (connection!=null) {
                            Presence presence = new Presence(Presence.Type.available);
                            
                            connection.sendPacket(presence);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    private synchronized boolean getConnected() {
        return connection!=null;
    }
    
    private synchronized int getConnectionId() {
      return connectionId;
    }
    
    /**
     * IPC entry points for clients. Each send method builds a chat message to the bot and queues
     * it on the handler, so the caller returns before the network send.
     */
    private final IConnectionServiceInterface.Stub mBinder = new IConnectionServiceInterface.Stub() {
        
        @Override
        public IBinder asBinder() {
            return null;
        }
        
        @Override
        public void registerCallback(IConnectionCBInterface callback) throws RemoteException {
            if (callback!=null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IConnectionCBInterface callback) throws RemoteException {
            if (callback!=null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public int connect(String login,String password) throws RemoteException {
            // Sets lastLoginSuccessfull first, so the run loop may retry these credentials after a
            // later drop. An empty login or password returns -1 without touching the connection.
            lastLoginSuccessfull = true;
            return (!login.equals("")&&!password.equals(""))?doConnect(login,password,false,true):-1;
        }

        @Override
        public void disconnect() throws RemoteException {
            Log.d("Proximity","Disconnect command");
            doDisconnect();
        }

        @Override
        public int register(String login,String password) throws RemoteException {
            // Starts an attempt through the same path as connect, with no empty-value check and no
            // change to lastLoginSuccessfull.
            return doConnect(login,password,true,true);
        }

        @Override
        public void setAutoConnect(boolean autoconnect) throws RemoteException {
            // The run loop picks this up on its next pass, within about a second.
            autoConnect = autoconnect;   
        }

        @Override
        public boolean connected() throws RemoteException {
            return getConnected();
        }

        @Override
        public int connectionId() throws RemoteException {
            return getConnectionId();
        }
        
        @Override
        public boolean lastLoginOK() throws RemoteException {
            return lastLoginSuccessfull;
        }

        @Override
        public int status() throws RemoteException {
            return currentStatus;
        }

        @Override
        public int xmppCode() throws RemoteException {
            return currentXmppCode;
        }

        @Override
        public void sendRegisterGame(int cx, int cy, int landmass, int victorycondition,
                int neighboringterritory, int enemyterritory,boolean autostart) throws RemoteException {
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID,org.jivesoftware.smack.packet.Message.Type.chat);
            // The field order after the fixed leading 2 is cx, cy, victorycondition, landmass,
            // neighboringterritory, enemyterritory, autostart. Example: cx=10, cy=8, landmass=1,
            // victorycondition=0, neighbor=2, enemy=3 and autostart true give
            // "info=2:10:8:0:1:2:3:1".
            String cmd = "net_command register cmd info="
                               +2+":"+cx+":"+cy+":"+victorycondition+":"+landmass+":"+neighboringterritory
                                 +":"+enemyterritory+":"+(autostart?"1":"0");
            m.setBody(cmd);
            handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE,m));
        }

        @Override
        public void sendUnregisterGame() throws RemoteException {
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID,org.jivesoftware.smack.packet.Message.Type.chat);
            m.setBody("net_command unregister cmd");
            handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE,m));
        }
        
        @Override
        public boolean isAvailable(String jid) throws RemoteException {
            return doIsAvailable(jid);
        }
        
        public void sendInviteTo(String jidTo, String code, String additional) throws RemoteException {
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID,org.jivesoftware.smack.packet.Message.Type.chat);
            String cmd = "net_command invite cmd action="+code;
            if (!jidTo.equals("")) {
                // The target jid is sent as Base64.encodeBytes of its default-charset bytes; an
                // empty jidTo leaves out the to= field.
                cmd+=" to="+Base64.encodeBytes(jidTo.getBytes());
            }
            if (!additional.equals(""))
                cmd+=" "+additional;
            m.setBody(cmd);
            handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE,m));
        }

        @Override
        public void sendMessage(String ticket, String message) throws RemoteException {
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID,org.jivesoftware.smack.packet.Message.Type.chat);
            // The message text follows the ticket field after a single space, so it is forwarded
            // unescaped.
            m.setBody("net_command proxy cmd ticket="+ticket+" "+message);
            handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE,m));
        }

        @Override
        public void sendPresence(String presence) throws RemoteException {
            // Queues an available presence; the handler sends it only while connected.
            handler.sendEmptyMessage(SEND_PRESENCE);
        }

        @Override
        public void sendRequestStat(String jidList) throws RemoteException {
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(SFBOT_JID,org.jivesoftware.smack.packet.Message.Type.chat);
            // Sends jidList exactly as given in the list= field.
            m.setBody("net_command player_stat cmd info=1 list="+jidList);
            handler.sendMessage(handler.obtainMessage(SEND_PACKET_MESSAGE,m));
        }
    };

}
