/*
 * Runs the game's main screen: it hosts the ProximityView board, binds to a background connection
 * service for network play, and drives the chains of setup, result and error dialogs. Service
 * callbacks and thread-agnostic requests are posted to a UI-thread Handler, which drops messages
 * while the activity is paused. Statistics entries go into an in-memory queue that a worker thread
 * started in onResume uploads one at a time. When the activity pauses, the worker writes the
 * remaining queue to an SQLite file on external storage, and the next resume reads it back. Rules
 * and account data live in one shared Settings object, which other classes reach through
 * getInstance().settings().
 */
package com.sellevo.Proximity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.sellevo.Proximity.logic.Field;
import com.sellevo.Proximity.logic.Logic;
import com.sellevo.Proximity.net.ConnectionService;
import com.sellevo.Proximity.net.IConnectionCBInterface;
import com.sellevo.Proximity.net.IConnectionServiceInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets itself as the static instance in both onCreate and onResume, and serves the sound engine's
 * volume through getVolume.
 */
public class Proximity extends Activity  implements ISoundEngineOwner
{
	/**
	 * Row keys for the new-game list: each NewGameEntry carries one of these, and the click
	 * handler switches on it. NEIGHBORING_TERRITORY and ENEMY_TERRITORY are also stored in
	 * territoryChange to say which rule the territory dialog edits.
	 */
	public final static int VICTORY_CONDITION = 0;
	public final static int LANDMASS = 1;
	public final static int NEIGHBORING_TERRITORY = 2;
	public final static int ENEMY_TERRITORY = 3;
	public final static int PLAYER_GREEN = 4;
	public final static int PLAYER_BLUE = 5;

	/**
	 * Request codes for startActivityForResult; onActivityResult only acts on the options, login
	 * and wait-network codes.
	 */
	private final static int ABOUT_INTENT = 0;
	private final static int OPTIONS_INTENT = 2;
	private final static int LOGIN_INTENT = 3;
	private final static int WAIT_NETWORK_INTENT = 4;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds the matching dialog and onPrepareDialog
	 * refreshes some of them before each display.
	 */
	private final static int END_GAME_DIALOG = 1;
	private final static int EXIT_DIALOG = 2;
	private final static int NEW_GAME_DIALOG = 3;
	private final static int INFO_DIALOG = 4;
	private final static int START_PLAY_DIALOG = 5;
	private final static int WAIT_SYNC_DIALOG = 6;
	private final static int OPPONENT_LOST_DIALOG = 7;
	private final static int CONN_ERROR_DIALOG = 8;
	private final static int GAMES_DIALOG = 9;
	private final static int VICTORY_CONDITION_DIALOG = 10;
	private final static int LANDMASS_DIALOG = 11;
	private final static int TERRITORY_DIALOG = 12;

	/**
	 * Values of Message.what for the handler; connection status changes carry the status in arg1
	 * and the protocol code in arg2, and dialog requests carry the dialog id in arg1.
	 */
	private final static int CONNECTION_STATUS_CHANGE = 3;
	private final static int TOAST_MESSAGE = 4;
	private final static int START_PLAY_MESSAGE = 5;
	private final static int OPPONENT_LOST_MESSAGE = 6;
	private final static int SHOW_DIALOG_MESSAGE = 7;

	/**
	 * Keys into soundPoolMap; initSounds registers the same raw resource for both.
	 */
	private final static int SOUND_MOVE = 0;
	private final static int SOUND_EAT = 1;

	/**
	 * Last activity to pass through onCreate or onResume, returned by getInstance and read by
	 * doShowToastHelper.
	 */
	private static Proximity instance = null;

	private View newGameView = null;

	/**
	 * While this stays false, the wake-lock branches in onResume, onPause and onDestroy do
	 * nothing.
	 */
	private static boolean useWakeLock = false;

	/**
	 * Id that the service returns from connect in restoreConnection.
	 */
	public int connectionId;

	public AdView adview_banner = null;
	private PowerManager.WakeLock wakeLock;
	private Vibrator vibrator;

	/**
	 * Text and time of the last toast actually shown; doShowToastHelper compares new requests
	 * against these to throttle them.
	 */
	private String lastToast = "";
	private long lastToastShow = 0;

	/**
	 * One row of the new-game list: key is the localized label and value is one of the row
	 * constants, and the order of insertion into gameSettings is the order of the rows.
	 */
	public class NewGameEntry
	{
		public String key;
		public int value;

