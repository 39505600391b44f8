/*
 * Login screen for a connection service. It starts and binds the service, registers a callback,
 * and switches between a waiting layout, a connected layout with win and loss counts, and a login
 * form, depending on the service status. Callbacks arrive on a binder thread, so they are posted
 * to a Handler that acts only while the screen is resumed. Once connected, the screen requests
 * player stats and parses the acknowledgement into wins and losses. Each layout change and each
 * Back press stores a result holding the current login, password and remember flag.
 */
package com.sellevo.Proximity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sellevo.Proximity.net.Base64;
import com.sellevo.Proximity.net.ConnectionService;
import com.sellevo.Proximity.net.IConnectionCBInterface;
import com.sellevo.Proximity.net.IConnectionServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends Activity {
    /**
     * Message codes used by the Handler; 2 carries an AcknowledgeMessage in obj.
     */
    private static final int CONNECTION_STATUS_CHANGE = 1;
    private static final int ACKNOWLEDGE_MESSAGE = 2;

    private static final int INFO_DIALOG   = 1;

    /**
     * Null until the service binds and again after disconnect or destroy. Button handlers and
     * requestStat call it without checking.
     */
    private IConnectionServiceInterface mServiceInterface = null;

    private String              username         = "";
    private String              password         = "";
    private boolean             rememberMe       = false;
    private String              infoMessage      = "";

    /**
     * Set in onResume and cleared in onPause. While it is false, the Handler drops every message.
     */
    private volatile boolean    isRunning = false;
    /**
     * When true, reaching the connected state finishes the screen with RESULT_OK instead of
     * requesting stats.
     */
    private boolean             closeAfterConnect = false;


    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Obtain the service interface from the binder
            mServiceInterface = IConnectionServiceInterface.Stub.asInterface(service);

            try {
                mServiceInterface.registerCallback(mCallback);
                // Turning auto-connect off while this screen is bound leaves connecting to the
                // explicit sign-in below. onDestroy and onServiceDisconnected turn it back on when
                // the service is still connected.
                mServiceInterface.setAutoConnect(false);

                // Status is read here to pick the layout, and read again below to post it through
                // the Handler. That second path runs the finish-after-connect check and shows
                // login error dialogs.
                setupView(mServiceInterface.status());
                requestStat();
                handler.sendMessage(handler.obtainMessage(CONNECTION_STATUS_CHANGE, mServiceInterface.status(),  mServiceInterface.xmppCode()));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            try {
                // If the service is still reporting connected when the binding drops, auto-connect
                // is restored so the service can keep going without this screen.
                if (mServiceInterface.status() == ConnectionService.STATUS_CONNECTED){
                    mServiceInterface.setAutoConnect(true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            mServiceInterface = null;
        }
    };

    /**
     * Immutable holder that carries an acknowledgement's code, command and reason from the binder
     * thread to the Handler.
     */
    class AcknowledgeMessage{
        public AcknowledgeMessage(int _code, String _cmd, String _reason){
            code = _code;
            cmd = _cmd;
            reason = _reason;
        }

        public final int code;
        public final String cmd;
        public final String reason;
    }

    /**
     * These methods run on a binder thread, so they only post messages and never touch views. Only
     * status changes and acknowledgements matter to this screen; the other events are ignored.
     */
    private IConnectionCBInterface.Stub mCallback = new IConnectionCBInterface.Stub() {

        @Override
        public void onStatusChange(int oldStatus, int status, int xmppCode) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(CONNECTION_STATUS_CHANGE, status,xmppCode));
        }

        @Override
        public void onPresenceChanged(String jidFrom, String type) throws RemoteException {
        }

        @Override
        public void onMessage(String jidFrom, String message) throws RemoteException {
        }

        @Override
        public void onAcknowledge(int code, String cmd, String reason) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(ACKNOWLEDGE_MESSAGE, new AcknowledgeMessage(code, cmd, reason)));
        }

        @Override
        public void onStatus(String content) throws RemoteException {
        }

        @Override
        public void onPlay(String game) throws RemoteException {
        }
    };

    /**
     * The Handler is created on the main thread during field initialization, so handleMessage can
     * rebuild views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isRunning){
                switch(msg.what) {
                    case CONNECTION_STATUS_CHANGE: {
                        setupView(msg.arg1);

                        if (msg.arg1 == ConnectionService.STATUS_CONNECTED){
                            if (closeAfterConnect){
                                doSetResult(RESULT_OK);
                                finish();
                            }else{
                                requestStat();
                            }
                        }else if (msg.arg1 == ConnectionService.STATUS_DISCONNECTED){
                            // arg2 holds the service's xmppCode, and only a nonzero code opens a
                            // dialog. 403 shows the invalid-login text; any other code shows the
                            // generic error. Both are formatted with the current username.
                            if (msg.arg2 != 0){
                                switch(msg.arg2){
                                    case 403:{
                                        infoMessage = String.format(Messages.get(R.string.invalid_login), username);
                                        // onPrepareDialog copies infoMessage into the dialog, so
                                        // it must be set before this call.
                                        showDialog(INFO_DIALOG);
                                    }break;
                                    default:{
                                        infoMessage = String.format(Messages.get(R.string.login_error), username);
                                        showDialog(INFO_DIALOG);
                                    }break;
                                }
                            }
                        }
                    }break;

                    case ACKNOWLEDGE_MESSAGE:{
                        processAcknowledge((AcknowledgeMessage)msg.obj);
                    }break;

                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (isLDPI()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Bundle extras = getIntent().getExtras();
        // Without extras, the empty username, password and false flags stay in place.
        // close_after_connect is optional.
        if (extras != null){
            username    = extras.getString("login");
            password    = extras.getString("password");
            rememberMe  = extras.getBoolean("remember_me");

            if (extras.containsKey("close_after_connect")){
                closeAfterConnect  = extras.getBoolean("close_after_connect");
            }

        }

        // The screen starts in the waiting layout until the service reports a real status. The
        // disconnect button is hidden because no service interface is bound yet for its click
        // handler to call.
        setupView(ConnectionService.STATUS_CONNECTING);
        findViewById(R.id.button_disconnect).setVisibility(View.INVISIBLE);


        // Starting the service as well as binding it keeps the service running after this screen
        // unbinds in onDestroy.
        Intent srvIntent = new Intent(getPackageName() + ".net.IConnectionServiceInterface");
        startService(srvIntent);
        bindService(srvIntent, mConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Same small-display rule as the other screens: width 240 or less, or height 320 or less.
     */
    public boolean isLDPI(){
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();

        return width <= 240 || height <= 320;
    }

    /**
     * Opens the stats web page through ACTION_VIEW, so a browser handles it.
     */
    public void showStatsActivity(){
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://stats.example/prxscores/index.py?sort=sa"));
        startActivity(myIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The callback is unregistered so the service stops calling into a destroyed screen.
        // Auto-connect is restored only if the connection is still up.
        if (mServiceInterface != null){
            try {
                mServiceInterface.unregisterCallback(mCallback);
                if (mServiceInterface.status() == ConnectionService.STATUS_CONNECTED){
                    mServiceInterface.setAutoConnect(true);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (mConnection != null){
            unbindService(mConnection);
        }

        mServiceInterface = null;
        mConnection       = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Messages that arrive after this point are dropped by the Handler until onResume.
        isRunning = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isRunning = true;
        super.onResume();
        // The default stream type gives volume-key behavior back to the system.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        // A status change that came while paused was dropped, so the status is asked again.
        if (mServiceInterface != null){
            try {
                handler.sendMessage(handler.obtainMessage(CONNECTION_STATUS_CHANGE, mServiceInterface.status(), 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == INFO_DIALOG){
            return createInfoDialog();
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == INFO_DIALOG){
            ((AlertDialog)dialog).setMessage(infoMessage);
        }
    }

    /**
     * The dialog starts without a message; onPrepareDialog supplies the text.
     */
    private Dialog createInfoDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog alert = builder.create();
        return alert;
    }

    /**
     * When the username has no '@', a fixed domain is appended, so "alice" becomes "alice@" plus
     * that domain. The bytes use the platform default charset before Base64 encoding.
     */
    private void requestStat(){
        try {
            String n = username;
            if (n.indexOf('@') == -1)
                n = n + "@gmail.com";

            mServiceInterface.sendRequestStat(Base64.encodeBytes(n.getBytes()));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means no stats have arrived yet, and setupView then leaves both labels empty.
     */
    private int wins = -1;
    private int looses =-1;

    /**
     * Only player_stat acknowledgements with code 0 are used. The reason is a list of
     * space-separated tokens, split at the first '=', so Base64 padding stays in the value:
     * "stats=xyz=" gives key "stats" and value "xyz=". A token without '=' maps to an empty
     * string, and a repeated key keeps its last value.
     */
    private void processAcknowledge(AcknowledgeMessage msg){
        if (msg.cmd.equals("player_stat")){
            Log.d("Proximity", "Received acknowledge on player_stat, "+ msg.code + " " + msg.reason);

            if (msg.code != 0){
                return;
            }

            final HashMap<String,String> map = new HashMap<String,String>();

            ArrayList<String> commands = ConnectionService.splitStringByWS(msg.reason, ' ');
            for(int i=0;i<commands.size();i++){
                String c = commands.get(i);
                int j = c.indexOf('=');
                if (j != -1){
                    map.put(c.substring(0, j), c.substring(j+1));
                }else{
                    map.put(c, "");
                }
            }

            if (!map.containsKey("stats")){
                return;
            }

            try {
                // The decoded stats hold space-separated entries with colon-separated fields. Only
                // entries with exactly four fields count, and fields 2 and 3 become wins and
                // losses: "a:b:7:3" gives 7 and 3. With several such entries, the last one wins.
                // Any parse error stops the loop, but values already set are kept.
                ArrayList<String> stats = ConnectionService.splitStringByWS(new String(Base64.decode(map.get("stats"))), ' ');

                for(int i=0;i<stats.size();i++){
                    ArrayList<String> game_stat = ConnectionService.splitStringByWS(stats.get(i), ':');
                    if (game_stat.size() == 4){
                        wins = Integer.parseInt(game_stat.get(2));
                        looses = Integer.parseInt(game_stat.get(3));

                        // The layout is rebuilt with the live status so the new numbers appear.
                        setupView(mServiceInterface.status());
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call replaces the whole content view, so every listener is attached again. The login
     * form is refilled from the stored username, password and remember flag, and unknown status
     * values leave the current layout in place.
     */
    private void setupView(int serviceStatus){
        if (serviceStatus == ConnectionService.STATUS_CONNECTING){
            setContentView(R.layout.xmpp_wait);
            ((TextView)findViewById(R.id.username)).setText(username);

            findViewById(R.id.button_disconnect).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        mServiceInterface.disconnect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else if (serviceStatus == ConnectionService.STATUS_CONNECTED){
            setContentView(R.layout.xmpp_disconnect);
            if (wins != -1 && looses != -1){
                ((TextView)findViewById(R.id.wins)).setText(String.format(Messages.get(R.string.wins_fmt), wins));
                ((TextView)findViewById(R.id.looses)).setText(String.format(Messages.get(R.string.looses_fmt), looses));
            }else{
                ((TextView)findViewById(R.id.wins)).setText("");
                ((TextView)findViewById(R.id.looses)).setText("");
            }

            ((TextView)findViewById(R.id.username)).setText(username);

            findViewById(R.id.button_stats).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showStatsActivity();
                }
            });

            findViewById(R.id.button_disconnect).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        mServiceInterface.disconnect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else if (serviceStatus == ConnectionService.STATUS_DISCONNECTED){
            setContentView(R.layout.xmpp_login);
            ((TextView)findViewById(R.id.username)).setText(username);
            ((TextView)findViewById(R.id.password)).setText(password);
            ((CheckBox)findViewById(R.id.login_remember)).setChecked(rememberMe);

            findViewById(R.id.button_signinuser).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The form is read at click time and saved in the fields, so later
                        // rebuilds and the result hold what the user typed.
                        username = ((TextView)findViewById(R.id.username)).getText().toString();
                        password = ((TextView)findViewById(R.id.password)).getText().toString();
                        rememberMe =((CheckBox)findViewById(R.id.login_remember)).isChecked();

                        mServiceInterface.connect(username, password);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // The result is refreshed on every rebuild, so the caller gets current credentials however
        // the screen ends.
        doSetResult(RESULT_OK);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The result is set before finish so the caller receives the values. This path returns
        // false even though the screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            doSetResult(RESULT_OK);
            finish();
            result = false;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Uses the same extra keys that onCreate reads, so the caller can pass these values back in
     * next time.
     */
    private void doSetResult(int resultCode){

        Intent res = new Intent();
        res.putExtra("login",    username);
        res.putExtra("password", password);
        res.putExtra("remember_me", rememberMe);

        setResult(resultCode, res);
    }
}
