/*
 * Hosts the game board on a SurfaceView and funnels touch, key, turn, end-of-game and network
 * events onto one looper thread named "Proximity-main", so the Field is only updated and drawn
 * from that thread. resume() starts that thread and spins until run() has created the handler;
 * several public entry points spin the same way before posting. Game settings and board state go
 * to SharedPreferences through saveStatePrefs() and come back through restoreStatePrefs() under
 * the same keys. Network games can be played only while connected with ready status 1. A 200 ms
 * timer and a ready/sync retry counter keep the peer handshake going.
 */
package com.sellevo.Proximity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sellevo.Proximity.logic.Field;
import com.sellevo.Proximity.logic.Logic;
import com.sellevo.Proximity.net.ConnectionService;
import com.sellevo.Proximity.net.IConnectionServiceInterface;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Codes carried in Message.what; handleMessage switches on them, and codes with no case there
	 * fall through the switch without any effect.
	 */
	public static final int MSG_NONE = -1;
	public static final int MSG_REPAINT = 0;
	public static final int MSG_TICKER_UPDATE = 1;
	public static final int MSG_REORDER = 2;
	public static final int MSG_MOUSE_EVENT = 19;
	public static final int MSG_START_SETUP = 21;
	public static final int MSG_START_PLAY = 22;
	public static final int MSG_WAIT = 23;
	public static final int MSG_END_GAME = 25;
	public static final int MSG_START_NET_PLAY = 26;
	public static final int MSG_ON_READY = 27;

	public static final int MSG_NOTIFY_NETWORK = 28;
	public static final int MSG_CHECK_NETWORK = 29;
	public static final int MSG_BEGIN_TURN = 30;
	public static final int MSG_END_TURN = 31;
	public static final int MSG_ON_NET_PLAY_MSG = 32;
	
	public static final int MSG_KEY_UP_EVENT = 50;
	public static final int MSG_KEY_DOWN_EVENT = 51;
	
	public static final int MSG_QUIT = 1000;
	
	/**
	 * Saved under "view-mode"; restoreState() sends waiting, end and unknown modes back to the
	 * new-game dialog.
	 */
	public static final int MODE_WAITING = 0;
	public static final int MODE_SETUP = 1;
	public static final int MODE_PLAY = 2;
	public static final int MODE_END = 3;
	
	/**
	 * Surface size, written by surfaceChanged() and reset to zero by the constructor; renderBack()
	 * and doDraw() do nothing until both values are positive.
	 */
	private static int width = 0;
	private static int height = 0;
	/**
	 * Set in surfaceChanged(): a surface wider than it is tall is landscape, otherwise portrait,
	 * so 800x480 gives landscape and 480x480 gives portrait.
	 */
	public static int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Display density from the constructor; isLowres() is true below 1.0.
	 */
	public static float density = 1.0f;

	class Mover extends BaseRunnable {
		
		@Override
		public void run() {
			try {
				while(!destroyed) {
					if (destroyed) break;
					
					synchronized (this) {
						try {
							wait(1000);
						} catch (Exception e) {
						}
					}
				}
			} catch (Throwable e) {
			} finally {
				thread = null;
			}
		}
		
	}

	private Mover thread = new Mover();
	private Handler handler;
	/**
	 * Message codes waiting for the surface; surfaceCreated() sends each one once a handler
	 * exists, then empties the list.
	 */
	private ArrayList<Integer> delayedMessages = new ArrayList<Integer>();
	private Paint paint = new Paint();
	private Bitmap bmEmpty;
	protected Rect rectSrc = new Rect();
	protected Rect rectDst = new Rect();
	private int viewMode = MODE_WAITING;
	private Rect rectHint = new Rect();
	/**
	 * Start of the current timing segment; roundTime() adds the time since this moment to
	 * settings().roundTime, and pause() folds that span in and restarts the segment.
	 */
	private long startPlayTime = 0;
	private Field field = new Field(this);
	private Rect rectTmp = new Rect();
	private Timer timerNetCheck;
	protected boolean readySent = false;
	private long prevNetwork = 0;
	private long prevVisibleWaitToggle = 0;
	private boolean visibleWait = true;
	/**
	 * Peer handshake result set by onReadySync(): 1 allows play, 2 triggers a resync and 3 is
	 * reported when sending the sync fails. It is volatile so that drawing and input code see a
	 * write made on any thread.
	 */
	private volatile int readyStatus = 0;
	/**
	 * Ready packets sent since the last reset; notifyNetwork() sends while the count is 10 or
	 * less, so the twelfth call after a reset syncs instead, and syncNetwork() sets it back to 0.
	 */
	private int readySigRetries = 0;
	private boolean waitNetworkReaction = false;
	/**
	 * A 65 dp radius in pixels, rounded; density 1.5 gives 97.5, which rounds to 98.
	 */
	private float pickCircleRadius;
	/**
	 * Reusable turn carriers; resume() adds 10, pause() empties the pool, and obtain() blocks
	 * while it is empty.
	 */
	private MoveInfoPool moveInfoPool = new MoveInfoPool();
	/**
	 * Runs run() below as the looper thread; resume() starts it only when it is not alive.
	 */
	private final Thread mainThread = new Thread(this, "Proximity-main");
	private final SurfaceHolder surfaceHolder;
	
	/**
	 * Starts true; notifyRepaint() and notifyNetwork() do nothing until resume() clears it.
	 * running is set by surfaceCreated() and cleared by MSG_QUIT.
	 */
	public volatile boolean paused = true;
	public volatile boolean running = false;
	/**
	 * While true, doRepaint() re-posts itself instead of locking the canvas.
	 */
	private volatile boolean surfaceDestroyed = true;
	
	/**
	 * Snapshot of a finished game, built off the main thread by endGame() and handed to
	 * onEndGame() and the end-game dialog.
	 */
	public class EndGameInfo {
		public PlayerDesc playerA;
		public PlayerDesc playerB;
		
		public boolean isEq = false;
		public boolean isGreenWin = false;
		public int countGreen = 0;
		public int countBlue = 0;
		public int valueGreen = 0;
		public int valueBlue = 0;
		public long roundTime = 0;
		
		/**
		 * Both players must be set, because their own asJSON() is called; a null player ends in a
		 * NullPointerException.
		 */
		public JSONObject asJSON() throws JSONException {
			JSONObject data = new JSONObject();
			data.put("iseq", isEq);
			data.put("isgreenwin", isGreenWin);
			data.put("countgreen", countGreen);
			data.put("countblue", countBlue);
			data.put("valuegreen", valueGreen);
			data.put("valueblue", valueBlue);
			data.put("roundtime", roundTime);
			data.put("playera", playerA.asJSON());
			data.put("playerb", playerB.asJSON());
			return data;
		}
	}
	
	/**
	 * Resets the static size so a new view draws nothing until surfaceChanged() reports real
	 * dimensions, and registers itself for the surface callbacks below.
	 */
	public ProximityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusableInTouchMode(true);
		setFocusable(true);
		
		height = 0;
		width = 0;
		density = getResources().getDisplayMetrics().density;
		pickCircleRadius = Math.round(65.0f * density);
		
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	/**
	 * Posts MSG_QUIT so the looper stops and run() clears the handler. It then frees the cached
	 * background and the field; a failure to post is ignored.
	 */
	public void onDestroy() {
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(null);
		setOnTouchListener(null);
		thread.destroy();
		
		if (handler != null) {
			try {
				handler.sendEmptyMessage(MSG_QUIT);
			} catch (Exception e) {
			}
		}
		clearBitmap();
		
		field.clean();
	}

	/**
	 * Folds the running segment into the stored round time and restarts it, so the same span is
	 * never counted twice. For example, 5000 ms stored plus 2000 ms since start gives 7000. The
	 * timer is cancelled and dropped, and resume() builds a new one.
	 */
	public void pause() {
		Log.d("Proximity", "pause");
		final long now = System.currentTimeMillis();
		settings().roundTime += now - startPlayTime;
		startPlayTime = now;
		field.pause();
		moveInfoPool.clear();
		paused = true;
		if (timerNetCheck != null) {
			timerNetCheck.cancel();
			timerNetCheck = null;
		}
	}

	/**
	 * Order matters here: the pool is filled before turn events can arrive, the thread is started
	 * and waited on until run() has made the handler, and paused is cleared only before
	 * notifyRepaint(), which would otherwise do nothing.
	 */
	public void resume() {
		Log.d("Proximity", "resume");
		moveInfoPool.init(10);
		if (!mainThread.isAlive()) {
			mainThread.start();
		}
		while(handler == null) {
			Thread.yield();
		}
		
		if (surfaceDestroyed) {
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
		
		startPlayTime = System.currentTimeMillis();
		field.resume(this);
		
		if (timerNetCheck == null) {
			timerNetCheck = new Timer();
		}
		
		// First run at once, then every 200 ms at a fixed rate.
		timerNetCheck.scheduleAtFixedRate(new TimerMessageUpdater(this, MSG_CHECK_NETWORK), 0, 200);
		
		paused = false;

		notifyRepaint();
	}

	public float getPickCircleRadius() {
		return pickCircleRadius;
	}

	protected void showToastHelper(final String msg) {
		Proximity.getInstance().showToastHelper(msg);
	}

	/**
	 * Every key falls back to a default when it is missing. The timing segment restarts before the
	 * board is restored, so elapsed time counts from this call. The view mode defaults to
	 * MODE_SETUP.
	 */
	public void restoreStatePrefs(final SharedPreferences prefs) {
		Log.d("Proximity", "restoreStatePrefs");
		final Proximity.Settings settings = settings();
		
		settings.username = prefs.getString("username", "");
		settings.password = prefs.getString("password", "");
		settings.rememberMe = prefs.getBoolean("remember_me", false);
		settings.opponent = prefs.getString("opponent", "");
		settings.lastLoginOK = prefs.getBoolean("login_ok", true);
		settings.roundTime = prefs.getInt("round_time", 0);
		settings.useVibrator = prefs.getBoolean("use_vibrator", true);
		settings.showTurnMessages = prefs.getBoolean("show_turn_messages", true);
		settings.soundsVolume = prefs.getInt("sounds_volume", 20);
		settings.soundsWaitingVolume = prefs.getInt("sounds_waiting_volume", 50);
		settings.ticket = prefs.getString("ticket", "");
		settings.victoryCondition = prefs.getInt("victory_condition", Field.VICTORY_MOST_TERRITORY);
		settings.landmass = prefs.getInt("landmass", Field.LANDMASS_ALL);
		settings.neighboringTerritory = prefs.getInt("neighboring_territory", Field.TERRITORY_STRENGTHEN);
		settings.enemyTerritory = prefs.getInt("enemy_territory", Field.TERRITORY_NOCHANGE);
		
		startPlayTime = System.currentTimeMillis();

		restoreState(prefs.getInt("view-mode", MODE_SETUP), 
				prefs.getString("field", ""), 
				prefs.getString("game", ""));
		
		Proximity.getInstance().restoreConnection();
	}
	
	public void restoreState(Bundle savedInstanceState) {
	}
	
	/**
	 * Parses the board and game strings before acting on the mode. Waiting, end and unknown modes
	 * open the new-game dialog and return early, which skips the bitmap reset and the network
	 * sync. Any exception falls back to a fresh game of a local green player against a local AI
	 * blue player.
	 */
	private void restoreState(final int viewMode, final String fieldInfo, final String gameInfo) {
		try {
			field.fromString(fieldInfo, gameInfo, settings());

			switch(viewMode) {
			case MODE_WAITING:
			case MODE_END:
				onStartSetup();
				return;
			case MODE_SETUP:
				setSetupMode();
				break;
			case MODE_PLAY:
				setPlayMode();
				break;
			default:
				onStartSetup();
				return;
			}
			
			clearBitmap();
			
			// A restored network game resyncs with the peer and brings up the login activity.
			if (isNetworkRequired()) {
				syncNetwork();
				Proximity.getInstance().showLoginActivity(true);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			settings().playerGreen = new PlayerDesc(true, PlayerDesc.PLAYER_TYPE_LOCAL);
			settings().playerBlue = new PlayerDesc(false, PlayerDesc.PLAYER_TYPE_LOCAL_AI);
			field.doStartGame(settings());
		}
	}
	
	/**
	 * Hands the payload to the looper thread; field.onNetPlayMessage() handles it there.
	 */
	public void onNetPlayMessage(final String content) throws Exception {
		handler.sendMessage(handler.obtainMessage(MSG_ON_NET_PLAY_MSG, content));
	}
	
	public int onlineStatus() {
		return Proximity.getInstance().connectionStatus();
	}
	
	/**
	 * Local games are always playable. Network games need a connection and ready status 1.
	 */
	public boolean isCanPlayState() {
		return !field.isNetworkRequired() || (onlineStatus() == ConnectionService.STATUS_CONNECTED && readyStatus() == 1);
	}
	
	/**
	 * Only a change to CONNECTED starts a sync, but every code repaints so the status text over
	 * the board follows the connection.
	 */
	public void setOnlineStatus(final int code) {
		Log.d("Proximity", "Change online status " + code + "/" + onlineStatus());
		if (code == ConnectionService.STATUS_CONNECTED) {
			syncNetwork();
		}
		notifyRepaint();
	}
	
	/**
	 * Stored total plus the running segment, cut to int; 7000 ms stored and 1500 ms since
	 * startPlayTime gives 8500.
	 */
	public int roundTime() {
		return (int)(settings().roundTime + (System.currentTimeMillis() - startPlayTime));
	}
	
	/**
	 * Keys must match restoreStatePrefs(). round_time includes the segment still running. The
	 * password is kept only with remember-me. commit() writes synchronously.
	 */
	public void saveStatePrefs(final SharedPreferences prefs) {
		Log.d("Proximity", "saveStatePrefs");

		SharedPreferences.Editor edit = prefs.edit();
		final Proximity.Settings settings = settings();
		
		edit.putInt("view-mode", viewMode);
		edit.putString("username", settings.username);
		edit.putString("opponent", settings.opponent);
		edit.putString("password", settings.rememberMe ? settings.password : "");
		edit.putBoolean("remember_me", settings.rememberMe);
		edit.putBoolean("login_ok", settings.lastLoginOK);
		edit.putInt("round_time", roundTime());
		edit.putBoolean("use_vibrator", settings.useVibrator);
		edit.putBoolean("show_turn_messages", settings.showTurnMessages);
		edit.putInt("sounds_volume", settings.soundsVolume);
		edit.putInt("sounds_waiting_volume", settings.soundsWaitingVolume);
		edit.putString("ticket", settings.ticket);
		edit.putString("field", field.fieldAsString());
		edit.putString("game", field.gameAsString());
		edit.putInt("victory_condition", settings.victoryCondition);
		edit.putInt("landmass", settings.landmass);
		edit.putInt("neighboring_territory", settings.neighboringTerritory);
		edit.putInt("enemy_territory", settings.enemyTerritory);

		edit.commit();
	}

	public void saveState(Bundle outInstanceState) {
	}

	/**
	 * Carries one turn event through Message.obj; the handler returns it to the pool after the
	 * field has used it.
	 */
	private class MoveInfo {
		public Logic caller;
		
		public int x;
		public int y;
		public int value;
		public int nextTurn;
	}

	
	/**
	 * A list guarded by its own monitor: caller threads take entries in obtain() and the looper
	 * thread returns them with put(). With 10 entries, an eleventh turn event still waiting on the
	 * handler makes obtain() wait.
	 */
	private class MoveInfoPool extends ArrayList<MoveInfo> {

		@Override
		public synchronized void clear() {
			super.clear();
		}

		private static final long serialVersionUID = -3233101688592262519L;
		
		/**
		 * Polls the size every 10 ms without holding the lock, then takes the first entry under
		 * the lock and fills it.
		 */
		public MoveInfo obtain(final Logic caller, final int x, final int y, final int value, final int nextTurn) {
			int s = 0;
			synchronized(this) { s = size(); }
			
			// wait until a pooled entry is returned
			while(s == 0) {
				try {
					Thread.sleep(10);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				synchronized(this) { s = size(); }
			}
			
			synchronized(this) {
				final MoveInfo mi = remove(0);
				mi.caller = caller;
				mi.x = x;
				mi.y = y;
				mi.value = value;
				mi.nextTurn = nextTurn;
				return mi;
			}
		}
		
		public synchronized void put(final MoveInfo mi) {
			add(mi);
		}
		
		public synchronized void init(final int count) {
			for(int i = 0; i < count; ++i) {
				add(new MoveInfo());
			}
		}
	}
	
	/**
	 * May run before the looper thread has built its handler, so it spins until the handler
	 * exists; nextTurn is passed as 0.
	 */
	public void onBeginTurn(final Logic caller, final int cellx, final int celly, final int nextvalue) {
		while(handler == null) {
			Thread.yield();
		}
		
		handler.sendMessage(handler.obtainMessage(MSG_BEGIN_TURN, moveInfoPool.obtain(caller, cellx, celly, nextvalue, 0)));
	}

	/**
	 * Posted behind any earlier turn messages, so the field sees begin and end events in the order
	 * they were sent.
	 */
	public void onEndTurn(final Logic caller, final int cellx, final int celly, final int value, final int nextTurn) {
		handler.sendMessage(handler.obtainMessage(MSG_END_TURN, moveInfoPool.obtain(caller, cellx, celly, value, nextTurn)));
	}

	/**
	 * Runs on Proximity-main. Any exception from a case is printed and swallowed, so one failed
	 * event does not stop the loop.
	 */
	final class ProximityViewHandler extends Handler {
		private final ProximityView view;
		
		ProximityViewHandler(final ProximityView view) {
			this.view = view;
		}
		
		@Override
		public void handleMessage(final Message msg) {
			try {
				switch(msg.what) {
				case ProximityView.MSG_REPAINT:
					view.doRepaint();
					break;
				case ProximityView.MSG_START_PLAY:
					onStartPlay();
					break;
				case ProximityView.MSG_WAIT:
					onWaitSelection();
					break;
				case ProximityView.MSG_REORDER:
					calcWindowRect();
					view.doRepaint();
					break;
				case ProximityView.MSG_START_SETUP:
					onStartSetup();
					notifyRepaint();
					break;
				case ProximityView.MSG_START_NET_PLAY:
					onStartNetPlay((String)msg.obj);
					break;
				case ProximityView.MSG_MOUSE_EVENT:
					onTouchEventSync((MotionEvent)msg.obj);
					break;
				case ProximityView.MSG_END_GAME:
					onEndGame((EndGameInfo)msg.obj);
					break;
				case ProximityView.MSG_NOTIFY_NETWORK:
					notifyNetwork();
					break;
				case MSG_ON_READY:
					onReadySync(msg.arg1);
					break;
				// The entry goes back to the pool only after the field has used it, which wakes
				// any caller waiting in obtain().
				case MSG_BEGIN_TURN: {
					final MoveInfo mi = (MoveInfo) msg.obj;
					field.onBeginTurn(mi.caller, mi.x, mi.y, mi.value);
					moveInfoPool.put(mi);
					break;
				}
				case MSG_END_TURN: {
					final MoveInfo mi = (MoveInfo) msg.obj;
					field.onEndTurn(mi.caller, mi.x, mi.y, mi.value, mi.nextTurn);
					moveInfoPool.put(mi);
					break;
				}
				case ProximityView.MSG_ON_NET_PLAY_MSG:
					field.onNetPlayMessage((String)msg.obj);
					break;
				// Clearing running stops notifyRepaint() from posting, and quitting the looper
				// lets run() return and clear the handler.
				case ProximityView.MSG_QUIT:
					view.running = false;
					Looper.myLooper().quit();
					break;
				case ProximityView.MSG_KEY_UP_EVENT:
					ProximityView.this.onKeyUpEventSync(msg.arg1, (KeyEvent)msg.obj);
					break;
				case ProximityView.MSG_KEY_DOWN_EVENT:
					ProximityView.this.onKeyDownEventSync(msg.arg1, (KeyEvent)msg.obj);
					break;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Body of mainThread. It prepares a looper and publishes the handler that the spin loops
	 * elsewhere wait for. While the view is still waiting it queues the setup step, then blocks in
	 * loop() until MSG_QUIT.
	 */
	@Override
	public void run() {
		Looper.prepare();
		
		handler = new ProximityViewHandler(this);
		
		// Still waiting means no saved mode was applied; MSG_START_SETUP is handled once loop()
		// starts.
		if (viewMode == MODE_WAITING) {
			startSetup();
		}
		
		Looper.loop();
		
		handler = null;
	}
		
	/**
	 * Removing any pending repaint first merges a burst of calls into one redraw.
	 */
	public synchronized void notifyRepaint() {
		if (!paused && handler != null && running) {
			try {
				handler.removeMessages(MSG_REPAINT);
				handler.sendEmptyMessage(MSG_REPAINT);
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Stores the size in the static fields, derives the orientation, and posts MSG_REORDER so that
	 * the layout is recomputed and redrawn on the looper thread.
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		Log.d("Proximity", "surfaceChanged(" + width + ", " + height + ")");
		ProximityView.width = width;
		ProximityView.height = height;
		
		if (width > height) {
			screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			screenOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		
		Proximity.getInstance().onSurfaceChanged();
		
		handler.sendEmptyMessage(MSG_REORDER);
	}

	/**
	 * On the first creation it marks the view running and spins until the handler exists, because
	 * notifyRepaint() needs both.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("Proximity", "surfaceCreated");
		if (!running) {
			running = true;
			while(handler == null) {
				Thread.yield();
			}
		}

		surfaceDestroyed = false;

		notifyRepaint();
		
		// Waits 250 ms once if no handler exists yet; the list is cleared whether or not the codes
		// could be sent.
		if (!delayedMessages.isEmpty()) {
			if (handler == null) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}
			}
			
			if (handler != null) {
				for(final int msg : delayedMessages) handler.sendEmptyMessage(msg);
			}
			delayedMessages.clear();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("Proximity", "surfaceDestroyed");
		surfaceDestroyed = true;
	}
	
	/**
	 * The key goes to the field on the looper thread; returning false reports it as not handled.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		super.onKeyDown(keyCode, event);
		handler.sendMessage(handler.obtainMessage(MSG_KEY_DOWN_EVENT, keyCode, 0, event));
		
		return false;
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		super.onKeyUp(keyCode, event);
		handler.sendMessage(handler.obtainMessage(MSG_KEY_UP_EVENT, keyCode, 0, event));
		
		return false;
	}
	
	/**
	 * Returns true so later events of the same gesture keep arriving; before the handler exists it
	 * returns false.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (handler == null) {
			return false;
		}
		
		handler.sendMessage(handler.obtainMessage(MSG_MOUSE_EVENT, event));
		return true;
	}
	
	/**
	 * Runs only with a non-empty ticket, a network game and a connection. It resets the ready
	 * retry counter. A send failure is reported as ready status 3.
	 */
	private void syncNetwork() {
		// Needs a non-empty ticket and a network game; when not connected it only logs.
		if (!settings().ticket.equals("") && field.isNetworkRequired()) {
			if (onlineStatus() != ConnectionService.STATUS_CONNECTED) {
				Log.d("Proximity", "Syncing failed while status is " + onlineStatus());
			} else {
				try {
					final Proximity inst = Proximity.getInstance();
					
					final IConnectionServiceInterface serv = inst.service();
					if (serv == null) {
						Log.d("Proximity", "Syncing failed while server is null");
					} else {
						Log.d("Proximity", "Syncing...");
						readySigRetries = 0;
						serv.sendMessage(settings().ticket, "sync");
					}
				} catch (Exception e) {
					e.printStackTrace();
					onReady(3);
				}
			}
		}
	}

	/**
	 * Resets the round timer, rebuilds the background, starts the game from the current settings
	 * and then queues a start-game statistics upload. A failure in the statistics is printed and
	 * does not stop the game.
	 */
	private void startPlay() {
		setPlayMode();
		settings().roundTime = 0;
		startPlayTime = System.currentTimeMillis();
		
		clearBitmap();
		field.doStartGame(settings());
		
		try {
			final GameStat gs = new GameStat(Proximity.getInstance());
			
			gs.addEntry("netplay", field.isNetworkRequired() ? "1" : "0");
			gs.addEntry("action", "startgame");
			gs.addEntry("game", settings().asJSON());

			Proximity.getInstance().enqueueUpload(gs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void doStartPlay() {
		handler.sendEmptyMessage(MSG_START_PLAY);
	}
	
	public void startSetup() {
		handler.sendEmptyMessage( MSG_START_SETUP);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return super.onTrackballEvent(event);
	}	
	
	/**
	 * Draws at once when the surface exists. Otherwise it replaces any pending repaint with one
	 * 700 ms later, so drawing retries until the surface returns. The canvas is unlocked only when
	 * lockCanvas() returned one.
	 */
	public void doRepaint() {
		boolean skip = false;
		
		if (surfaceDestroyed || Proximity.getInstance() == null) {
			skip = true;
		}
		
		if (!skip) {
			Canvas c = null;
			
			try {
				c = surfaceHolder.lockCanvas(null);
				doDraw(c);
			} catch (final Throwable e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		} else if (handler != null) {
			// postpone redraw until the surface is created
			handler.removeMessages(MSG_REPAINT);
			handler.sendEmptyMessageDelayed(MSG_REPAINT, 700);
		}
	}

	/**
	 * Drops the cached background so renderBack() builds it again at the current size.
	 */
	private void clearBitmap() {
		if (bmEmpty != null) {
			bmEmpty.recycle();
		}
		bmEmpty = null;
	}
	
	/**
	 * The field lays itself out over the whole surface, starting at 0,0.
	 */
	private void calcWindowRect() {
		clearBitmap();

		field.calcWindowRect(new Rect(0, 0, width, height));
	}
	
	public int getLeftPad() {
		return rectHint.left;
	}
	
	public int getTopPad() {
		return rectHint.top;
	}
	
	public int getRightPad() {
		return rectHint.right;
	}
	
	public int getBottomPad() {
		return rectHint.bottom;
	}
	
	/**
	 * Reuses the cached RGB_565 bitmap when its size matches the surface and recreates it
	 * otherwise. It fills it with a repeating texture and then removes the shader, so later
	 * drawing with the shared paint is untextured. The decoded texture is recycled once the fill
	 * is done.
	 */
	protected void renderBack() {
		final int w = width,
				h = height;
		
		if (w == 0 || h == 0) {
			// not ready
			return;
		}
		
		if (bmEmpty != null) {
			if (bmEmpty.getWidth() != w || bmEmpty.getHeight() != h) {
				clearBitmap();
			}
		}
		
		if (bmEmpty == null) {
			bmEmpty = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}
		
		final Canvas c = new Canvas(bmEmpty);
		Bitmap bmx = BitmapFactory.decodeResource(Proximity.getInstance().getResources(), R.drawable.gtex05);
		final Shader shader = new BitmapShader(bmx, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setARGB(255, 0, 0, 0);
		paint.setShader(shader);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		c.drawPaint(paint);
		paint.setShader(null);
		
		bmx.recycle();
	}

	public String getOpponentName() {
		return Messages.get(R.string.opponent_is_phone);
	}
	
	/**
	 * The field is drawn first, then a status line is centred over its frame whenever play is
	 * blocked or the game is over; the text is 20 dp on low-density screens and 30 dp otherwise.
	 */
	private void doDraw(final Canvas c) {
		if (ProximityView.width > 0 && ProximityView.height > 0 && c != null) {
			// Draw field
			field.doDraw(c);
			
			// draw status message over the field
			if (!isCanPlayState() || field.isFinished()) {
				final Resources res = Proximity.getInstance().getResources();
				final float dens = res.getDisplayMetrics().density;

				paint.setColor(0xffffffff);
				paint.setTextSize(isLowres() ? 20 * dens : 30 * dens);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(0.0f);
				paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

				String msg = Messages.get(R.string.dots_title);

				// Later checks override earlier ones. Connected with a ready status other than
				// 1 shows the syncing text.
				if (!field.isFinished() && field.isNetworkRequired()) {
					if (onlineStatus() == ConnectionService.STATUS_CONNECTING) {
						msg = Messages.get(R.string.connecting_title);
					}
					if (onlineStatus() == ConnectionService.STATUS_DISCONNECTED) {
						msg = Messages.get(R.string.noconnection_title);
					}
					if (onlineStatus() == ConnectionService.STATUS_CONNECTED && readyStatus() != 1) {
						msg = Messages.get(R.string.syncing_title);
					}
				} else {
					// Reached only for a finished game, because an unfinished local game never
					// enters the outer block.
					msg = Messages.get(R.string.tap_to_start);
				}
				
				final Rect rect = field.getFrameRect();
				if (rect.width() > 0 && rect.height() > 0) {
					paint.getTextBounds(msg, 0, msg.length(), rectTmp);
					final int w = rectTmp.width(),
							h = rectTmp.height();
					
					// Centred by measured width: a 480-pixel frame at left 0 with 200-pixel text
					// starts the text at 140.
					c.drawText(msg, 
							rect.left + (rect.width() - w) / 2, 
							rect.top + (rect.height() - h) / 2, paint);
				}
			}
		}
	}
	
	private void onKeyDownEventSync(final int keyCode, final KeyEvent event) {
		field.onKeyDownEvent(keyCode, event);
	}
	
	private void onKeyUpEventSync(final int keyCode, final KeyEvent event) {
		field.onKeyUpEvent(keyCode, event);
	}
	
	private void onTouchEventSync(final MotionEvent event) {
		onTouchEventSyncParam(event.getX(), event.getY(), event.getAction());
	}
	
	/**
	 * A finished game opens the new-game dialog at any touch point. A network game that cannot
	 * play opens the login activity; every other touch goes to the field.
	 */
	private void onTouchEventSyncParam(float eventX0, float eventY0, int actionCode) {
		if (field.isFinished()) {
			Proximity.getInstance().showNewGameDialog();
		} else {
			if (field.isNetworkRequired()) {
				
				if (isCanPlayState()) {
					field.onTouchEvent(eventX0, eventY0, actionCode);
				} else {
					Proximity.getInstance().showLoginActivity(false);
				}
			} else {
				field.onTouchEvent(eventX0, eventY0, actionCode);
			}
		}
	}
	
	/**
	 * Starts like startPlay() but sends no statistics, then syncs with the peer; the ticket
	 * argument is only logged, since syncNetwork() reads settings().ticket.
	 */
	private void onStartNetPlay(final String ticket) {
		Log.d("Proximity", "Create new game with ticket " + ticket);
		
		setPlayMode();
		settings().roundTime = 0;
		startPlayTime = System.currentTimeMillis();

		clearBitmap();
		field.doStartGame(settings());

		syncNetwork();
	}
	
	private void onStartSetup() {
		Proximity.getInstance().showNewGameDialog();
	}
	
	private void setSetupMode() {
		viewMode = MODE_SETUP;
	}
	
	private void setPlayMode() {
		viewMode = MODE_PLAY;
	}
	
	private void onStartPlay() {
		startPlay();
	}

	/**
	 * Runs off the main thread. It builds the result, then posts it so onEndGame() runs on
	 * Proximity-main. A most-territory game uses weight0 and any other uses weight1. A positive weight
	 * means green wins, and zero means a draw.
	 */
	public void endGame() {
		Log.d("Proximity", "End game");
		final EndGameInfo i = new EndGameInfo();
		i.roundTime = roundTime();
		i.countGreen = field.state().countgreen;
		i.countBlue = field.state().countblue;
		i.valueGreen = field.state().valuegreen;
		i.valueBlue = field.state().valueblue;
		i.isGreenWin = field.gameType() == Field.VICTORY_MOST_TERRITORY ? field.state().weight0(true) > 0 : field.state().weight1(true) > 0;
		i.isEq = field.gameType() == Field.VICTORY_MOST_TERRITORY ? field.state().weight0(true) == 0 : field.state().weight1(true) == 0;
		
		i.playerA = settings().playerGreen.clone();
		i.playerB = settings().playerBlue.clone();
		
		// A network player with an empty jid is credited to the stored opponent name.
		if (!settings().opponent.equals("")) {
			if (i.playerA.type == PlayerDesc.PLAYER_TYPE_NETWORK && i.playerA.jid.equals("")) {
				i.playerA.jid = settings().opponent;
			}
			if (i.playerB.type == PlayerDesc.PLAYER_TYPE_NETWORK && i.playerB.jid.equals("")) {
				i.playerB.jid = settings().opponent;
			}
		}
		
		// endGame() runs off the looper thread, so it waits for the handler before posting.
		while(handler == null) {
			Thread.yield();
		}

		handler.sendMessage(handler.obtainMessage(MSG_END_GAME, i));
	}
	
	/**
	 * The MODE_END guard makes repeated end-game messages upload and show the dialog only once
	 * until the mode changes again.
	 */
	private void onEndGame(final EndGameInfo i) {
		if (viewMode != MODE_END) {
			try {
				final GameStat gs = new GameStat(Proximity.getInstance());
				
				gs.addEntry("action", "endgame");
				
				gs.addEntry("netplay", field.isNetworkRequired() ? "1" : "0");
				gs.addEntry("game", settings().asJSON());
				gs.addEntry("result", i.asJSON());
				
				Proximity.getInstance().enqueueUpload(gs);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			
			viewMode = MODE_END;
			notifyRepaint();
			Proximity.getInstance().showEndGameDialog(i);
		}
	}

	private Proximity.Settings settings() {
		return Proximity.getInstance().settings();
	}
	
	private void onWaitSelection() {
		viewMode = MODE_WAITING;
	}

	public boolean isNetworkRequired() {
		return field.isNetworkRequired();
	}
	
	/**
	 * Always visible while play is possible; otherwise it follows the blinking flag.
	 */
	protected boolean isVisibleWait() {
		return isCanPlayState() || visibleWait;
	}
	
	protected boolean isVisibleWaitMove() {
		return visibleWait;
	}
	
	/**
	 * Flips visibleWait after more than 300 ms, which makes the wait marker blink, and lets the
	 * field check timeouts. It calls notifyNetwork() once more than 3 s have passed since its last
	 * send, because prevNetwork changes only when that method passes its checks.
	 */
	public void checkNotifyNetwork() {
		final long now = System.currentTimeMillis();
		
		if (now - prevVisibleWaitToggle > 300) {
			prevVisibleWaitToggle = now;
			visibleWait = !visibleWait;
		}
		
		field.check(now);
		
		if (now - prevNetwork > 3000L) {
			notifyNetwork();
		}
	}

	/**
	 * Set while a reply from the peer is expected; notifyNetwork() sends only while it is set.
	 */
	public void setWaitNetworkReaction() {
		waitNetworkReaction = true;
	}
	
	/**
	 * A reply arrived, so the retry count restarts and the ready packets stop.
	 */
	public void onNetworkReaction() {
		readySigRetries = 0;
		waitNetworkReaction = false;
	}
	
	/**
	 * Sends only with a ticket, a pending reaction and the view not paused. A failed send calls
	 * onReadySync(2) on the current thread, and that resyncs.
	 */
	public void notifyNetwork() {
		if (!settings().ticket.equals("") && waitNetworkReaction && !paused) {
			readySent = false;
			prevNetwork = System.currentTimeMillis();
			try {
				if (readySigRetries > 10) { 
					syncNetwork();
				} else {
					++readySigRetries;
					Proximity.getInstance().service().sendMessage(settings().ticket, "ready");
					Log.d("Proximity", "Sent 'ready' packet");
				}
			} catch (Exception e) {
				e.printStackTrace();
				onReadySync(2);
			}
		}
	}
	
	public static boolean isLowres() {
		return density < 1.0f;
	}

	/**
	 * Passes the status to the looper thread in arg1; onReadySync() applies it there.
	 */
	public void onReady(int status) {
		handler.sendMessage(handler.obtainMessage(MSG_ON_READY, status, 0));
	}
	
	public int readyStatus() {
		return readyStatus;
	}
	
	public void setReadyStatus(final int status) {
		this.readyStatus = status;
	}
	
	/**
	 * Ignored for local games. Status 1 hides the sync wait, rebuilds and draws the board at once,
	 * then notifies the peer. Status 2 resyncs. Any other value hides the wait but leaves play
	 * blocked, because isCanPlayState() requires 1.
	 */
	private void onReadySync(final int status) {
		if (field.isNetworkRequired()) {
			Log.d("Proximity", "sync=" + status);

			readySent = false;
			readyStatus = status;
	
			if (status == 1) {
				Proximity.getInstance().hideWaitSync();
				clearBitmap();
				doRepaint();
	
				notifyNetwork();
			} else if (status == 2) {
				syncNetwork();
			} else {
				Proximity.getInstance().hideWaitSync();
			}
		}
	}
}