		public NewGameEntry(String key, int value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Returns the single live Settings object; callers change its fields in place rather than
	 * receiving a copy.
	 */
	public Settings settings()
	{
		return settings;
	}

	/**
	 * Rules and account state shared across the app. The volume fields are percentages of the
	 * music stream's maximum, converted by applyVolume and currentVolume. The volatile fields can
	 * be read from other threads without locking.
	 */
	public class Settings
	{
		public String  username = "";
		public String  opponent = "";
		public String  password = "";
		public boolean rememberMe = true;
		public boolean lastLoginOK = true;
		public int     roundTime = 0;
		public volatile boolean useVibrator = true;
		public volatile int     soundsVolume = 20;
		public volatile int     soundsWaitingVolume = 70;
		public volatile boolean showTurnMessages = true;
		/**
		 * Set from the wait-network result when a network game is matched; a 401 or 403 proxy
		 * acknowledgement clears it and reports the opponent as lost.
		 */
		public String  ticket = "";
		public String  status = "";
		public String  locks = "";
		public boolean doMoveOnTap = true;
		public int landmass = Field.LANDMASS_ALL;
		public int victoryCondition = Field.VICTORY_MOST_TERRITORY;
		public int neighboringTerritory = Field.TERRITORY_STRENGTHEN;
		public int enemyTerritory = Field.TERRITORY_STRENGTHEN;
		/**
		 * Not initialised here; asJSON, titleByID and the start buttons dereference both, so they
		 * must be set before those run.
		 */
		public PlayerDesc playerGreen;
		public PlayerDesc playerBlue;

		/**
		 * Serialises the four rule values and both players under short keys; JSONObject.put throws
		 * JSONException, which the caller must handle.
		 */
		public JSONObject asJSON() throws JSONException
		{
			JSONObject data = new JSONObject();
			data.put("landmass", landmass);
			data.put("vcond", victoryCondition);
			data.put("neighterr", neighboringTerritory);
			data.put("enemyterr", enemyTerritory);
			data.put("playera", playerGreen.asJSON());
			data.put("playerb", playerBlue.asJSON());

			return data;
		}

		/**
		 * Strips everything from the first "@": "name@host" gives "name", "name" stays "name", and
		 * an empty username gives the localized local-user label.
		 */
		public String usernameShort()
		{
			int i = username.indexOf("@");

			return (i != -1 ? username.substring(0, i) : (username.equals("") ? Messages.get(R.string.local_user) : username));
		}

		/**
		 * Same rule as usernameShort, but an empty opponent gives the label for playing against
		 * the phone.
		 */
		public String opponentShort()
		{
			int i = opponent.indexOf("@");

			return (i != -1 ? opponent.substring(0, i) : (opponent.equals("") ? Messages.get(R.string.opponent_is_phone) : opponent));
		}
	}

	/**
	 * Gates the handler: set in onResume and cleared in onPause, so messages that arrive while
	 * paused are dropped, not delayed.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Last status and protocol code received through CONNECTION_STATUS_CHANGE; connectionStatus()
	 * falls back to the cached status when the service cannot be asked.
	 */
	private int connectionStatus = ConnectionService.STATUS_DISCONNECTED;
	private int connectionXmppCode = 0;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected or onDestroy.
	 */
	private IConnectionServiceInterface mServiceInterface = null;

	private ProximityView mView;
	private Settings settings = new Settings();
	private ProximityView.EndGameInfo endGameInfo = null;
	private String infoMessage = "";

	private AudioManager mAudioManager = null;

	/**
	 * Inflated in createEndGameDialog and filled in by onPrepareDialog, which the dialog framework
	 * runs after creation on each show.
	 */
	private View endGameView;
	private ArrayList<NewGameEntry> gameSettings = new ArrayList<NewGameEntry>();

	/**
	 * Queued statistics request: at is the enqueue time in milliseconds and request the encoded
	 * payload. Ordering is by time, then by request text for equal times, which Collections.sort
	 * and binarySearch in loadQueue rely on. For example, (3, "x") sorts before (5, "a"), and (5,
	 * "a") sorts before (5, "b").
	 */
	private class CheckQueueEntry implements Comparable<CheckQueueEntry>
	{
		public long at;
		public String request;

		public CheckQueueEntry(long at, String request)
		{
			this.at = at;
			this.request = request;
		}

		@Override
		public int compareTo(CheckQueueEntry another)
		{
			return (this.at == another.at ? this.request.compareTo(another.request) : (this.at < another.at ? -1 : 1));
		}
	}

	/**
	 * Cap on queued entries; enqueueUpload and saveQueue drop entries from the head, the oldest,
	 * until the size is back at 100.
	 */
	private static final int maxCheckQueueSize = 100;

	/**
	 * Stop flag for the upload worker: onPause and an interrupted wait set it, and onResume clears
	 * it before starting a new worker.
	 */
	private volatile boolean checkQueueEnd = false;
	/**
	 * Guarded by this activity's monitor: enqueueUpload appends at the tail, checkQueueLoop takes
	 * from the head, and a failed upload goes back at the head.
	 */
	private ArrayList<CheckQueueEntry> checkQueue = new ArrayList<CheckQueueEntry>();

	/**
	 * Current upload worker. It is volatile so an older worker can see it has been replaced, and
	 * the Thread object itself is the monitor the worker waits on.
	 */
	private volatile Thread th = null;

	/**
	 * On binding, wraps the binder, registers mCallback and then tries an automatic login.
	 * restoreConnection still runs if registration throws.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// that's how we get the client side of the IPC connection
			mServiceInterface = IConnectionServiceInterface.Stub.asInterface(service);
			Log.d("Proximity", "Service connected " + String.valueOf(mServiceInterface));

			try
			{
				mServiceInterface.registerCallback(mCallback);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}

			restoreConnection();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			mServiceInterface = null;
		}
	};

	/**
	 * Service callbacks may arrive off the UI thread. Status changes and a lost opponent are
	 * posted to the handler, while onPlay hands the content straight to mView.
	 */
	private IConnectionCBInterface.Stub mCallback = new IConnectionCBInterface.Stub()
	{
		public void onPresenceChanged(String jidFrom, String type) throws RemoteException
		{
		}

		public void onMessage(String jidFrom, String message) throws RemoteException
		{
		}

		public void onAcknowledge(int code, String cmd, String reason) throws RemoteException
		{
			// Only acknowledgements for "proxy" are handled. A 401 or 403 during a ticketed game
			// clears the ticket and shows the lost-opponent dialog; the ticket check means a
			// repeated rejection for the same game raises the dialog once.
			if (cmd.equals("proxy"))
			{
				Log.d("Proximity", "Received acknowledge on proxy, " + code + " " + reason);

				if (code == 401 || code == 403)
				{
					if (!settings.ticket.equals(""))
					{
						settings.ticket = "";
						handler.sendEmptyMessage(OPPONENT_LOST_MESSAGE);
					}
				}
			}
		}

		public void onStatus(String content) throws RemoteException
		{
		}

		public void onStatusChange(int id, int code, int xmppcode) throws RemoteException
		{
			// The connection id is not used; code travels as arg1 and xmppcode as arg2.
			handler.sendMessage(handler.obtainMessage(CONNECTION_STATUS_CHANGE, code, xmppcode));
		}

		public void onPlay(String content) throws RemoteException
		{
			try
			{
				// Any exception from the view is logged and swallowed, so it does not propagate
				// back into the service call.
				mView.onNetPlayMessage(content);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Music-stream volume captured in onResume before applyVolume changes it, and written back in
	 * onPause.
	 */
	private int oldVolume = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.w("Proximity", "onCreate");
		super.onCreate(savedInstanceState);

		// Published here so that code running during creation, such as the view, can already reach
		// the activity through getInstance.
		instance = this;

		// Window features must be requested before setContentView. Screens that isLDPI treats as
		// small also drop the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (this.isLDPI())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Cleared first so re-creation does not duplicate rows; the order of the adds below is the
		// order of the rows in the new-game list.
		gameSettings.clear();

		gameSettings.add(new NewGameEntry(Messages.get(R.string.win_condition), VICTORY_CONDITION));
		gameSettings.add(new NewGameEntry(Messages.get(R.string.landmass), LANDMASS));
		gameSettings.add(new NewGameEntry(Messages.get(R.string.neighboring_territories), NEIGHBORING_TERRITORY));
		gameSettings.add(new NewGameEntry(Messages.get(R.string.enemy_territories), ENEMY_TERRITORY));

        gameSettings.add(new NewGameEntry(Messages.get(R.string.green_player), PLAYER_GREEN));
        gameSettings.add(new NewGameEntry(Messages.get(R.string.blue_player), PLAYER_BLUE));

        initSounds();

		setContentView(R.layout.main);

		mView = (ProximityView) findViewById(R.id.myview);

		// Restores the board's persisted state from this activity's private preferences, the same
		// store that onPause and onDestroy write to.
		mView.restoreStatePrefs(getPreferences(MODE_PRIVATE));

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Started as well as bound, so the service keeps running after unbindService in onDestroy;
		// BIND_AUTO_CREATE creates it if needed, and onServiceConnected fires later,
		// asynchronously.
		Intent srvIntent = new Intent(getPackageName() + ".net.IConnectionServiceInterface");
		startService(srvIntent);
		bindService(srvIntent, mConnection, Context.BIND_AUTO_CREATE);

		try
		{
			// Creates the directory that holds the queue database; a failure is ignored, and later
			// database calls log their own errors.
			File f = new File(getBaseCatalog());
			f.mkdirs();
		}
		catch (Exception e)
		{
		}

		// Asks the ad banner for an ad now and sets the interval between refreshes.
		adview_banner = (AdView) findViewById(R.id.ad2);
		adview_banner.requestFreshAd();
		adview_banner.setRequestInterval(60);

		// Queues a "start" statistics entry. No worker exists yet, so it waits in memory until
		// onResume starts one, and loadQueue then merges saved entries around it.
		GameStat gs = new GameStat(this);
		gs.addEntry("action", "start");
		enqueueUpload(gs);
	}

	/**
	 * The trailing slash lets callers append a file name directly, as with the queue database.
	 */
	public String getBaseCatalog()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/proximity/";
	}

	/**
	 * Appends the encoded entry, trims to the cap and wakes the worker so the upload need not wait
	 * for the worker's one-second timeout. If encode throws, nothing is queued, but the worker is
	 * still notified.
	 */
	synchronized public void enqueueUpload(GameStat gs)
	{
		try
		{
			checkQueue.add(new CheckQueueEntry(System.currentTimeMillis(), gs.encode()));

			while (checkQueue.size() > maxCheckQueueSize)
				checkQueue.remove(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Copies th to a local first, because the worker may set th to null between the check and
		// the synchronized block.
		Thread t = th;
		if (t != null) {
			synchronized (t) {
				t.notifyAll();
			}
		}
	}

	/**
	 * Handles at most one entry per call. The entry is removed under the lock, but the network
	 * call runs outside it, so enqueueUpload is not blocked during the upload. A failed entry goes
	 * back at the head; with entries A and B queued and A failing, the next pass retries A before
	 * B.
	 */
	private void checkQueueLoop()
	{
		CheckQueueEntry request;

		synchronized(this)
		{
			if (checkQueue.size() == 0)
				return;
			
			request = checkQueue.remove(0);
		}

		if (!doUpload(request.request))
		{
			synchronized(this)
			{
				checkQueue.add(0, request);
			}
		}
	}

	/**
	 * Runs on the worker as it exits. An empty queue deletes the database file so that nothing is
	 * reloaded; otherwise the file is recreated from scratch and every entry is inserted.
	 */
	private synchronized void saveQueue()
	{
		if (checkQueue.size() == 0)
		{
			new File(getBaseCatalog() + MY_DATABASE_NAME).delete();
			return;
		}

		prepareDatabase(true);

		// The queue may have grown past the cap while loadQueue merged saved rows, so it is
		// trimmed again before writing.
		while (checkQueue.size() > maxCheckQueueSize)
			checkQueue.remove(0);

		// Each row is inserted in its own try block. The unique index on at rejects a second row
		// with the same timestamp, and the exception only skips that row.
		for (int i=0; i<checkQueue.size(); i++)
		{
			try
			{
				CheckQueueEntry entry = checkQueue.get(i);

				getDatabase().execSQL("INSERT INTO queue (at, request) VALUES (?, ?)", new Object[] { entry.at, entry.request });
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		getDatabase().close();
	}

	/**
	 * Runs on the worker before its loop. Saved rows are merged into entries already queued in
	 * memory, an exact match is skipped, and the result is sorted so the oldest entry uploads
	 * first. A missing file means nothing was saved.
	 */
	private synchronized void loadQueue()
	{
		try
		{
			if (! new File(getBaseCatalog() + MY_DATABASE_NAME).exists())
				return;

			prepareDatabase(false);

			// An empty selection string adds no WHERE clause, so every row is read in ascending at
			// order.
			Cursor c = getDatabase().query("queue", new String[] { "at", "request" }, "", null, null, null, "at asc");
			int idx1 = c.getColumnIndex("at");
			int idx2 = c.getColumnIndex("request");

			if (c.moveToFirst())
			{
				do
				{
					CheckQueueEntry entry = new CheckQueueEntry(c.getLong(idx1), c.getString(idx2));
					if (! findEntry(entry))
						checkQueue.add(entry);
				}
				while (c.moveToNext());
			}

			c.close();

			getDatabase().close();

			Collections.sort(checkQueue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Binary search through CheckQueueEntry.compareTo; a non-negative index means an entry with
	 * the same time and request is present.
	 */
	private boolean findEntry(CheckQueueEntry entry)
	{
		int idx = Collections.binarySearch(checkQueue, entry);
		return idx >= 0;
	}

	/**
	 * Sends the URL-encoded payload as a query parameter in a GET request, then reads and discards
	 * the response body. Returns true when the response is read in full. It also returns true on
	 * FileNotFoundException, which URLConnection raises for an error status, so the server
	 * refusing the entry drops it rather than retrying forever. Any other exception returns false,
	 * and the entry is retried.
	 */
	private boolean doUpload(String request)
	{
		try
		{
			URL url = new URL("http://stats.example/proximity/os?m=" + URLEncoder.encode(request));
			URLConnection urlConn;
			InputStream is;
			BufferedInputStream bis;
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;

			urlConn = url.openConnection();
			is = urlConn.getInputStream();
			bis = new BufferedInputStream(is);

			while ((current = bis.read()) != -1)
			{
				baf.append((byte) current);
			}
			bis.close();

			return true;
		}
		catch (FileNotFoundException e)
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns the bound service interface, or null while unbound.
	 */
	public IConnectionServiceInterface service()
	{
		return mServiceInterface;
	}

	public static Proximity getInstance()
	{
		return instance;
	}

	/**
	 * Returns the package's versionName, or "no" if the lookup fails; a null versionName becomes
	 * the text "null" through concatenation.
	 */
	public String version()
	{
		PackageInfo pInfo = null;
		String versionNo = "no";

		try
		{
			pInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (pInfo != null)
			versionNo = "" + pInfo.versionName;

		return versionNo;
	}

	/**
	 * Asks the service for its live status when bound, and otherwise, or when the remote call
	 * fails, returns the last status the handler cached.
	 */
	public int connectionStatus()
	{
		if (mServiceInterface != null)
		try
		{
			return mServiceInterface.status();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return connectionStatus;
	}

	public int connectionXmppCode()
	{
		return connectionXmppCode;
	}

	/**
	 * Logs in automatically only when the service is bound, the last login succeeded and both
	 * credentials are non-empty. It is called from onServiceConnected and onResume, so whichever
	 * happens second finds the service ready. The current status is posted so the handler updates
	 * the view and cached fields.
	 */
	public void restoreConnection()
	{
		if (mServiceInterface != null && settings.lastLoginOK && !settings.username.equals("") && !settings.password.equals(""))
		{
			try
			{
				mServiceInterface.setAutoConnect(true);

				connectionId = mServiceInterface.connect(settings.username, settings.password);

				handler.sendMessage(handler.obtainMessage(CONNECTION_STATUS_CHANGE, mServiceInterface.status(), mServiceInterface.xmppCode()));
			}
			catch (RemoteException e)
			{
				// Falls back to disconnected with code 0, which the handler treats as a plain
				// disconnect with no error dialog.
				handler.sendMessage(handler.obtainMessage(CONNECTION_STATUS_CHANGE, ConnectionService.STATUS_DISCONNECTED, 0));
				e.printStackTrace();
			}
		}
	}

	private SoundEngine soundEngine = null;
	private HashMap<Integer, Integer> soundPoolMap = null;

	/**
	 * Registers the sounds and then calls EndAdding, which marks the end of the set; keys are
	 * SOUND_MOVE and SOUND_EAT.
	 */
	private void initSounds()
	{
		soundEngine = new SoundEngine(this, this);

		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(SOUND_EAT, soundEngine.AddSound(R.raw.ping));
		soundPoolMap.put(SOUND_MOVE, soundEngine.AddSound(R.raw.ping));
		soundEngine.EndAdding();
	}

	/**
	 * A volume of zero skips the sound engine call entirely.
	 */
	private void playSound(int sound)
	{
		if (settings.soundsVolume > 0)
			soundEngine.PlaySound(soundPoolMap.get(sound));
	}

	/**
	 * Move feedback: a 40 ms vibration if enabled, then the move sound. vibrateJump gives the same
	 * feedback.
	 */
	public void vibrateMove()
	{
		final int MOVE_VIBRATE_MILLIS = 40;

		if (settings.useVibrator)
			vibrator.vibrate(MOVE_VIBRATE_MILLIS);

		playSound(SOUND_MOVE);
	}

	public void vibrateEat()
	{
		final int EAT_VIBRATE_MILLIS = 40;

		if (settings.useVibrator)
			vibrator.vibrate(EAT_VIBRATE_MILLIS);

		playSound(SOUND_EAT);
	}
	public void vibrateJump()
	{
		final int MOVE_VIBRATE_MILLIS = 40;

		if (settings.useVibrator)
			vibrator.vibrate(MOVE_VIBRATE_MILLIS);

		playSound(SOUND_MOVE);
	}

	/**
	 * True if either side is at or below the small-screen limit: 240x320 and 480x320 give true,
	 * and 320x480 gives false.
	 */
	public boolean isLDPI()
	{
		int width;
		int height;
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		width = d.getWidth();
		height = d.getHeight();

		return width <= 240 || height <= 320;
	}

	/**
	 * Only the height is checked, so an 800x480 landscape display gives false and a 480x800
	 * portrait one gives true.
	 */
	public boolean isHDPI()
	{
		int height;
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		height = d.getHeight();

		return height >= 800;
	}

	/**
	 * Saves the board state before the view is destroyed. The game is unregistered and the
	 * callback removed before unbinding, so the service stops calling into this activity;
	 * mConnection is then nulled.
	 */
	@Override
	protected void onDestroy()
	{
		Log.w("Proximity", "Destroy thread id [" + Thread.currentThread().getId() + "]");

		if (useWakeLock && wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}

		mView.saveStatePrefs(getPreferences(MODE_PRIVATE));
		mView.onDestroy();
		mView = null;

		soundPoolMap.clear();

		try
		{
			if (mServiceInterface != null)
				mServiceInterface.sendUnregisterGame();
		}
		catch (RemoteException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			if (mServiceInterface != null)
				mServiceInterface.unregisterCallback(mCallback);
		}
		catch (RemoteException e)
		{
			// There is nothing special we need to do if the service has crashed.
			e.printStackTrace();
		}

		unbindService(mConnection);
		mServiceInterface = null;
		mConnection = null;

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void onSurfaceChanged()
	{
	}

	/**
	 * Re-finds the view and hands it the saved bundle; any failure is ignored, which leaves the
	 * state restored from preferences in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		try
		{
			mView = (ProximityView) findViewById(R.id.myview);

			mView.restoreState(savedInstanceState);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the current music volume back into soundsVolume before the view saves its state, so a
	 * change made with the volume keys is included.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		settings.soundsVolume = currentVolume();

		mView.saveStatePrefs(getPreferences(MODE_PRIVATE));
		mView.saveState(outState);
	}

	/**
	 * Copies results from child activities into settings. From the wait-network screen, RESULT_OK
	 * reopens the new-game dialog with updated credentials. Result code 2 carries a matched
	 * network game, with ticket, locks, status and opponent, and starts play. Any other result
	 * reopens the new-game dialog through the handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == OPTIONS_INTENT && resultCode == Activity.RESULT_OK)
		{
			Bundle extras = data.getExtras();
			settings.useVibrator = extras.getBoolean("use_vibrator");
			settings.soundsVolume = extras.getInt("sounds_volume");
			settings.soundsWaitingVolume = extras.getInt("sounds_waiting_volume");
			settings.showTurnMessages = extras.getBoolean("show_turn_messages");
			applyVolume();
		}
		else if (requestCode == LOGIN_INTENT && resultCode == Activity.RESULT_OK)
		{
			Bundle extras = data.getExtras();
			settings.username = extras.getString("login");
			settings.password = extras.getString("password");
			settings.rememberMe = extras.getBoolean("remember_me");
		}
		else if (requestCode == WAIT_NETWORK_INTENT)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle extras = data.getExtras();
				settings.username = extras.getString("login");
				settings.password = extras.getString("password");
				settings.rememberMe = extras.getBoolean("remember_me");
				settings.soundsWaitingVolume = extras.getInt("sounds_waiting_volume");
				// applyVolume sets the music stream from soundsVolume; the waiting volume copied
				// above is not what it applies.
				applyVolume();

				showNewGameDialog();
			}
			else if (resultCode == 2)
			{
				Bundle extras = data.getExtras();
				settings.username = extras.getString("login");
				settings.password = extras.getString("password");
				settings.rememberMe = extras.getBoolean("remember_me");
				settings.ticket = extras.getString("ticket");
				settings.locks = extras.getString("locks");
				settings.status = extras.getString("status");
				settings.opponent = extras.getString("opponent");
				settings.soundsWaitingVolume = extras.getInt("sounds_waiting_volume");
				applyVolume();

				mView.doStartPlay();
			}
			else
			{
				applyVolume();
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.account);
		item.setTitle(Messages.get(R.string.menu_account));

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refreshes soundsVolume from the hardware before opening options, so the screen starts from
	 * the real level. The method returns false even for handled items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;

		switch (item.getItemId())
		{
			case R.id.newgame:
				showNewGameDialog();
				break;

			case R.id.account:
				showLoginActivity(false);
				break;

			case R.id.options:
				Intent myIntent = new Intent();
				settings.soundsVolume = currentVolume();
				myIntent.putExtra("use_vibrator", settings.useVibrator);
				myIntent.putExtra("sounds_volume", settings.soundsVolume);
				myIntent.putExtra("sounds_waiting_volume", settings.soundsWaitingVolume);
				myIntent.putExtra("show_turn_messages", settings.showTurnMessages);

				myIntent.setClassName(this.getPackageName(), this.getPackageName() + ".OptionsActivity");
				startActivityForResult(myIntent, OPTIONS_INTENT);
				break;

			case R.id.help:
				i = new Intent();
				i.setClassName(this.getPackageName(), this.getPackageName() + ".HelpActivity");
				startActivityForResult(i, 2);
				break;

			case R.id.about:
				i = new Intent();
				i.setClassName(this.getPackageName(), this.getPackageName() + ".AboutActivity");
				startActivityForResult(i, ABOUT_INTENT);
				break;

			default:
		}

		return false;
	}

	/**
	 * doclose is passed as close_after_connect; the result comes back under LOGIN_INTENT and only
	 * updates the stored credentials.
	 */
	public void showLoginActivity(boolean doclose)
	{
		Intent myIntent = new Intent();
		myIntent.setClassName(this.getPackageName(), this.getPackageName() + ".LoginActivity");

		myIntent.putExtra("login", settings.username);
		myIntent.putExtra("password", settings.password);
		myIntent.putExtra("remember_me", settings.rememberMe);
		myIntent.putExtra("close_after_connect", doclose);

		startActivityForResult(myIntent, LOGIN_INTENT);
	}


	/**
	 * Safe to call from any thread because it only posts to the handler, which shows the toast on
	 * the UI thread.
	 */
	public void showToastHelper(String msg)
	{
		handler.sendMessage(handler.obtainMessage(TOAST_MESSAGE, msg));
	}

	/**
	 * Throttles toasts. Any request within 1 s of the last shown toast is dropped, the same text
	 * within 3 s is dropped, and all are dropped while turn messages are off. For example, with
	 * "A" shown at 0 ms, "B" at 500 is dropped, "B" at 1500 is shown, "B" at 2500 is dropped, and
	 * "B" at 4600 is shown. Only a shown toast updates the time.
	 */
	private void doShowToastHelper(String msg)
	{
		long delta = System.currentTimeMillis() - lastToastShow;

		if (delta < 1000)
			return;

		if (!Proximity.getInstance().settings().showTurnMessages)
			return;

		if (delta < 3000 && lastToast.equals(msg))
			return;

		lastToast = msg;
		lastToastShow = System.currentTimeMillis();

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The dialog framework reuses created dialogs, so the parts that change are refreshed here on
	 * each show. The end-game view is refilled from endGameInfo, and the territory dialog title is
	 * switched to match territoryChange.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == NEW_GAME_DIALOG)
		{
		}
		else if (id == END_GAME_DIALOG)
		{
			if (endGameInfo == null)
				return;

			TextView x;

			x = (TextView) endGameView.findViewById(R.id.text_endcondition);

			if (endGameInfo.isEq)
				x.setText(Messages.get(R.string.endgame_equality));
			else
				x.setText(Messages.get(endGameInfo.isGreenWin ? R.string.green_win : R.string.blue_wins));

			String nameGreen = endGameInfo.playerA.playerTypeAsString();
			String nameBlue = endGameInfo.playerB.playerTypeAsString();

			// network games show player names, others show type and AI level
			if (endGameInfo.playerA.type == PlayerDesc.PLAYER_TYPE_NETWORK || endGameInfo.playerB.type == PlayerDesc.PLAYER_TYPE_NETWORK) {
				nameGreen = endGameInfo.playerA.playerNameAsString();
				nameBlue = endGameInfo.playerB.playerNameAsString();
			}
			else
			{
				if (endGameInfo.playerA.type == PlayerDesc.PLAYER_TYPE_LOCAL_AI)
					nameGreen += " " + endGameInfo.playerA.playerLevelAsStringShort();

				if (endGameInfo.playerB.type == PlayerDesc.PLAYER_TYPE_LOCAL_AI)
					nameBlue += " " + endGameInfo.playerB.playerLevelAsStringShort();
			}

			((TextView) endGameView.findViewById(R.id.green_name)).setText(nameGreen);

			((TextView) endGameView.findViewById(R.id.blue_name)).setText(nameBlue);

			((TextView) endGameView.findViewById(R.id.green_cells_count)).setText(String.format(Messages.get(R.string.cells_fmt), endGameInfo.countGreen));
			((TextView) endGameView.findViewById(R.id.blue_cells_count)).setText(String.format(Messages.get(R.string.cells_fmt), endGameInfo.countBlue));
			((TextView) endGameView.findViewById(R.id.green_cells_army)).setText(String.format(Messages.get(R.string.armies_fmt), endGameInfo.valueGreen));
			((TextView) endGameView.findViewById(R.id.blue_cells_army)).setText(String.format(Messages.get(R.string.armies_fmt), endGameInfo.valueBlue));

			x = ((TextView) endGameView.findViewById(R.id.text_time));

			// The round time is in milliseconds: 125500 gives tm 125, min 2 and sec 5, shown as
			// "2:05".
			int tm = (int) (endGameInfo.roundTime / 1000);
			int min = tm / 60;
			int sec = tm - min * 60;

			x.setText(String.format("%d:%02d", min, sec));
		}
		else if (id == INFO_DIALOG || id == CONN_ERROR_DIALOG)
		{
			prepareInfoDialog(dialog);
		}
		else if (id == TERRITORY_DIALOG)
		{
			dialog.setTitle(territoryChange == ENEMY_TERRITORY ? R.string.enemy_territories : R.string.neighboring_territories);
		}
	}

	/**
	 * Resets the message on each show, since a cached alert would otherwise keep the text it was
	 * created with.
	 */
	private void prepareInfoDialog(Dialog dialog)
	{
		((AlertDialog) dialog).setMessage(infoMessage);
	}

	public String getOpponentName()
	{
		return mView.getOpponentName();
	}

	public long roundTime()
	{
		return mView.roundTime();
	}

	/**
	 * Maps each dialog id to its builder; an unknown id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		return (
				id == EXIT_DIALOG ? createExitDialog() :
				id == NEW_GAME_DIALOG ? createNewGameDialog() :
				id == END_GAME_DIALOG ? createEndGameDialog() :
				id == INFO_DIALOG ? createInfoDialog() :
				id == START_PLAY_DIALOG ? createStartPlayDialog() :
				id == WAIT_SYNC_DIALOG ? createWaitSyncDialog() :
				id == OPPONENT_LOST_DIALOG ? createOpponentLostDialog() :
				id == CONN_ERROR_DIALOG ? createConnErrorDialog() :

				id == GAMES_DIALOG ? createGamesDialog() :
				id == VICTORY_CONDITION_DIALOG ? createVCDialog() :
				id == LANDMASS_DIALOG ? createLandmassDialog() :
				id == TERRITORY_DIALOG ? createTerritoryDialog() :
				null
				);
	}

	/**
	 * Posts the request, so any thread may ask for the wait dialog.
	 */
	public void showWaitSync()
	{
		handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, WAIT_SYNC_DIALOG, 0));
	}

	/**
	 * dismissDialog throws when the dialog was never shown, which is ignored. removeDialog makes
	 * the next show build a fresh one.
	 */
	public void hideWaitSync()
	{
		try
		{
			dismissDialog(WAIT_SYNC_DIALOG);
			removeDialog(WAIT_SYNC_DIALOG);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Both the close button and cancelling return the board to setup.
	 */
	private Dialog createOpponentLostDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.opponent_lost).setIcon(android.R.drawable.ic_dialog_alert).setTitle(Messages.get(R.string.app_name)).setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				mView.startSetup();
			}
		}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				mView.startSetup();
			}
		});

		AlertDialog alert = builder.create();

		return alert;
	}

	/**
	 * Indeterminate and not cancelable; the hide button has no action of its own and only closes
	 * the dialog.
	 */
	private Dialog createWaitSyncDialog()
	{
		ProgressDialog dialog = new ProgressDialog(this);

		dialog.setTitle(R.string.wait_network_reaction);
		dialog.setMessage(Messages.get(R.string.wait_network_reaction_msg));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setButton(Messages.get(R.string.hide), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		return dialog;
	}

	public void notifyRepaint()
	{
		mView.notifyRepaint();
	}

	/**
	 * The positive button starts a game, first going through the wait-network screen if either
	 * player is a network player; the negative button does nothing.
	 */
	private Dialog createStartPlayDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.choose_game_type).setIcon(android.R.drawable.ic_dialog_alert).setTitle(Messages.get(R.string.app_name)).setPositiveButton(R.string.new_game_local, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (settings.playerGreen.type == PlayerDesc.PLAYER_TYPE_NETWORK || settings.playerBlue.type == PlayerDesc.PLAYER_TYPE_NETWORK)
					startWaitNetwork();
				else
					mView.doStartPlay();
			}
		}).setNegativeButton(R.string.new_game_network, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		AlertDialog alert = builder.create();

		return alert;
	}

	protected Dialog startPlayDialog = null;

	private Dialog createInfoDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(infoMessage).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(Messages.get(R.string.app_name)).setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		AlertDialog alert = builder.create();

		return alert;
	}

	/**
	 * Retry turns auto-connect back on in the service, which the handler had turned off before
	 * showing this dialog; close leaves it off.
	 */
	private Dialog createConnErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(infoMessage).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(Messages.get(R.string.app_name)).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				try
				{
					mServiceInterface.setAutoConnect(true);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		AlertDialog alert = builder.create();

		return alert;
	}

	public void showExitDialog()
	{
		handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, EXIT_DIALOG, 0));
	}

	/**
	 * Back asks for confirmation through the exit dialog instead of finishing at once; other keys
	 * keep default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showExitDialog();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	public void showNewGameDialog()
	{
		handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
	}

	/**
	 * endGameInfo is stored before posting, because onPrepareDialog reads it when the dialog is
	 * shown.
	 */
	public void showEndGameDialog(ProximityView.EndGameInfo i)
	{
		endGameInfo = i;
		handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, END_GAME_DIALOG, 0));
	}

	/**
	 * A new view is inflated on each creation and kept in endGameView for onPrepareDialog. Both
	 * the close button and cancelling lead to startSetup.
	 */
	private Dialog createEndGameDialog()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		endGameView = factory.inflate(R.layout.end_game, null);

		AlertDialog a = (new AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getText(R.string.app_name)).
		setCancelable(true).setView(endGameView).setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				mView.startSetup();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				mView.startSetup();
			}
		}).create();
		return a;
	}

	/**
	 * Turn events from the game logic are forwarded to the view unchanged.
	 */
	public void onBeginTurn(Logic caller, int cellx, int celly, int nextvalue)
	{
		mView.onBeginTurn(caller, cellx, celly, nextvalue);
	}

	public void onEndTurn(Logic caller, int cellx, int celly, int value, int nextTurn)
	{
		mView.onEndTurn(caller, cellx, celly, value, nextTurn);
	}

	/**
	 * Which player the game-type dialog edits; set from the row clicked in the new-game list.
	 */
	private boolean selectedPlayerGreen = true;

	/**
	 * List positions are 0 for local, 1 for easy AI, 2 for normal AI and 3 for network. Positions
	 * 1 to 3 turn a network opponent into a local one, and position 3 also turns an AI opponent
	 * local, so a network player is only paired with a local human. Picking or cancelling reopens
	 * the new-game dialog.
	 */
	private Dialog createGamesDialog()
	{
		return (new AlertDialog.Builder(this)).setTitle(R.string.game_type).setItems(R.array.game_type, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				PlayerDesc plChg = (selectedPlayerGreen ? settings.playerGreen : settings.playerBlue);
				PlayerDesc plOth = (selectedPlayerGreen ? settings.playerBlue : settings.playerGreen);

				switch (which)
				{
				case 0:
					plChg.type = PlayerDesc.PLAYER_TYPE_LOCAL;
					break;

				case 1:
					plChg.type = PlayerDesc.PLAYER_TYPE_LOCAL_AI;
					plChg.level = PlayerDesc.PLAYER_LEVEL_EASY;

					if (plOth.type == PlayerDesc.PLAYER_TYPE_NETWORK)
						plOth.type = PlayerDesc.PLAYER_TYPE_LOCAL;

					break;

				case 2:
					plChg.type = PlayerDesc.PLAYER_TYPE_LOCAL_AI;
					plChg.level = PlayerDesc.PLAYER_LEVEL_NORMAL;

					if (plOth.type == PlayerDesc.PLAYER_TYPE_NETWORK)
						plOth.type = PlayerDesc.PLAYER_TYPE_LOCAL;

					break;

				case 3:
					plChg.type = PlayerDesc.PLAYER_TYPE_NETWORK;

					if (plOth.type == PlayerDesc.PLAYER_TYPE_NETWORK)
						plOth.type = PlayerDesc.PLAYER_TYPE_LOCAL;
					else if (plOth.type == PlayerDesc.PLAYER_TYPE_LOCAL_AI)
						plOth.type = PlayerDesc.PLAYER_TYPE_LOCAL;
				}

				updatePlayersList();
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}).create();
	}

	/**
	 * Position 0 selects most territory and position 1 most armies; any other position leaves the
	 * setting as it was before the new-game dialog reopens.
	 */
	private Dialog createVCDialog()
	{
		return (new AlertDialog.Builder(this)).setTitle(R.string.win_condition).setItems(R.array.victory_condition, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					settings.victoryCondition = Field.VICTORY_MOST_TERRITORY;
					break;

				case 1:
					settings.victoryCondition = Field.VICTORY_MOST_ARMIES;
					break;
				}

				updatePlayersList();
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}).create();
	}

	/**
	 * The title set here is replaced in onPrepareDialog by the label for the rule being edited.
	 */
	private Dialog createTerritoryDialog()
	{
		return (new AlertDialog.Builder(this)).setTitle(R.string.landmass).setItems(R.array.territory, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				int t = Field.TERRITORY_NOCHANGE;

				switch (which)
				{
				// The stored value is not the list position: the second item is strengthen and the
				// third is weaken.
				case 0:
					t = Field.TERRITORY_NOCHANGE;
					break;

				case 1:
					t = Field.TERRITORY_STRENGTHEN;
					break;

				case 2:
					t = Field.TERRITORY_WEAKEN;
					break;
				}

				// territoryChange decides which rule receives the choice; with any other value the
				// choice is discarded.
				if (territoryChange == NEIGHBORING_TERRITORY)
					settings.neighboringTerritory = t;
				else if (territoryChange == ENEMY_TERRITORY)
					settings.enemyTerritory = t;

				updatePlayersList();
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}).create();
	}

	private Dialog createLandmassDialog()
	{
		return (new AlertDialog.Builder(this)).setTitle(R.string.landmass).setItems(R.array.landmass, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				// As with territory, the second item is the most option and the third the some
				// option.
				case 0:
					settings.landmass = Field.LANDMASS_ALL;
					break;

				case 1:
					settings.landmass = Field.LANDMASS_MOST;
					break;

				case 2:
					settings.landmass = Field.LANDMASS_SOME;
					break;
				}

				updatePlayersList();
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, NEW_GAME_DIALOG, 0));
			}
		}).create();
	}

	/**
	 * Returns the current value text for a new-game row: the player description for player rows,
	 * and a localized label for the rule rows. Unknown ids or unrecognised values give an empty
	 * string.
	 */
	public String titleByID(int id)
	{
		String s;

		switch (id)
		{
		case PLAYER_BLUE:
			s = settings.playerBlue.description();
			break;

		case PLAYER_GREEN:
			s = settings.playerGreen.description();
			break;

		case LANDMASS:
			switch (settings.landmass)
			{
			case Field.LANDMASS_ALL:
				s = Messages.get(R.string.landmass_all);
				break;
			case Field.LANDMASS_SOME:
				s = Messages.get(R.string.landmass_some);
				break;
			case Field.LANDMASS_MOST:
				s = Messages.get(R.string.landmass_most);
				break;
			default:
				s = "";
			}
			break;

		case VICTORY_CONDITION:
			switch (settings.victoryCondition)
			{
			case Field.VICTORY_MOST_TERRITORY:
				s = Messages.get(R.string.most_territory);
				break;
			case Field.VICTORY_MOST_ARMIES:
				s = Messages.get(R.string.most_armies);
				break;
			default:
				s = "";
			}
			break;

		case NEIGHBORING_TERRITORY:
			switch (settings.neighboringTerritory)
			{
			case Field.TERRITORY_NOCHANGE:
				s = Messages.get(R.string.no_change);
				break;
			case Field.TERRITORY_WEAKEN:
				s = Messages.get(R.string.weaken);
				break;
			case Field.TERRITORY_STRENGTHEN:
				s = Messages.get(R.string.strengthen);
				break;
			default:
				s = "";
			}
			break;

		case ENEMY_TERRITORY:
			switch (settings.enemyTerritory)
			{
			case Field.TERRITORY_NOCHANGE:
				s = Messages.get(R.string.no_change);
				break;
			case Field.TERRITORY_WEAKEN:
				s = Messages.get(R.string.weaken);
				break;
			case Field.TERRITORY_STRENGTHEN:
				s = Messages.get(R.string.strengthen);
				break;
			default:
				s = "";
			}
			break;

		default:
			s = "";
		}

		return s;
	}

	/**
	 * Builds the rule list over gameSettings and keeps its view in newGameView for
	 * updatePlayersList. A row click removes this dialog, so the next show rebuilds it, and opens
	 * the matching sub-dialog, which reopens the new-game dialog when done. The yes button starts
	 * play, or the wait-network screen when a network player is chosen.
	 */
	private Dialog createNewGameDialog()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		newGameView = factory.inflate(R.layout.new_game, null);

		ListView lv = (ListView) newGameView.findViewById(R.id.ListView01);
		lv.setAdapter(new NewGameLVAdapter(this, R.layout.playerlistrow, gameSettings));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				try
				{
					removeDialog(NEW_GAME_DIALOG);
				}
				catch (Exception e)
				{
				}

				switch (gameSettings.get(position).value)
				{
				case PLAYER_GREEN:
				case PLAYER_BLUE:
					selectedPlayerGreen = gameSettings.get(position).value == PLAYER_GREEN;
					handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, GAMES_DIALOG, 0));
					break;

				case NEIGHBORING_TERRITORY:
				case ENEMY_TERRITORY:
					territoryChange = gameSettings.get(position).value;
					handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, TERRITORY_DIALOG, 0));
					break;

				case VICTORY_CONDITION:
					handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, VICTORY_CONDITION_DIALOG, 0));
					break;

				case LANDMASS:
					handler.sendMessage(handler.obtainMessage(SHOW_DIALOG_MESSAGE, LANDMASS_DIALOG, 0));
					break;

				default:
					break;
				}
			}
				});

		AlertDialog a = (new AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(Messages.get(R.string.new_game_title)).setCancelable(true).setView(newGameView).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (settings.playerGreen.type == PlayerDesc.PLAYER_TYPE_NETWORK || settings.playerBlue.type == PlayerDesc.PLAYER_TYPE_NETWORK)
					startWaitNetwork();
				else
					mView.doStartPlay();
				dialog.cancel();
			}
		}).setNegativeButton(R.string.no, null).create();
		return a;
	}

	/**
	 * Refreshes the rows after a setting changes; any failure, such as no list having been built
	 * yet, is ignored.
	 */
	private void updatePlayersList()
	{
		try
		{
			ListView lv = (ListView) newGameView.findViewById(R.id.ListView01);

			((NewGameLVAdapter)lv.getAdapter()).notifyDataSetChanged();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Set to NEIGHBORING_TERRITORY or ENEMY_TERRITORY when a territory row is clicked; -1 before
	 * any click.
	 */
	private int territoryChange = -1;

	/**
	 * Posts to the handler, so callers on any thread can request the start-play dialog.
	 */
	public void readyToPlay()
	{
		handler.sendEmptyMessage(START_PLAY_MESSAGE);
	}

	/**
	 * Passes credentials, the waiting volume, the board size values and the four rules to the
	 * wait-network screen. The extra keys are used exactly as written, and its result arrives
	 * under WAIT_NETWORK_INTENT.
	 */
	private void startWaitNetwork()
	{
		Intent myIntent = new Intent();

		myIntent.setClassName(this.getPackageName(), this.getPackageName() + ".WaitNetworkActivity");

		myIntent.putExtra("login", settings.username);
		myIntent.putExtra("password", settings.password);
		myIntent.putExtra("remember_me", settings.rememberMe);

		myIntent.putExtra("sounds_waiting_volume", settings.soundsWaitingVolume);

		myIntent.putExtra("cx", 10);
		myIntent.putExtra("cy", 12);

		myIntent.putExtra("landmass", settings.landmass);
		myIntent.putExtra("victory_condition", settings.victoryCondition);
		myIntent.putExtra("neightboring_territory", settings.neighboringTerritory);
		myIntent.putExtra("enemy_territory", settings.enemyTerritory);

		startActivityForResult(myIntent, WAIT_NETWORK_INTENT);
	}

	/**
	 * Yes finishes the activity, and no or cancel leave it running.
	 */
	private Dialog createExitDialog()
	{
		String msg = Messages.get(R.string.exit);

		return (new AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(Messages.get(R.string.app_name)).
		setMessage(msg).
		setPositiveButton(Messages.get(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Proximity.this.finish();
			}
		}).setNegativeButton(Messages.get(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
			}
		}).create();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	/**
	 * Opens the options menu panel on request.
	 */
	public void showMenu(KeyEvent event)
	{
		getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
	}

	/**
	 * Created during field initialisation on the UI thread, so messages run on the main thread. A
	 * disconnect with a nonzero protocol code shows an error dialog. With 403, an invalid-login
	 * message appears and auto-connect is left as it was. Any other code first turns auto-connect
	 * off and offers a retry.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!isRunning)
				return;

			switch (msg.what)
			{
			case CONNECTION_STATUS_CHANGE:
				connectionStatus = msg.arg1;
				connectionXmppCode = msg.arg2;

				if (mView != null)
					mView.setOnlineStatus(msg.arg1);

				if (connectionStatus == ConnectionService.STATUS_DISCONNECTED && connectionXmppCode != 0)
				{
					switch (connectionXmppCode)
					{
					case 403:
						infoMessage = String.format(Messages.get(R.string.invalid_login), settings.username);
						showDialog(INFO_DIALOG);
						break;

					default:
						try
						{
							mServiceInterface.setAutoConnect(false);
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
						infoMessage = String.format(Messages.get(R.string.login_error), settings.username);
						showDialog(CONN_ERROR_DIALOG);
						break;
					}
				}

				break;

			case TOAST_MESSAGE:
				doShowToastHelper((String) msg.obj);
				break;

			case START_PLAY_MESSAGE:
				showDialog(START_PLAY_DIALOG);
				break;

			case OPPONENT_LOST_MESSAGE:
				showDialog(OPPONENT_LOST_DIALOG);
				break;

			case SHOW_DIALOG_MESSAGE:
				showDialog(msg.arg1);
				break;
			}
		}
	};

	/**
	 * isRunning is cleared first, so handler messages that arrive later are dropped. The volume is
	 * read into settings before the preferences are saved, and the old system volume is then
	 * restored. Setting checkQueueEnd does not wake the worker, so it stops after its current wait
	 * of up to a second and then saves the queue.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		isRunning = false;

		soundEngine.onDestroy();
		mView.pause();

		try
		{
			if (mServiceInterface != null)
				mServiceInterface.setAutoConnect(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		this.settings.soundsVolume = currentVolume();

		mView.saveStatePrefs(settings);

		if (useWakeLock && wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);

		checkQueueEnd = true;
	}

	/**
	 * mAudioManager is first obtained here, and onPause uses it. The current volume is recorded as
	 * oldVolume before applyVolume changes it. A new worker thread starts on each resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		isRunning = true;
		instance = this;

		mView.resume();

		if (useWakeLock)
		{
			if (wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Proximity");
			wakeLock.acquire();
		}

		restoreConnection();

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		soundEngine.start();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		applyVolume();

		checkQueueEnd = false;
		th = new Thread(new Runnable()
		{
			public void run()
			{
				Thread self = Thread.currentThread();
				// Loading runs on the worker, so the database read stays off the UI thread.
				loadQueue();

				// A worker that a newer one has replaced, after a quick pause and resume, stops too.
				while (!checkQueueEnd && th == self)
				{
					try
					{
						checkQueueLoop();

						// The loop waits on its own Thread, which enqueueUpload notifies, for up to
						// one second between upload attempts.
						synchronized(self)
						{
							self.wait(1000);
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						checkQueueEnd = true;
					}
				}

				// Remaining entries are written out as the worker exits. th is cleared only if no
				// newer worker has replaced it.
				saveQueue();
				if (th == self)
					th = null;
			}
		});

		th.start();
	}

	/**
	 * Opened by prepareDatabase and closed again by saveQueue and loadQueue after each use.
	 */
	private SQLiteDatabase myDB;
	private final String MY_DATABASE_NAME = "queue.db";

	public SQLiteDatabase getDatabase()
	{
		return myDB;
	}

	/**
	 * With createNew, the file is deleted and rebuilt with the queue table and a unique index on
	 * at. Otherwise the existing file is opened as is. Errors are logged, and myDB then keeps its
	 * previous value.
	 */
	private void prepareDatabase(boolean createNew)
	{
		try
		{
			if (createNew)
			{
				File f = new File(getBaseCatalog() + MY_DATABASE_NAME);
				f.delete();
			}

			myDB = SQLiteDatabase.openOrCreateDatabase(getBaseCatalog() + MY_DATABASE_NAME, null);

			if (createNew)
			{
				myDB.execSQL("CREATE TABLE IF NOT EXISTS queue (at INTEGER NOT NULL, request VARCHAR(65536) NOT NULL)");
				myDB.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS at_idx ON queue(at)");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Converts the stream level to a percentage with a rounding term added. With a maximum of 15
	 * and a level of 7, 700/15 gives 46 and 6.67*0.5 gives 3, so the result is 49.
	 */
	public int currentVolume()
	{
		int v = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxv = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int r = (int)(v * 100.0f / maxv) + (int)((100.0f / maxv) * 0.5f);

		return r;
	}

	public void applyVolume()
	{
		// Converts the percentage back to stream steps, rounding down: with a maximum of 15 and 49
		// percent, 15*49/100 gives 7.35, so the level is 7. This matches the example in
		// currentVolume.
		int r = (int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * settings.soundsVolume / 100.0f);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, r, 0);
	}

	public static String xmlDecoder(String xml)
	{
		String res = "";

		// Decodes only &apos; &lt; &gt; and &amp;. For example, "&lt;b&gt;" becomes "<b>". Other
		// entities are copied through unchanged.
		for (int i=0; i<xml.length(); i++)
		{
			char ch = xml.charAt(i);

			// A '&' with no ';' after it is dropped from the output, since nothing is appended in
			// that case.
			if (ch == '&')
			{
				int e = xml.indexOf(';', i);
				if (e > 0)
				{
					String tag = xml.substring(i, e + 1);

					if (tag.equals("&apos;"))
						res += "'";
					else if (tag.equals("&lt;"))
						res += '<';
					else if (tag.equals("&gt;"))
						res += '>';
					else if (tag.equals("&amp;"))
						res += '&';
					else
						res += tag;

					i = e;
				}
			}
			else
				res += ch;
		}

		return res;
	}

	public static String xmlEncoder(String xml)
	{
		String res = "";

		// Escapes the four characters that xmlDecoder restores. For example, "a<b" becomes
		// "a&lt;b".
		for (int i=0; i<xml.length(); i++)
		{
			char ch = xml.charAt(i);

			// Double quotes are not escaped and pass through unchanged.
			switch (ch)
			{
			case '\'':
				res += "&apos;";
				break;

			case '<':
				res += "&lt;";
				break;

			case '>':
				res += "&gt;";
				break;

			case '&':
				res += "&amp;";
				break;

			default:
				res += ch;
				break;
			}
		}

		return res;
	}

    /**
     * Called by the sound engine to scale playback; the value is the same percentage that
     * applyVolume applies to the music stream.
     */
    @Override
    public int getVolume()
    {
        return settings.soundsVolume;
    }
}
