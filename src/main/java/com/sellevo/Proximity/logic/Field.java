/*
 * Runs one hex-board game and draws it: it holds the board state and the two players, turns touch
 * and D-pad input into moves, and renders the board into cached bitmaps that doDraw copies to the
 * screen with optional zoom. A move flows from a player into onBeginTurn, which marks the cell
 * pending and tells the opponent, then into onEndTurn, which advances the state, deals the next
 * value from a per-side queue and passes the turn. calcWindowRect must size things before
 * rendering; render methods return when a bitmap is unavailable, and the draw path re-renders
 * whenever a cache flag reads false. Two background runnables, Mover and Fader, animate zoom and
 * highlight fades by changing shared fields and asking the owner to repaint. gameAsString,
 * fieldAsString and fromString save and restore a local game, while fieldFromString loads a
 * compressed board received for a network game.
 */
package com.sellevo.Proximity.logic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sellevo.Proximity.BaseRunnable;
import com.sellevo.Proximity.PlayerDesc;
import com.sellevo.Proximity.Proximity;
import com.sellevo.Proximity.ProximityView;
import com.sellevo.Proximity.net.Base64;
import com.sellevo.Proximity.net.ConnectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.Inflater;

public class Field {

	/**
	 * Per-ID cache of an offscreen bitmap, a Canvas wrapping it, the size it was made for and a
	 * flag saying whether its content is current; the four maps are kept in step by getBm, remove
	 * and clear.
	 */
	private class Canvases {

		private HashMap<Integer, Canvas> css = new HashMap<Integer, Canvas>();
		private HashMap<Integer, Bitmap> bms = new HashMap<Integer, Bitmap>();
		private HashMap<Integer, RectF> rects = new HashMap<Integer, RectF>();
		/**
		 * OK flags; a missing entry reads as false, so a freshly created or resized bitmap is
		 * re-rendered before it is shown.
		 */
		private HashMap<Integer, Boolean> stats = new HashMap<Integer, Boolean>();

		public Bitmap getBm(Integer ID, Rect rect) {
			return getBm(ID, new RectF(rect));
		}

		public boolean getOK(Integer ID) {
			Boolean b = stats.get(ID);
			if (b == null)
				return false;
			return b;
		}

		public void setOK(Integer ID, boolean ok) {
			stats.put(ID, ok);
		}

		/**
		 * Returns null for a zero width or height, which callers treat as no bitmap yet. A cached
		 * bitmap whose size differs from rect is recycled and all four entries for the ID are
		 * dropped, so its Canvas and OK flag go with it; a new RGB_565 bitmap of the truncated
		 * size is then made and cached. Equal sizes return the cached bitmap with its content.
		 */
		public Bitmap getBm(Integer ID, RectF rect) {
			Bitmap bm = null;

			if (rect.width() == 0 || rect.height() == 0)
				return bm;

			RectF rc = rects.get(ID);
			if (rc != null)
				if ((rc.width() != rect.width())
						|| (rc.height() != rect.height())) {
					bm = bms.get(ID);
					if (bm != null) {
						bm.recycle();
						bms.remove(ID);
						rects.remove(ID);
						css.remove(ID);
						stats.remove(ID);
					}
				}
			bm = bms.get(ID);
			if (bm == null) {
				// Creation is retried, yielding between tries, for as long as no bitmap comes
				// back.
				do {
					bm = Bitmap.createBitmap((int) rect.width(),
							(int) rect.height(), Bitmap.Config.RGB_565);
					if (bm != null)
						break;
					Thread.yield();
				} while (bm == null);
				bms.put(ID, bm);
				rects.put(ID, new RectF(rect));
			}
			return bm;
		}

		public Canvas get(Integer ID, Rect rect) {
			return get(ID, new RectF(rect));
		}

		/**
		 * Builds the Canvas lazily over the bitmap from getBm; because a resize in getBm also
		 * drops the cached Canvas, the Canvas returned draws into the current bitmap.
		 */
		public Canvas get(Integer ID, RectF rect) {
			Canvas c = null;

			Bitmap bm = getBm(ID, rect);
			if (bm == null)
				return c;

			c = css.get(ID);
			if (c == null) {
				c = new Canvas(bm);
				css.put(ID, c);
			}
			return c;
		}

		/**
		 * Recycles and forgets one ID; an ID with no entries is a no-op.
		 */
		public void remove(int ID) {
			Bitmap bm = bms.get(ID);
			if (bm != null) {
				bm.recycle();
				bms.remove(ID);
			}
			css.remove(ID);
			rects.remove(ID);
			stats.remove(ID);
		}

		/**
		 * Recycles every cached bitmap, then empties all four maps.
		 */
		public void clear() {
			Iterator<Integer> i = bms.keySet().iterator();
			while (i.hasNext()) {
				Bitmap bm = bms.get(i.next());
				bm.recycle();
			}
			css.clear();
			bms.clear();
			rects.clear();
			stats.clear();
		}

		/**
		 * Drops only the Canvas wrappers; bitmaps, sizes and OK flags stay, and the next get wraps
		 * the same bitmap in a new Canvas.
		 */
		public void clearCanvas() {
			css.clear();
		}
	}

	/**
	 * Keys into the Canvases cache: the board at normal and zoomed scale, the next-value button
	 * and its enlarged helper copy, and the four score counters.
	 */
	private static final int bmFieldID = 0;
	private static final int bmFieldBigID = 1;
	private static final int bmButtonID = 2;
	private static final int bmButtonBigID = 3;
	private static final int bmLevelA1ID = 4;
	private static final int bmLevelA2ID = 5;
	private static final int bmLevelB1ID = 6;
	private static final int bmLevelB2ID = 7;

	// размер поля в ячейках
	private int cx = 10;
	/**
	 * Board size in cells is cx by cy; fieldFromString replaces both with the received dimensions.
	 */
	private int cy = 12;
	private Canvases canvases = new Canvases();

	// прямоугльники для кнопок
	private RectF rectButton = new RectF(); // кнопка с цифрой внизу по центру
	private Rect rectButtonBig = new Rect(); // увеличенная кнопка
	private RectF rectLevelA1 = new RectF();
	private RectF rectLevelA2 = new RectF();
	private RectF rectLevelB1 = new RectF();
	private RectF rectLevelB2 = new RectF();

	private Rect rectField = new Rect(); // прямоугольник, занятый полем

	private Rect rectSrc = new Rect(); // размер битмэпа, на который весь рисунок
										// рисуется качественно в нужном
										// разрешении
	private Rect rectSrcBig = new Rect(); // размер битмэпа, на который весь
											// рисуется рисунок крупно для
											// застуков пальцами

	private Rect rectTmp = new Rect(); // вспомогательный прямоугольник
	private Rect rectTmp2 = new Rect(); // вспомогательный прямоугольник

	private Paint paint = new Paint(); // кисть для рисования

	// размеры клеток
	private int cellDX = 7;
	/**
	 * Hex unit sizes: a hexagon is 4*cellDX wide and 2*cellDY tall, columns step 3*cellDX and even
	 * columns sit cellDY lower; cellDY = cellDX / 0.5773 keeps the shape regular, e.g. 7 gives 12.
	 * calcWindowRect recomputes both from the screen size.
	 */
	private int cellDY = (int) (cellDX / 0.5773f);

	private int cellDXL = 0; // размер иконки текущего хода в левом верхнем углу
	private int cellDYL = 0;

	private Path mPath = new Path();

	/**
	 * Used only to obtain Message objects that serve as hit-test records; none of them are sent.
	 */
	private Handler h = new Handler();

	private float maxZoomFactor = 2f; // на сколько увеличивается картинка для
										// зумирования

	private float offsetX = 0; // если двигаем за пределами поля, это положение
								// запоминается
	private float offsetY = 0;

	/**
	 * Zoom centre in small-bitmap pixels, set by a tap at zoom 1 and moved by dragging through
	 * offsetX and offsetY.
	 */
	private float centerX = 0;
	private float centerY = 0;
	private volatile float currentZoom = 1f; // текущее увеличение поля для
												// навигации по крупному

	private Rect rectFrameVirt = new Rect();

	private Rect rectFull = new Rect(); // размер экрана смартфона

	/**
	 * touched is true between ACTION_DOWN and ACTION_UP; hitCode keeps the area hit on down so
	 * that up and move can be matched against it.
	 */
	private boolean touched = false;
	private Message hitCode = null;

	/**
	 * Cell coordinates use -1,-1 for none. selectedCell is the chosen cell, selectedCellTmp the
	 * cell under the finger since touch down, kbdSelectedCell the D-pad cursor and
	 * kbdSelectedCellOld where that cursor was before a tap hid it.
	 */
	private Point selectedCell = new Point(-1, -1);
	private Point kbdSelectedCell = new Point(-1, -1);
	private Point kbdSelectedCellOld = new Point(-1, -1);
	private Point selectedCellTmp = new Point(-1, -1);

	/**
	 * Cells changed by the last move, filled by state.advance in onEndTurn and cleared by the
	 * Fader when the highlight ends; every access locks the list because these run on different
	 * threads.
	 */
	private ArrayList<CellInfoPos> currMoveCell = new ArrayList<CellInfoPos>();

	/**
	 * Finger travel in pixels, on either axis, that turns a zoomed touch into a drag instead of a
	 * tap.
	 */
	private int treshhold = 10;
	private boolean dragging = false;

	/**
	 * Hex unit sizes in the enlarged bitmap, used both for zoomed drawing and for hit testing.
	 */
	private int cellDXmax = 0;
	private int cellDYmax = 0;

	private Mover mover = new Mover();
	private Fader fader = new Fader();

	/**
	 * Per-tick change of currentZoom, set by doZoomIn and doZoomOut and reset to zero by the Mover
	 * when it reaches 1 or maxZoomFactor.
	 */
	volatile private float zoomStep = 0f;

	private int touchX = 0;
	private int touchY = 0;

	private ProximityView owner;

	private Logic playerA = null;
	private Logic playerB = null;

	/**
	 * Board state; values used here: 0 and above count as occupied, -2 is a move in progress, -3 a
	 * cell that is not part of the board, and other negatives are free.
	 */
	private FieldState state = new FieldState(cx, cy, null);

	/**
	 * Helper overlay fade: helperAlpha rises by helperAlphaStepP per tick, and once past 455 is
	 * set to 255 and falls by helperAlphaStepM; values above 255 are clamped when drawn, so the
	 * overlay holds at full strength before fading.
	 */
	private float helperOffset = 0f;
	private float helperAlpha = 0f;
	private float helperAlphaStep = 0.5f;
	private float helperAlphaStepP = 25f;
	private float helperAlphaStepM = -6f;

	/**
	 * Highlight of the last move: currMoveAlpha rises by currMoveAlphaStep each Fader tick, flips
	 * at 455 to 255 and falls back to zero; e.g. with step 6 it reaches full strength after about
	 * 43 ticks and stays there about 33 more.
	 */
	private float currMoveAlpha = 0f;
	private float currMoveAlphaStep = 6f;

	/**
	 * colorEmpty fills free cells; the plain colours are used on the board and the Light ones for
	 * the move highlight and the small button.
	 */
	private int colorEmpty = 0xff222222;

	private int colorGreen = 0xff006000;
	private int colorBlue = 0xff000090;

	private int colorGreenLight = 0xff009000;
	private int colorBlueLight = 0xff0000c0;

	private float[] hsvTmp = new float[3];

	/**
	 * Queues of values still to be dealt, one per side; onSetNextValue takes from the head of the
	 * queue of the side to move.
	 */
	private ArrayList<Integer> valuesGreen = new ArrayList<Integer>();
	private ArrayList<Integer> valuesBlue = new ArrayList<Integer>();

	/**
	 * Landmass options pick how many cells doStartGame removes: none for ALL, state.cut_random(50)
	 * for SOME and state.cut_random(20) for MOST.
	 */
	public static final int LANDMASS_ALL = 0;
	public static final int LANDMASS_SOME = 1;
	public static final int LANDMASS_MOST = 2;

	// тут записываются настройки предыдущей .. следующей игры
	public static final int VICTORY_MOST_TERRITORY = 0;
	public static final int VICTORY_MOST_ARMIES = 1;
	/**
	 * Rules of the current game; doStartGame copies them from settings and both restore methods
	 * read them from their strings. neighboringTerritory and enemyTerritory are passed on to
	 * state.advance.
	 */
	public int landmass = LANDMASS_ALL;
	public int victoryCondition = VICTORY_MOST_TERRITORY;
	public int neighboringTerritory = TERRITORY_STRENGTHEN;
	public int enemyTerritory = TERRITORY_STRENGTHEN;

	public static final int TERRITORY_NOCHANGE = 0;
	public static final int TERRITORY_WEAKEN = 1;
	public static final int TERRITORY_STRENGTHEN = 2;

	private boolean modeDrawHelper = false;

	/**
	 * nextTurn arguments of onEndTurn: UNKNOWN alternates the turn, A or B sets it.
	 */
	public static final int NEXT_TURN_UNKNOWN = 0;
	public static final int NEXT_TURN_A = 1;
	public static final int NEXT_TURN_B = 2;
	/**
	 * true while playerA, built from the green settings slot, moves; currentPlayer and
	 * opponentPlayer are derived from it.
	 */
	private boolean isPlayerATurn = true;

	/**
	 * Time in ms by which onEndTurn is expected after onBeginTurn; 0 means no wait. check()
	 * reports onReady(2) once it passes.
	 */
	private long expireRequest = 0;

	/**
	 * A value handed over with a move overrides the queue for the next turn; -1 means none, and
	 * nextValue is -1 when no move can be made.
	 */
	private int storedNextValue = -1;
	private int nextValue = -1; // текущая фишка для хода

	private boolean processing = false; // true идет обработка хода - ход не
										// возможен

	private long prevCheck = 0;

	/**
	 * Hit-test areas, stored in Message.what.
	 */
	private static final int HITTEST_NOWHERE = 1;
	private static final int HITTEST_FIELD = 2;

	private static final int HITTEST_BUTTON = 3;

	/**
	 * Set by onSetNextValue: true when a value is available for the next move.
	 */
	protected boolean readyMove = false;
	private boolean recycleOnPause = false;

	/**
	 * Starts true so calcStats ends nothing before a game begins; set true again once the game
	 * ends so endGame runs once per game.
	 */
	private boolean isFinished = true;

	/**
	 * Picks the first mover at random; doStartGame picks again for games that need no network.
	 */
	public Field(ProximityView owner) {
		this.owner = owner;
		isPlayerATurn = Math.random() > 0.5;
	}

	/**
	 * An AI player builds a LogicAI, a network player a LogicNet, and a local player or any other
	 * type a plain Logic.
	 */
	private Logic objectFromPlayerDesc(PlayerDesc desc) {
		if (desc.type == PlayerDesc.PLAYER_TYPE_LOCAL_AI)
			return new LogicAI(this, desc.isgreen, desc.level);
		if (desc.type == PlayerDesc.PLAYER_TYPE_LOCAL)
			return new Logic(this, desc.isgreen);
		if (desc.type == PlayerDesc.PLAYER_TYPE_NETWORK)
			return new LogicNet(this, desc.isgreen, desc.jid);
		return new Logic(this, desc.isgreen);
	}

	/**
	 * Forwards a network message to the network player, trying playerA first; with no network
	 * player the message is only logged.
	 */
	public void onNetPlayMessage(String message) throws Exception {
		owner.setReadyStatus(1);
		if ((playerA.type == PlayerDesc.PLAYER_TYPE_NETWORK)
				&& (playerA instanceof LogicNet)) {
			((LogicNet) playerA).onNetPlayMessage(message);
		} else if ((playerB.type == PlayerDesc.PLAYER_TYPE_NETWORK)
				&& (playerB instanceof LogicNet)) {
			((LogicNet) playerB).onNetPlayMessage(message);
		} else {
			Log.d("Proximity", "Ignored net play message " + message);
		}
	}

	public void onReady(int reason) {
		owner.onReady(reason);
	}

	/**
	 * Builds both players from settings, copies the rules and resets the board. For games that
	 * need no network (see isNetworkRequired) it chooses the first mover, removes cells for the
	 * landmass option and deals value queues; otherwise the turn and values are left to the peer.
	 * It then renders everything, scores the board and offers the first move.
	 */
	public void doStartGame(Proximity.Settings settings) {
		Log.d("Proximity", "doStartGame");

		// A network player's jid is taken from the chosen opponent.
		if (settings.playerGreen.type == PlayerDesc.PLAYER_TYPE_NETWORK)
			settings.playerGreen.jid = settings.opponent;
		if (settings.playerBlue.type == PlayerDesc.PLAYER_TYPE_NETWORK)
			settings.playerBlue.jid = settings.opponent;

		playerA = objectFromPlayerDesc(settings.playerGreen);
		playerB = objectFromPlayerDesc(settings.playerBlue);

		victoryCondition = settings.victoryCondition;
		landmass = settings.landmass;
		neighboringTerritory = settings.neighboringTerritory;
		enemyTerritory = settings.enemyTerritory;
		state.initialize();
		processing = false;
		if (! isNetworkRequired()) {
			isPlayerATurn = Math.random() > 0.5;
			if (landmass == LANDMASS_MOST)
				state.cut_random(20);
			else if (landmass == LANDMASS_SOME)
				state.cut_random(50);

			int i;

			// initialize values. Simple shuffle if network game is not
			// going to used.

			valuesGreen.clear();
			valuesBlue.clear();

			// Queues are dealt only when neither side is a network player: freeCells()/2 random
			// values from 1 to 19, each added to both queues, so both sides get the same values in
			// different orders.
			if ((playerA.type != PlayerDesc.PLAYER_TYPE_NETWORK)
					&& (playerB.type != PlayerDesc.PLAYER_TYPE_NETWORK)) {
				for (i = 0; i < state.freeCells() / 2; i++) {
					int v = (int) (Math.random() * 19) + 1;
					valuesGreen.add(v);
					valuesBlue.add(v);
				}
				// Reshuffles while both queues come out in the same order, for at most six
				// shuffles in all.
				int iter = 5;
				while (true) {
					Collections.shuffle(valuesGreen);
					Collections.shuffle(valuesBlue);
					if (arrayAsString(valuesGreen).equals(
							arrayAsString(valuesBlue))) {
						if (iter <= 0)
							break;
						iter--;
					} else
						break;
				}
			} else {
				nextValue = -1;
				storedNextValue = -1;
			}

			// Clears any value carried over from the last game before taking the first value for
			// the side to move.
			storedNextValue = -1;
			onSetNextValue();
		}
		isFinished = false;
		renderField();
		renderButton();
		renderButtonBig();

		calcStats();
		notifyRepaint();
		nextMove();
	}

	/**
	 * Offers the move to the current player only when no move is in flight, the board is fully
	 * zoomed out and the owner allows play. check() calls this every 500 ms and the Fader after a
	 * highlight ends, so setCanDoMove can be called repeatedly in the same turn.
	 */
	private void nextMove() {
		if (!processing) {
			if (currentZoom == 1f) {
				if (owner.isCanPlayState()) {
					if (isPlayerATurn)
						playerA.setCanDoMove();
					else
						playerB.setCanDoMove();
				}
			}
		}
	}

	/**
	 * Copies the board bitmap into rectTmp, which is rectSrc's size centred horizontally in
	 * rectField; rectTmp and rectFrameVirt stay set for drawMove, drawFrame and drawSelection,
	 * which run after it in doDraw.
	 */
	private void drawField(Canvas c) {
		paint.setColor(Color.RED);

		float w = rectSrc.width();
		float h = rectSrc.height();

		rectTmp.left = (int) (rectField.left + (rectField.width() - w) / 2);
		rectTmp.top = rectField.top;
		rectTmp.right = (int) (rectTmp.left + w);
		rectTmp.bottom = (int) (rectTmp.top + h);

		paint.setAntiAlias(true);

		// At zoom 1 the small bitmap is drawn 1:1 and rectFrameVirt equals rectSrc.
		if (currentZoom <= 1f) {
			// без зума карта рисуется из маленькой структуры и рамка
			// постоянная..

			rectFrameVirt.set(rectSrc);
			if (!canvases.getOK(bmFieldID)) {
				renderField();
			}
			c.drawBitmap(canvases.getBm(bmFieldID, rectSrc), rectSrc, rectTmp,
					paint);

		} else {
			// При зуме рисуется из большой, а рамка меняет размеры и
			// положение

			int wzoom = (int) ((rectSrc.width() / currentZoom) * maxZoomFactor);
			// The visible window into the big bitmap is rectSrc/currentZoom*maxZoomFactor, so it
			// shrinks from about the whole big bitmap at zoom 1 to exactly rectSrc's size at
			// maxZoomFactor, where big pixels appear 1:1; e.g. a 406-wide board with factor 1.76
			// gives about 716 at zoom 1 and 406 at full zoom.
			int hzoom = (int) ((rectSrc.height() / currentZoom) * maxZoomFactor);

			// The window is centred on the zoom centre scaled into big-bitmap pixels, then
			// shifted, not shrunk, to stay inside rectSrcBig.
			rectFrameVirt.left = (int) (centerX() * maxZoomFactor - wzoom / 2f);
			rectFrameVirt.right = rectFrameVirt.left + wzoom;
			rectFrameVirt.top = (int) (centerY() * maxZoomFactor - hzoom / 2f);
			rectFrameVirt.bottom = rectFrameVirt.top + hzoom;

			if (rectFrameVirt.left < 0) {
				rectFrameVirt.left = 0;
				rectFrameVirt.right = rectFrameVirt.left + wzoom;
			}
			if (rectFrameVirt.right > rectSrcBig.right) {
				rectFrameVirt.right = rectSrcBig.right;
				rectFrameVirt.left = rectFrameVirt.right - wzoom;
			}

			if (rectFrameVirt.top < 0) {
				rectFrameVirt.top = 0;
				rectFrameVirt.bottom = rectFrameVirt.top + hzoom;
			}
			if (rectFrameVirt.bottom > rectSrcBig.bottom) {
				rectFrameVirt.bottom = rectSrcBig.bottom;
				rectFrameVirt.top = rectFrameVirt.bottom - hzoom;
			}

			// A bitmap that was resized or never drawn is re-rendered before copying.
			if (!canvases.getOK(bmFieldBigID)) {
				renderField();
			}
			c.drawBitmap(canvases.getBm(bmFieldBigID, rectSrcBig),
					this.rectFrameVirt, rectTmp, paint);
		}
	}

	/**
	 * Value the side to move must place; -1 or less when none is available.
	 */
	public int moveValue() {
		return nextValue;
	}

	public boolean moveIsGreen() {
		return currentPlayer().isgreen();
	}

	public FieldState state() {
		return state;
	}

	/**
	 * Draws around rectTmp from drawField: a fixed thick black edge, a thin outline that brightens
	 * from black to grey 70 as zoom rises, and on the top and left edges a bright bar marking
	 * which part of the big bitmap is on screen.
	 */
	private void drawFrame(Canvas c) {
		paint.setColor(Color.argb(255, 0, 0, 0));

		// эти две линии не обнуляются при зуме
		paint.setAntiAlias(false);
		paint.setStrokeWidth(3);

		c.drawLine(rectTmp.left, rectTmp.top - 1 - 2, rectTmp.right, rectTmp.top
				- 1 - 2, paint);
		c.drawLine(rectTmp.left - 1 - 2, rectTmp.top, rectTmp.left - 1 - 2,
				rectTmp.bottom, paint);

		paint.setStrokeWidth(1);

		// klight runs from 0 at zoom 1 to 1 at maxZoomFactor; e.g. zoom 1.38 of 1.76 gives 0.5, so
		// a grey-35 outline and grey-127 bars.
		float klight = (currentZoom - 1f) / (maxZoomFactor - 1f);
		int color;
		color = (int) (70 * klight);
		paint.setColor(Color.argb(255, color, color, color));
		c.drawLine(rectTmp.left - 1, rectTmp.top - 1, rectTmp.right + 1,
				rectTmp.top - 1, paint);
		c.drawLine(rectTmp.left - 1, rectTmp.top - 1, rectTmp.left - 1,
				rectTmp.bottom + 1, paint);
		c.drawLine(rectTmp.left - 1, rectTmp.bottom + 1, rectTmp.right + 1,
				rectTmp.bottom + 1, paint);
		c.drawLine(rectTmp.right + 1, rectTmp.top - 1, rectTmp.right + 1,
				rectTmp.bottom + 1, paint);

		// рамка крупно поля
		float kx1 = (float) rectFrameVirt.left / rectSrcBig.width();
		// Window edges as fractions of the big bitmap, projected onto rectTmp's width and height;
		// at zoom 1 klight is 0 and the bars are drawn black.
		float kx2 = (float) rectFrameVirt.right / rectSrcBig.width();

		float ky1 = (float) rectFrameVirt.top / rectSrcBig.height();
		float ky2 = (float) rectFrameVirt.bottom / rectSrcBig.height();

		color = (int) (255 * klight);

		paint.setColor(Color.argb(255, color, color, color));

		paint.setStrokeWidth(1);

		int delta = 0;
		c.drawLine(rectTmp.left + kx1 * rectTmp.width(), rectTmp.top - 1
				- delta, rectTmp.left + kx2 * rectTmp.width(), rectTmp.top - 1
				- delta, paint);
		c.drawLine(rectTmp.left - 1 - delta, rectTmp.top + ky1
				* rectTmp.height(), rectTmp.left - 1 - delta, rectTmp.top + ky2
				* rectTmp.height(), paint);
	}

	public void onKeyDownEvent(int keyCode, KeyEvent event) {
	}

	/**
	 * D-pad handling on key release: arrows move the keyboard cursor one cell, clamped to the
	 * board, and centre makes a move on the cursor cell if it is free. A cursor hidden by a tap
	 * (-1,-1) first returns to where it was. Every key zooms out and repaints.
	 */
	public void onKeyUpEvent(int keyCode, KeyEvent event) {
		int doffx = 0;
		int doffy = 0;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			doffx = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			doffx = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			doffy = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			doffy = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Centre is ignored off the board, on occupied cells and on removed cells (-3); the
			// break still reaches the clamp and zoom-out below.
			if (kbdSelectedCell.x < 0 || kbdSelectedCell.y < 0
					|| (kbdSelectedCell.x >= cx())
					|| (kbdSelectedCell.y >= cy()))
				break;

			if (state.field[kbdSelectedCell.x][kbdSelectedCell.y].value >= 0)
				break;

			if (state.field[kbdSelectedCell.x][kbdSelectedCell.y].value == -3)
				break;

			selectedCell.set(kbdSelectedCell.x, kbdSelectedCell.y);
			currentPlayer().doMove(selectedCell.x, selectedCell.y, -1);
			doZoomOut();
			break;
		}
		if ((kbdSelectedCell.x < 0) || (kbdSelectedCell.y < 0))
			kbdSelectedCell.set(kbdSelectedCellOld.x, kbdSelectedCellOld.y);
		kbdSelectedCell.x += doffx;
		kbdSelectedCell.y += doffy;

		kbdSelectedCell.x = Math.max(kbdSelectedCell.x, 0);
		kbdSelectedCell.x = Math.min(kbdSelectedCell.x, cx() - 1);
		kbdSelectedCell.y = Math.max(kbdSelectedCell.y, 0);
		kbdSelectedCell.y = Math.min(kbdSelectedCell.y, cy() - 1);
		doZoomOut();
		notifyRepaint();
	}

	/**
	 * Draws interaction overlays in three independent parts: the chosen cell enlarged when fully
	 * zoomed in, the zoom preview mask while a finger is down at zoom 1, and the D-pad cursor when
	 * no finger is down at zoom 1. While touched, the cell under the finger replaces selectedCell.
	 */
	private void drawSelection(Canvas c) {
		int selx = selectedCell.x;
		int sely = selectedCell.y;
		if (touched) {
			selx = selectedCellTmp.x;
			sely = selectedCellTmp.y;
		}

		// если поле увеличено
		if (selx >= 0 && sely >= 0 && selx < cx && sely < cy && !dragging
				&& currentZoom == maxZoomFactor) {
			// Positions are computed in screen pixels from the big-bitmap grid minus the window
			// offset, then negated so drawHexagon takes them as absolute pixels.
			c.save();
			c.clipRect(rectTmp);

			// рисуем шестиугольник в текущей клетке
			int l = getFieldLeft() - rectFrameVirt.left + cellDXmax * selx * 3
					+ 2;
			int t = getFieldTop() - rectFrameVirt.top + cellDYmax * sely * 2
					+ (selx % 2 == 0 ? cellDYmax : 0) + 2;
			paint.setAntiAlias(true);
			int color;
			if (currentPlayer().isgreen())
				color = colorGreen;
			else
				color = colorBlue;
			int value = moveValue();
			// A taken cell, or one with a move in progress (-2, drawn as a dot), is shown red with
			// its own value instead of the value to be placed.
			if (state.field[selx][sely].value >= 0) {
				color = Color.RED;
				value = state.field[selx][sely].value;
			}
			if (state.field[selx][sely].value == -2) {
				color = Color.RED;
				value = state.field[selx][sely].value;
			}
			drawHexagon(c, value, color, -l, -t, cellDXmax, cellDYmax, 3,
					23 * ProximityView.density, true);
			c.restore();
		}

		// рисуем маску вокруг зума
		if (touched && (currentZoom == 1f)) {
			c.save();
			c.clipRect(rectTmp);

			int transp = 0;
			// The mask outlines the area zooming in would show: rectSrc divided by maxZoomFactor,
			// centred on the touch and clamped inside rectTmp; e.g. a 406 by 552 board with factor
			// 1.76 gives a 230 by 313 window.
			int w2 = (int) (this.rectSrc.width() / maxZoomFactor);
			int h2 = (int) (this.rectSrc.height() / maxZoomFactor);
			int l = (int) (touchX - w2 / 2f);
			int t = (int) (touchY - h2 / 2f);

			l = Math.max(l, rectTmp.left);
			t = Math.max(t, rectTmp.top);

			l = Math.min(l, rectTmp.right - w2 - 1);
			t = Math.min(t, rectTmp.bottom - h2 - 1);

			paint.setAntiAlias(false);
			paint.setColor(0x60000000 + transp);
			paint.setStyle(Paint.Style.FILL);

			// Four rectangles darken everything outside the window without overlapping it.
			c.drawRect(rectTmp.left, rectTmp.top, rectTmp.right, t, paint);
			c.drawRect(rectTmp.left, t + h2, rectTmp.right, rectTmp.bottom,
					paint);
			c.drawRect(rectTmp.left, t, l, t + h2, paint);
			c.drawRect(l + w2, t, rectTmp.right, t + h2, paint);

			paint.setColor(0xd0ffffff);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.STROKE);

			c.drawRect(l, t, l + w2, t + h2, paint);
			c.restore();
		}

		// Keyboard cursor: a grey hexagon with a white frame on a free cell; on taken or removed
		// cells value -3 suppresses the fill so only the frame shows.
		if (!touched && currentZoom == 1.0f && kbdSelectedCell.x >= 0
				&& kbdSelectedCell.y >= 0 && kbdSelectedCell.x < cx()
				&& kbdSelectedCell.y < cy()) {
			int color = 0xffffffff;
			int value = -1;
			if (state.field[kbdSelectedCell.x][kbdSelectedCell.y].value >= 0) {
				color = 0xffffffff;
				value = -3;
			} else if (state.field[kbdSelectedCell.x][kbdSelectedCell.y].value == -3) {
				color = 0xffffffff;
				value = -3;
			}

			selx = kbdSelectedCell.x;
			sely = kbdSelectedCell.y;

			int l = getFieldLeft() - rectFrameVirt.left + cellDX * selx * 3 + 2;
			int t = getFieldTop() - rectFrameVirt.top + cellDY * sely * 2
					+ (selx % 2 == 0 ? cellDY : 0) + 2;
			paint.setAntiAlias(true);
			drawHexagon(c, value, 0xff777777, -l, -t, cellDX, cellDY, 3,
					13 * ProximityView.density, false, 0xff,
					color, 2);
		}

		paint.setAntiAlias(false);
		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * While fully zoomed out, dims the board in proportion to currMoveAlpha (at most 100 of 255)
	 * and redraws each cell changed by the last move in its light colour with a white frame at the
	 * same fading alpha.
	 */
	private void drawMove(Canvas c) {
		if (currentZoom == 1.0f) {
			c.save();
			c.clipRect(rectTmp);
			paint.setAntiAlias(false);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha((int) (Math.min(currMoveAlpha, 255) / 255f * 100));
			c.drawPaint(paint);

			// The fader clears the list when the highlight ends, so the cells are copied under its
			// lock.
			CellInfoPos[] cells;
			synchronized (currMoveCell) {
				cells = currMoveCell.toArray(new CellInfoPos[0]);
			}
			for (int i = 0; i < cells.length; i++) {
				CellInfoPos ci = cells[i];
				int selx = ci.x;
				int sely = ci.y;
				int l = getFieldLeft() - rectFrameVirt.left + cellDX * selx * 3
						+ 2;
				int t = getFieldTop() - rectFrameVirt.top + cellDY * sely * 2
						+ (selx % 2 == 0 ? cellDY : 0) + 2;
				paint.setAntiAlias(true);
				int color;
				if (ci.isgreen)
					color = colorGreenLight;
				else
					color = colorBlueLight;
				int value = ci.value;
				int alpha = (int) currMoveAlpha;
				int frameColor = Color.argb(alpha, 255, 255, 255);

				drawHexagon(c, value, color, -l, -t, cellDX, cellDY, 3,
						13 * ProximityView.density, false, alpha, frameColor, 2);
			}
			c.restore();
		}

	}

	/**
	 * Fades the enlarged next-value button in over a dimmed screen while helperAlpha is positive;
	 * it does nothing unless modeDrawHelper is set. rectTmp is overwritten here; drawField sets it
	 * again at the start of each frame.
	 */
	private void drawHelper(Canvas c) {
		if (!modeDrawHelper)
			return;
		if (helperAlpha <= 0)
			return;

		if (!canvases.getOK(bmButtonBigID)) {
			renderButtonBig();
		}

		paint.setAntiAlias(false);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha((int) (Math.min(helperAlpha, 255) / 255f * 100));
		c.drawPaint(paint);
		paint.setAlpha((int) Math.min(helperAlpha, 255));
		rectTmp.set(rectButtonBig);
		// The source is the bitmap's own bounds; the destination is rectButtonBig shifted right by
		// helperOffset.
		rectTmp2.set(rectButtonBig);
		rectTmp2.offsetTo(0, 0);
		rectTmp.left += helperOffset;
		c.drawBitmap(canvases.getBm(bmButtonBigID, rectTmp2), rectTmp2, rectTmp,
				paint);
		paint.setAlpha(255);
	}

	/**
	 * Paints the black margins left of and below the board, then the next-value button faded
	 * against the helper overlay, then the four score counters. Missing bitmaps are re-rendered
	 * first; calcStats redraws all four counters at once.
	 */
	private void drawButtons(Canvas c) {
		if (c == null)
			return;

		if (!canvases.getOK(bmButtonID)) {
			renderButton();
		}
		if (!canvases.getOK(bmLevelA1ID) || !canvases.getOK(bmLevelA2ID)
				|| !canvases.getOK(bmLevelB1ID) || !canvases.getOK(bmLevelB2ID))
			calcStats();

		paint.setColor(Color.BLACK);
		c.drawRect(0, 0, rectField.left, rectFull.bottom, paint);
		c.drawRect(rectField.left, rectField.bottom, rectFull.right,
				rectFull.bottom, paint); // там где рамка влево,

		// The button fades out as the helper fades in.
		paint.setAlpha((int) (255 - Math.min(helperAlpha, 255)));
		c.drawBitmap(canvases.getBm(bmButtonID, rectButton), rectButton.left,
				rectButton.top, paint);
		// setColor also resets alpha to opaque, so the counters are drawn at full strength.
		paint.setColor(Color.BLACK);

		c.drawBitmap(canvases.getBm(bmLevelA1ID, rectLevelA1), rectLevelA1.left,
				rectLevelA1.top, paint);
		c.drawBitmap(canvases.getBm(bmLevelA2ID, rectLevelA2), rectLevelA2.left,
				rectLevelA2.top, paint);
		c.drawBitmap(canvases.getBm(bmLevelB1ID, rectLevelB1), rectLevelB1.left,
				rectLevelB1.top, paint);
		c.drawBitmap(canvases.getBm(bmLevelB2ID, rectLevelB2), rectLevelB2.left,
				rectLevelB2.top, paint);
	}

	/**
	 * Composes a frame in a fixed order: background, board, move highlight, frame, side panel,
	 * selection overlays only if the current player can interact, and helper last. drawField must
	 * come first because it sets rectTmp and rectFrameVirt for the later steps.
	 */
	public void doDraw(Canvas c) {
		if (c == null)
			return;

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		c.drawPaint(paint);

		calcWindowRect(rectFull);

		drawField(c);
		drawMove(c);
		drawFrame(c);
		drawButtons(c);

		if (currentPlayer().canInteract()) {
			drawSelection(c);
		}

		drawHelper(c);
	}

	/**
	 * Zoom centre including the drag offset, clamped to the small bitmap's bounds.
	 */
	private float centerX() {
		float v = centerX + offsetX;
		return Math.max(Math.min(v, rectSrc.width()), 0);
	}

	private float centerY() {
		float v = centerY + offsetY;
		return Math.max(Math.min(v, rectSrc.height()), 0);
	}

	/**
	 * Classifies a screen point as board, button or nowhere in m.what; for the board, arg1 and
	 * arg2 get the cell from cellByXY.
	 */
	protected Message hittest(int x, int y) {
		Message m = h.obtainMessage();
		m.what = HITTEST_NOWHERE;
		if (rectField.contains(x, y)) {
			m.what = HITTEST_FIELD;
			m = cellByXY(m, x, y);
		} else if (rectButton.contains(x, y)) {
			m.what = HITTEST_BUTTON;
		}
		return m;
	}

	/**
	 * Left edge of the board bitmap on screen, centred in rectField; e.g. 52 + (428 - 406) / 2 =
	 * 63.
	 */
	private int getFieldLeft() {
		return (int) (rectField.left + (rectField.width() - rectSrc.width()) / 2f);
	}

	private int getFieldTop() {
		return rectField.top;
	}

	/**
	 * Maps screen pixels to a cell on the big-bitmap grid: the point is made relative to the board
	 * and shifted by the window offset, column = x / (3*cellDXmax), and even columns, drawn
	 * cellDYmax lower, subtract that first. E.g. cellDXmax 23, cellDYmax 39, x 150, y 100 give
	 * column 2, even, so row (100-39)/78 = 0. Callers check bounds.
	 */
	protected Message cellByXY(Message m, float x0, float y0) {
		float x = x0 - getFieldLeft() + rectFrameVirt.left;
		float y = y0 - getFieldTop() + rectFrameVirt.top;
		m.arg1 = (int) (x / cellDXmax / 3);
		if (m.arg1 % 2 == 0)
			y -= cellDYmax;
		m.arg2 = (int) (y / (cellDYmax * 2));
		return m;
	}

	/**
	 * Starts a board touch: forgets the chosen cell, records the touch point and the cell under
	 * it, and speeds any running fade to -25 per tick so highlights clear while the player acts. A
	 * player who cannot interact gets the board zoomed out instead.
	 */
	private void onFieldDown(int x, int y) {
		Log.d("Proximity", "fieldDown thread " + Thread.currentThread());
		if (!currentPlayer().canInteract()) {
			doZoomOut();
			return;
		}
		selectedCell.set(-1, -1);
		touchX = x;
		touchY = y;
		Message m = h.obtainMessage();
		m = cellByXY(m, x, y);
		selectedCellTmp.set(m.arg1, m.arg2);
		dragging = false;
		notifyRepaint();

		if (currMoveAlphaStep != 0f)
			currMoveAlphaStep = -25f;
		if (helperAlphaStep != 0f)
			helperAlphaStep = -25f;
	}

	/**
	 * Ends a board touch: at zoom 1 it zooms in around the tap, after a drag it keeps the new
	 * position, and on a tap while zoomed it selects a free cell and may move there.
	 */
	private void onFieldUp(int x, int y) {
		if (!currentPlayer().canInteract()) {
			doZoomOut();
			return;
		}
		// A tap at zoom 1 sets the zoom centre in bitmap pixels and zooms in.
		if (currentZoom == 1.0f) {
			centerX = x - getFieldLeft();
			centerY = y - getFieldTop();
			offsetX = 0;
			offsetY = 0;
			doZoomIn();
		} else {
			// Ending a drag folds the clamped offset into the centre so the next drag starts from
			// here.
			if (dragging) {
				centerX = centerX();
				offsetX = 0;
				centerY = centerY();
				offsetY = 0;
			} else {
				Message m = h.obtainMessage();
				m = cellByXY(m, x, y);
				// Only a release on the same cell as the press counts; a free cell (negative, not
				// -3) becomes the selection and hides the D-pad cursor, and with doMoveOnTap set
				// the move is made at once.
				if ((m.arg1 == selectedCellTmp.x)
						&& (m.arg2 == selectedCellTmp.y)) {
					if (selectedCellTmp.x >= 0 && selectedCellTmp.y >= 0
							&& selectedCellTmp.x < cx()
							&& selectedCellTmp.y < cy()) {
						if (state.field[selectedCellTmp.x][selectedCellTmp.y].value < 0
								&& state.field[selectedCellTmp.x][selectedCellTmp.y].value != -3) {
							selectedCell.set(m.arg1, m.arg2);
							kbdSelectedCellOld.set(kbdSelectedCell.x,
									kbdSelectedCell.y);
							kbdSelectedCell.set(-1, -1);

							Proximity.Settings settings = Proximity.getInstance().settings();
							if (settings.doMoveOnTap) {
								currentPlayer().doMove(selectedCell.x,
										selectedCell.y, -1);
								doZoomOut();
							}
						}
					} else {
						// Releasing on a point off the board zooms back out.
						doZoomOut();
					}
				}
			}
		}
		notifyRepaint();
	}

	private Logic currentPlayer() {
		return isPlayerATurn ? playerA : playerB;
	}

	private Logic opponentPlayer() {
		return !isPlayerATurn ? playerA : playerB;
	}

	/**
	 * Completes the move begun in onBeginTurn, given the cell and optionally the next value and
	 * who moves next. Off-board or occupied cells return early. Otherwise the state advances with
	 * the current colour and rules, changed cells are redrawn, the turn passes, the next value is
	 * dealt and the button, highlight, helper and scores are refreshed before processing is
	 * cleared, letting nextMove offer the next turn.
	 */
	public void onEndTurn(Logic caller, int cellx, int celly, int nextValue,
			int nextTurn) {
		expireRequest = 0;
		Log.d("Proximity", "onEndTurn(" + cellx + "," + celly + "," + nextValue
				+ "," + moveValue() + ")");
		if (cellx < 0 || celly < 0 || cellx >= cx || celly >= cy)
			return;

		if (state.field[cellx][celly].value >= 0) {
			Log.e("Proximity", "Fire to busy cell "
					+ state.field[cellx][celly].value);
			return;
		}

		// Only logged: a move with no value, or on a cell not marked pending, still goes ahead.
		if ((moveValue() <= 0) || (state.field[cellx][celly].value != -2))
			Log.e("Proximity",
					"movevalue=" + moveValue() + " state="
							+ state.field[cellx][celly].value);

		// advance fills currMoveCell with the affected cells; the lock keeps the Fader from
		// clearing the list mid-update.
		synchronized (currMoveCell) {
			state.advance(currMoveCell, cellx, celly, moveValue(),
					currentPlayer().isgreen(), neighboringTerritory,enemyTerritory);

			// 3. Пересчитываются все ячейки вокруг ячейки куда произведена
			// запись + текущая ячейка
			for (int i = 0; i < currMoveCell.size(); i++) {
				updateCell(currMoveCell.get(i).x, currMoveCell.get(i).y);
			}
		}
		updateCell(cellx, celly);

		selectedCell.set(-1, -1);

		// A value passed with the move is stored and used by onSetNextValue in place of the queue.
		if (nextValue != -1)
			this.storedNextValue = nextValue;

		// The caller can name the next side; otherwise sides alternate.
		if (nextTurn != NEXT_TURN_UNKNOWN)
			isPlayerATurn = (nextTurn == NEXT_TURN_A);
		else
			isPlayerATurn = !isPlayerATurn;

		Proximity.getInstance().vibrateEat();

		// 4. Достается следующая фишка для хода из очереди (разным
		// игрокам разная очередь)
		onSetNextValue();

		// 5. Опять рисуется кнопка
		renderButton();
		renderButtonBig();

		// 6. Отображается какое фишка только что использована и попавшие
		// под ее действие
		doShowCurrMove();

		doFadeNextMove();

		calcStats();
		notifyRepaint();

		owner.onNetworkReaction();
		// If the side now to move is remote, the owner is told to wait for the network.
		if (this.currentPlayer().type == PlayerDesc.PLAYER_TYPE_NETWORK)
			owner.setWaitNetworkReaction();
		
		processing = false;
	}

	/**
	 * Sets nextValue for the side now to move: a stored value wins and is used once, else the head
	 * of that side's queue is removed and used; an empty queue leaves -1 and readyMove false.
	 */
	private void onSetNextValue() {
		nextValue = -1;
		if (storedNextValue != -1) {
			nextValue = storedNextValue;
			storedNextValue = -1;
		} else {
			ArrayList<Integer> arr;
			if (isPlayerATurn)
				arr = valuesGreen;
			else
				arr = valuesBlue;
			if (arr.size() == 0) {
				Log.d("Proximity", "Invalid values array size");
			} else {
				nextValue = arr.get(0);
				if (isPlayerATurn)
					valuesGreen.remove(0);
				else
					valuesBlue.remove(0);
				Log.d("Proximity", "onSetNextValue called on "
						+ (isPlayerATurn ? "green" : "blue") + " player turn");
			}
		}
		readyMove = (nextValue != -1);
	}

	/**
	 * Polled with the current time in ms: reports onReady(2) once when a pending move's 15 s wait
	 * has passed, and retries nextMove at most every 500 ms.
	 */
	public void check(long now) {
		// request expired
		if ((now > expireRequest) && (expireRequest != 0)) {
			expireRequest = 0;
			owner.onReady(2);
		}

		if (now - prevCheck > 500) {
			prevCheck = now;
			nextMove();
		}
	}

	/**
	 * First half of a move. Ignored unless the caller is the side to move, a value is available,
	 * nothing is in flight, the owner allows play and the cell is on the board and free. It then
	 * starts a 15 s expiry, sets processing, marks the cell -2 in the mover's colour, redraws it
	 * and tells the opponent through onDoMove.
	 */
	public void onBeginTurn(Logic caller, int cellx, int celly, int nextValue) {
		if (caller != currentPlayer())
			return;

		if (moveValue() <= 0)
			return;

		if (processing || !owner.isCanPlayState()) {
			Log.e("Proximity", "onBeginTurn(" + cellx + "," + celly + ","
					+ nextValue + ") is BUSY");
			return;
		}

		Log.d("Proximity", "onBeginTurn(" + cellx + "," + celly + ","
				+ nextValue + ")");

		if (cellx < 0 || celly < 0 || cellx >= cx || celly >= cy) {
			Log.d("Proximity", "onBeginTurn at out point " + cellx + ", "
					+ celly);
			return;
		}

		if (state.field[cellx][celly].value >= 0) {
			Log.d("Proximity", "onBeginTurn at busy point " + cellx + ", "
					+ celly + " = " + state.field[cellx][celly].value);
			return;
		}

		Proximity.getInstance().vibrateMove();

		expireRequest = System.currentTimeMillis() + 1000 * 15;

		processing = true;

		if (nextValue != -1)
			this.storedNextValue = nextValue;
		state.field[cellx][celly].value = -2; // означает, что начинаем писать в
												// эту клетку
		state.field[cellx][celly].isgreen = currentPlayer().isgreen();

		updateCell(cellx, celly); // отображаем новое состояние на экране

		calcStats();
		notifyRepaint();

		opponentPlayer().onDoMove(cellx, celly, moveValue());
	}

	/**
	 * Recounts the board and redraws the four counters, green (A) above blue (B). The first time
	 * the state reports a finished game it clears the values, the queues and the stored ticket,
	 * copies network opponents' jids back into settings, re-renders and calls owner.endGame;
	 * isFinished keeps this from running twice.
	 */
	private void calcStats() {

		state.calculate();

		drawLevel(bmLevelA1ID, rectLevelA1, true, true, state.countgreen);
		drawLevel(bmLevelB1ID, rectLevelB1, true, false, state.countblue);

		drawLevel(bmLevelA2ID, rectLevelA2, true, true, state.valuegreen);
		drawLevel(bmLevelB2ID, rectLevelB2, true, false, state.valueblue);

		if (state.isFinish() && !isFinished) {
			isFinished = true;
			nextValue = -1;
			storedNextValue = -1;
			valuesGreen.clear();
			valuesBlue.clear();
			Proximity.getInstance().settings().ticket = "";

			if ((playerA instanceof LogicNet)
					&& !((LogicNet) playerA).jid.equals(""))
				Proximity.getInstance().settings().playerGreen.jid = ((LogicNet) playerA).jid;
			if ((playerB instanceof LogicNet)
					&& !((LogicNet) playerB).jid.equals(""))
				Proximity.getInstance().settings().playerBlue.jid = ((LogicNet) playerB).jid;

			renderField();
			renderButton();
			renderButtonBig();
			notifyRepaint();
			owner.endGame();
		}
	}

	/**
	 * Redraws one cell onto both board bitmaps. If either bitmap is unavailable, both are flagged
	 * stale so drawField re-renders the whole board later.
	 */
	private void updateCell(int cellx, int celly) {
		Canvas canvasBmField = canvases.get(bmFieldID, rectSrc);
		Canvas canvasBmFieldBig = canvases.get(bmFieldBigID, rectSrcBig);
		if (canvasBmField == null || canvasBmFieldBig == null) {
			canvases.setOK(bmFieldID, false);
			canvases.setOK(bmFieldBigID, false);
			return;
		}
		int value = state.field[cellx][celly].value;
		int color;

		if (state.field[cellx][celly].isgreen)
			color = colorGreen;
		else
			color = colorBlue;

		drawHexagon(canvasBmField, value, color, cellx, celly, cellDX,
				cellDY, 2, 13 * ProximityView.density, false);

		drawHexagon(canvasBmFieldBig, value, color, cellx, celly,
				cellDXmax, cellDYmax, 3, 23 * ProximityView.density, true);
	}

	/**
	 * At zoom 1 the touch point follows the finger for the mask. When zoomed, travel over
	 * treshhold starts a drag; the offset is the travel divided by maxZoomFactor because the
	 * centre is in small-bitmap pixels, e.g. 36 px with factor 1.8 moves the centre 20, which is
	 * 36 big pixels, so the board follows the finger.
	 */
	private void onFieldMove(int x, int y) {
		if (!currentPlayer().canInteract())
			return;
		if (currentZoom == 1.0f) {
			touchX = x;
			touchY = y;
			notifyRepaint();

		} else {
			if (!dragging) {
				int deltaX = Math.abs(touchX - x);
				int deltaY = Math.abs(touchY - y);

				if ((deltaX > treshhold) || (deltaY > treshhold)) {
					dragging = true;
				}
			}
			if (dragging) {

				offsetX = (touchX - x) / maxZoomFactor;
				offsetY = (touchY - y) / maxZoomFactor;
				notifyRepaint();
			}
		}
	}

	private void onButtonDown() {

	}

	/**
	 * Tapping the button only zooms back out.
	 */
	private void onButtonUp() {
		doZoomOut();
	}

	private void notifyRepaint() {
		owner.notifyRepaint();
	}

	/**
	 * Restarts the helper fade-in from zero and starts the Fader thread.
	 */
	private void doFadeNextMove() {
		helperAlpha = 0;
		helperAlphaStep = helperAlphaStepP;
		fader.startServiceThread();
	}

	/**
	 * Starts the move highlight rising at 6 per tick.
	 */
	private void doShowCurrMove() {
		currMoveAlphaStep = 6f;
		fader.startServiceThread();
	}

	/**
	 * Sets the zoom direction and wakes the Mover if it is waiting.
	 */
	private void doZoomIn() {
		zoomStep = 0.025f;
		mover.startServiceThread();
		synchronized (mover) {
			mover.notifyAll();
		}
	}

	private void doZoomOut() {
		zoomStep = -0.025f;
		mover.startServiceThread();
		synchronized (mover) {
			mover.notifyAll();
		}
	}

	/**
	 * Dispatches touch actions. Down remembers the area hit; up runs the button action only if
	 * released over the same area, and runs onFieldUp wherever the finger lifts if the press was
	 * on the board. A move with no prior down is treated as a down first.
	 */
	public void onTouchEvent(float eventX, float eventY, int actionCode) {
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			touched = true;
			hitCode = hittest((int) eventX, (int) eventY);
			if (hitCode != null)
				if (hitCode.what == HITTEST_BUTTON)
					onButtonDown();
				else if (hitCode.what == HITTEST_FIELD)
					onFieldDown((int) eventX, (int) eventY);
			break;

		case MotionEvent.ACTION_UP:
			if (!touched) {
				Log.d("Proximity", "Wrong mouse up");
				break;
			}
			touched = false;
			if (hitCode != null) {
				Message hitUp = hittest((int) eventX, (int) eventY);
				if (hitUp != null)
					if (hitUp.what == hitCode.what)
						if (hitCode.what == HITTEST_BUTTON)
							onButtonUp();

				if (hitCode.what == HITTEST_FIELD)
					onFieldUp((int) eventX, (int) eventY);
			}

			hitCode = null;
			break;

		case MotionEvent.ACTION_MOVE: {
			if (!touched) {
				Log.d("Proximity", "Wrong mouse down");
				onTouchEvent(eventX, eventY, MotionEvent.ACTION_DOWN);
			}

			if (hitCode != null)
				if (hitCode.what == HITTEST_FIELD)
					onFieldMove((int) eventX, (int) eventY);
		}
		}
	}

	public int gameType() {
		return victoryCondition;
	}

	/**
	 * Returns the cell, or null outside the board.
	 */
	public CellInfo at(int x, int y) {
		if ((x >= 0) && (y >= 0) && (x < this.cx) && (y < this.cy)) {
			return this.state.field[x][y];
		}
		return null;
	}

	public int cx() {
		return cx;
	}

	public int cy() {
		return cy;
	}

	public void onMove(Logic caller, int x0, int y0, int x1, int y1)
			throws RemoteException {

	}

	/**
	 * Width of a side-panel counter: one small hexagon (4*cellDXL) plus 2, e.g. 50 for cellDXL 12.
	 */
	private float getLevelWidth() {

		return cellDXL * 4 + 2;
	}

	/**
	 * Lays out everything for a screen rect and returns at once if the size is unchanged. It fits
	 * the cell unit to the tighter of width and height, then derives the zoom cell size at 1.8
	 * times, the bitmap sizes rounded up to even, the counters, the board area and the button, and
	 * finally maxZoomFactor as the width ratio of the two bitmaps.
	 */
	public void calcWindowRect(Rect rect) {
		if ((rectFull.width() == rect.width())
				&& (rectFull.height() == rect.height()))
			return;

		rectFull.set(rect);

		float density = ProximityView.density;

		float calcDX;
		float calcDY;
		float calcDY2;

		int levelH;

		float border;
		float border2;

		float left;

		float w;
		float h;
		float wbig;
		float hbig;

		// расчитываем новые размеры окна так, чтоб шестиугольники были ровными

		calcDX = (rect.width() - 4) / ((cx * 3 + 1) + 4);
		// Integer division gives candidates: a 480 by 800 screen with a 10 by 12 board yields
		// calcDX 476/35 = 13 and calcDY 800/25 = 32; calcDY2 = 22 is the height unit 13 needs, and
		// as 32 is not below 22 the width decides: cellDX 13, cellDY 22, cellDXmax 23, cellDYmax
		// 39.
		calcDY = rect.height() / (cy * 2 + 1);
		calcDY2 = (int) (calcDX / 0.5773f);
		if (calcDY < calcDY2) {
			// если поле раскладывается расположением по вертикапьи, то первым
			// делом ограничиваем по высоте
			cellDY = (int) (calcDY);
			cellDX = (int) (cellDY * 0.5773f);
		} else {
			// если укладывается по горизонтали, то расчитываем от ширины
			cellDX = (int) (calcDX);
			cellDY = (int) (cellDX / 0.5773f);
		}
		cellDXmax = (int) (cellDX * 1.8f); // размеры клетки при зуме
		cellDYmax = (int) (cellDXmax / 0.5773f);

		cellDXL = cellDX - 1; // размер иконки текущего хода в левом верхнем
								// углу
		cellDYL = (int) (cellDXL / 0.5773f);

		border = 10 * density;
		border2 = 0;

		// Bitmaps cover cx*3+1 units across and cy*2+1 down plus 2, made even; e.g. 31*13+2 = 405
		// becomes 406 and 22*25+2 = 552, while the big one is 716 by 978.
		w = (cx * 3 + 1) * cellDX + 2;
		h = cellDY * (cy * 2 + 1) + 2;

		if (((int) w) % 2 != 0)
			w += 1;
		if (((int) h) % 2 != 0)
			h += 1;

		wbig = (cx * 3 + 1) * cellDXmax + 2;
		hbig = cellDYmax * (cy * 2 + 1) + 2;
		if (((int) wbig) % 2 != 0)
			wbig += 1;
		if (((int) hbig) % 2 != 0)
			hbig += 1;

		rectField.top = (int) border;

		// Counter height is two small-hexagon units plus 1; counters stack with a third of that
		// between A1 and A2 and between B1 and B2, and a full height between the pairs.
		levelH = cellDYL * 2 + 1;
		left = border2;
		rectLevelA1.left = left;
		rectLevelA1.right = getLevelWidth() + border2 + 2;
		rectLevelA1.top = rectField.top;
		rectLevelA1.bottom = rectLevelA1.top + levelH + 2;

		rectLevelA2.left = left;
		rectLevelA2.right = getLevelWidth() + border2 + 2;
		rectLevelA2.top = rectLevelA1.bottom + levelH / 3;
		rectLevelA2.bottom = rectLevelA2.top + levelH + 2;

		rectLevelB1.left = left;
		rectLevelB1.right = getLevelWidth() + border2 + 2;
		rectLevelB1.top = rectLevelA2.bottom + levelH;
		rectLevelB1.bottom = rectLevelB1.top + levelH + 2;

		rectLevelB2.left = left;
		rectLevelB2.right = getLevelWidth() + border2 + 2;
		rectLevelB2.top = rectLevelB1.bottom + levelH / 3;
		rectLevelB2.bottom = rectLevelB2.top + levelH + 2;

		// The board takes everything right of the counters, from the top border down by the bitmap
		// height.
		rectField.left = (int) (rectLevelA1.right + border2);
		rectField.top = (int) border;
		rectField.right = rect.width();
		rectField.bottom = (int) (rectField.top + h);

		// Big button at main action region...
		if ((rect.bottom - rectField.bottom > 20)
				&& Proximity.getInstance().isHDPI()) {
			// On HDPI screens with more than 20 px below the board, the button is a square centred
			// under it, its side the smaller of the gap minus 14 and twice the counter width;
			// otherwise it sits in the side panel below the counters.
			int wb = Math.min(rect.bottom - rectField.bottom - 14,
					(int) (rectLevelA1.width() * 2));
			rectButton.left = (rect.width() - wb) / 2;
			rectButton.right = rectButton.left + wb + 2;
			rectButton.top = rectField.bottom + 7;
			rectButton.bottom = rectButton.top + wb + 2;
		} else {
			rectButton.left = border2;
			rectButton.right = getLevelWidth() + border2 + 2;
			rectButton.top = rectLevelB2.bottom + h / 7;
			rectButton.bottom = rectButton.top + h / 7 + 2;
		}

		rectSrc.set(0, 0, (int) w, (int) h);
		rectSrcBig.set(0, 0, (int) wbig, (int) hbig);

		// E.g. 716 / 406 is about 1.76; zoom runs from 1 to this.
		maxZoomFactor = (float) rectSrcBig.width() / (float) rectSrc.width();

		// The helper button uses a twelfth of the screen width per unit and is centred on the
		// screen horizontally and on the board vertically.
		if (modeDrawHelper) {
			int celldx = rectFull.width() / 3 / 4;
			int celldy = (int) (celldx / 0.5773f);

			rectButtonBig.left = rectFull.centerX() - celldx * 2;
			rectButtonBig.right = rectButtonBig.left + celldx * 4 + 6;
			rectButtonBig.top = rectField.centerY() - celldy * 2;
			rectButtonBig.bottom = rectButtonBig.top + celldy * 2 + 6;
		}
	}

	/**
	 * Draws the value to place as a hexagon in the mover's light colour, sized from the button
	 * width but no smaller than a counter hexagon; the font grows to the hexagon height when the
	 * hexagon is larger. With no value the bitmap is left as it is.
	 */
	private void renderButton() {
		Canvas c = canvases.get(bmButtonID, rectButton);

		if (c == null)
			return;

		if (moveValue() > 0) {
			int h1 = (int) ((rectButton.width() - 2) / 4.0f);
			int h2 = (int) (h1 / 0.5773f);

			h1 = Math.max(h1, cellDXL);
			h2 = Math.max(h2, cellDYL);

			float fontSize = 13;
			if (h1 > cellDXL)
				fontSize = h2;

			// -2,-2 are absolute pixel positions, placing the hexagon at 1,1 in the bitmap.
			drawHexagon(c, moveValue(),
					currentPlayer().isgreen() ? colorGreenLight : colorBlueLight, -2, -2, h1, h2, 2,
					fontSize * ProximityView.density, false, 0xff, Color.WHITE, 2);
		}
		canvases.setOK(bmButtonID, true);
	}

	/**
	 * Same as renderButton for the enlarged helper copy, with the plain side colour, the full
	 * width split into four units and a 3 px frame.
	 */
	private void renderButtonBig() {
		Canvas c = canvases.get(bmButtonBigID, rectButtonBig);

		if (c == null)
			return;

		if (moveValue() > 0) {
			int h1 = (int) (rectButtonBig.width() / 4.0f);
			int h2 = (int) (h1 / 0.5773f);

			h1 = Math.max(h1, cellDXL);
			h2 = Math.max(h2, cellDYL);

			float fontSize = 13;
			if (h1 > cellDXL)
				fontSize = h2;

			drawHexagon(c, moveValue(), currentPlayer().isgreen() ? colorGreen
					: colorBlue, -2, -2, h1, h2, 2, fontSize * ProximityView.density, false, 0xff, Color.WHITE, 3);
			paint.setColor(Color.BLACK);
			
			canvases.setOK(bmButtonBigID, true);
		}

		canvases.setOK(bmButtonBigID, true);
	}

	public boolean paused() {
		return owner.paused;
	}

	/**
	 * Recycles all cached bitmaps.
	 */
	public void clean() {
		canvases.clear();
	}

	/**
	 * Drops the Canvas wrappers, and with recycleOnPause all bitmaps too, so they are rebuilt on
	 * the next draw.
	 */
	public void pause() {
		if (recycleOnPause)
			clean();
		canvases.clearCanvas();
	}

	/**
	 * Takes the new view and offers the pending move again.
	 */
	public void resume(ProximityView owner) {
		this.owner = owner;
		if (recycleOnPause)
			if (rectFull.width() > 0)
				calcWindowRect(rectFull);

		nextMove();
	}

	/**
	 * Clears both board bitmaps to black and draws each cell except removed ones (-3) at both
	 * scales, cells above 0 in their side's colour and the rest in colorEmpty, then flags both
	 * bitmaps current. Returns without drawing if a bitmap is unavailable.
	 */
	private void renderField() {
		Canvas canvasBmField = canvases.get(bmFieldID, rectSrc);
		Canvas canvasBmFieldBig = canvases.get(bmFieldBigID, rectSrcBig);
		if (canvasBmField == null || canvasBmFieldBig == null)
			return;

		paint.setColor(Color.BLACK);
		canvasBmField.drawPaint(paint);
		canvasBmFieldBig.drawPaint(paint);

		for (int y = 0; y < cy; y++) {
			for (int x = 0; x < cx; x++) {
				int value = state.field[x][y].value;
				if (value == -3)
					continue;
				int color = colorEmpty;
				if (value > 0) {
					if (state.field[x][y].isgreen)
						color = colorGreen;
					else
						color = colorBlue;
				}

				drawHexagon(canvasBmField, value, color, x, y, cellDX,
						cellDY, 2, 13 * ProximityView.density, false);

				drawHexagon(canvasBmFieldBig, value, color, x, y, cellDXmax,
						cellDYmax, 3, 23 * ProximityView.density, true);
			}
		}
		canvases.setOK(bmFieldID, true);
		canvases.setOK(bmFieldBigID, true);
	}

	/**
	 * Redraws one counter bitmap: black background and a hexagon showing v in the side's colour
	 * with a grey frame; left places it at the top, otherwise against the bottom.
	 */
	private void drawLevel(int ID, RectF rect, boolean left, boolean green,
			int v) {
		Canvas c = canvases.get(ID, rect);
		if (c == null)
			return;

		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.FILL);
		c.drawPaint(paint);

		drawHexagon(c, v, green ? colorGreen : colorBlue, -2,
				(left ? -2 : (int) -(rect.height() - cellDYL * 2 - 1)), cellDXL,
				cellDYL, 2, 11 * ProximityView.density, false, 0xff, 0xff777777, 2);
		canvases.setOK(ID, true);
	}

	/**
	 * Shorter overloads fill in defaults: no pixel offset, not bold, opaque, grey 1 px frame.
	 */
	protected void drawHexagon(Canvas c, int value, int color, int x, int y,
			int celldx, int celldy, float width, float textSize) {
		drawHexagon(c, value, color, x, y, celldx, celldy, width, textSize,
				false);
	}

	private void drawHexagon(Canvas c, int value, int color, int x, int y,
			int celldx, int celldy, float width, float textSize, boolean bold) {
		drawHexagon(c, value, color, x, y, celldx, celldy, width, textSize, 0,
				0, bold, 0xff, 0xff777777, 1);
	}

	protected void drawHexagon(Canvas c, int value, int color, int x, int y,
			int celldx, int celldy, float width, float textSize, boolean bold,
			int alpha, int frameColor, float frameWidth) {
		drawHexagon(c, value, color, x, y, celldx, celldy, width, textSize, 0,
				0, bold, alpha, frameColor, frameWidth);
	}

	protected void drawHexagon(Canvas c, int value, int color, int x, int y,
			int celldx, int celldy, float width, float textSize, boolean bold,
			int alpha) {
		drawHexagon(c, value, color, x, y, celldx, celldy, width, textSize, 0,
				0, bold, alpha, 0xff777777, 1);
	}

	/**
	 * Two-colour mirrored linear gradient along the given line.
	 */
	public static Shader makeLinear(int l, int t, int r, int b, int color0,
			int color1) {
		return new LinearGradient(l, t, r, b, new int[] { color0, color1 },
				null, Shader.TileMode.MIRROR);
	}

	/**
	 * Draws one flat-topped hexagon of 4*celldx by 2*celldy. Non-negative x,y are cell indices;
	 * negative ones are pixel positions, -x-1, so -2 means 1. Cells above -3 get a gradient fill
	 * from color to a brighter HSV value, clipped to the hexagon; the frame is always drawn;
	 * values of 0 and above get their number centred, and -2 a white dot.
	 */
	private void drawHexagon(Canvas c, int value, int color, int x, int y,
			int celldx, int celldy, float width, float textSize, float offsetX,
			float offsetY, boolean bold, int alpha, int frameColor,
			float frameWidth) {
		if (c == null)
			return;

		alpha = Math.min(alpha, 255);

		// E.g. cell 2,3 with celldx 13 and celldy 22: posx 2*39+1 = 79 and posy 3*44+1+22 = 155,
		// since column 2 is even.
		float posx = (x < 0 ? -x - 1 : x * celldx * 3 + 1) + offsetX;
		float posy = (y < 0 ? -y - 1 : y * celldy * 2 + 1
				+ (x % 2 == 0 ? celldy : 0)) + offsetY;

		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		if (value > -3) {

			c.save();

			mPath.reset();
			mPath.moveTo(posx, celldy + posy);
			mPath.lineTo(posx + celldx, posy);
			mPath.lineTo(posx + celldx * 3, posy);
			mPath.lineTo(posx + celldx * 4, celldy + posy);
			mPath.lineTo(posx + celldx * 3, celldy * 2 + posy);
			mPath.lineTo(posx + celldx, celldy * 2 + posy);
			mPath.lineTo(posx, celldy + posy);
			mPath.close();
			c.clipPath(mPath);

			Color.colorToHSV(color, hsvTmp);

			// Raises and then restores hsvTmp's value channel by 0.3 to get the two gradient ends.
			hsvTmp[2] += 0.3f;
			int c2 = Color.HSVToColor(hsvTmp);
			hsvTmp[2] -= 0.3f;
			int c1 = Color.HSVToColor(hsvTmp);

			paint.setShader(makeLinear((int) posx, (int) posy, (int) (posx
					+ celldx * 4), (int) (posy + celldy * 2), c1, c2));

			paint.setAlpha(alpha);
			c.drawPaint(paint);

			paint.setShader(null);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			paint.setAlpha(alpha);

			c.restore();

		}

		paint.setColor(frameColor);
		paint.setAlpha(alpha);
		paint.setAntiAlias(true);

		paint.setStrokeWidth(frameWidth);

		c.drawLine(posx, posy + celldy, posx + celldx, posy, paint);
		c.drawLine(posx + celldx, posy, posx + celldx * 3, posy, paint);
		c.drawLine(posx + celldx * 3, posy, posx + celldx * 4, posy + celldy,
				paint);
		c.drawLine(posx + celldx * 4, posy + celldy, posx + celldx * 3, posy
				+ celldy * 2, paint);
		c.drawLine(posx + celldx * 3, posy + celldy * 2, posx + celldx, posy
				+ celldy * 2, paint);
		c.drawLine(posx + celldx, posy + celldy * 2, posx, posy + celldy, paint);

		if (value >= 0) {
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
					bold ? Typeface.BOLD : Typeface.NORMAL));
			paint.setColor(Color.WHITE);
			paint.setAlpha(alpha);

			paint.setTextSize(textSize);
			Rect tr = new Rect();
			// The height of the string 20 gives the same vertical centre for every number.
			paint.getTextBounds("20", 0, 2, tr);
			float xt = posx + celldx * 2, yt = posy + celldy + tr.height() / 2f;
			paint.setTextAlign(Paint.Align.CENTER);
			c.drawText(String.format("%d", value), xt, yt, paint);
		} else if (value == -2) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			c.drawCircle(posx + celldx * 2, posy + celldy, celldx / 4, paint);
		}
	}

	/**
	 * Pipe-separated save of players and rules: green desc, blue desc, A or B for the side to
	 * move, the move value, victory condition, landmass, neighbouring and enemy territory rules,
	 * the move value again, and the two queues; fromString reads the second copy. Any exception
	 * yields an empty string.
	 */
	public String gameAsString() {
		String r = "";
		try {
			PlayerDesc desc1 = new PlayerDesc(playerA.isgreen(),
					playerA.type(), "", playerA.level);
			PlayerDesc desc2 = new PlayerDesc(playerB.isgreen(),
					playerB.type(), "", playerB.level);

			r = desc1.asString() + "|" + desc2.asString() + "|"
					+ (isPlayerATurn ? "A" : "B") + "|" + moveValue() + "|"
					+ victoryCondition + "|" + landmass + "|"
					+ neighboringTerritory + "|" + enemyTerritory + "|"
					+ moveValue() + "|" + arrayAsString(valuesGreen) + "|"
					+ arrayAsString(valuesBlue);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Board save: columns separated by ':', cells within a column by '.', each cell as
	 * value,isgreen; e.g. a column of two cells gives -1,false.5,true.
	 */
	public String fieldAsString() {
		StringBuilder sb = new StringBuilder();

		for (int x = 0; x < cx; x++) {
			if (x > 0)
				sb.append(":");

			for (int y = 0; y < cy; y++) {
				if (y > 0)
					sb.append(".");

				sb.append(state.field[x][y].value);
				sb.append(",");
				sb.append(state.field[x][y].isgreen);
			}
		}
		return sb.toString();
	}

	/**
	 * E.g. [3, 7, 12] gives 3:7:12.
	 */
	static public String arrayAsString(ArrayList<Integer> arr) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < arr.size(); x++) {
			if (x > 0)
				sb.append(":");
			sb.append(arr.get(x));
		}
		return sb.toString();
	}

	/**
	 * Inverse of arrayAsString; a piece that is not a number throws NumberFormatException.
	 */
	static public void arrayFromString(ArrayList<Integer> arr, String v) {
		arr.clear();
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(
				':');
		sp.setString(v);
		for (String sx : sp) {
			arr.add(Integer.parseInt(sx));
		}
	}

	/**
	 * Loads a board received for a network game: content is Base64 of deflate-compressed UTF-8
	 * text, inflated into a 512-byte buffer. Rows split on ';' and cells on ','; the board is
	 * resized to the row count and the first row's length. A non-empty gameInfo is Base64 text
	 * whose colon-separated fields four to seven set the rules. Turn and value come from the
	 * arguments, and everything is redrawn.
	 */
	public void fieldFromString(String content, int nextvalue, int nextTurnType,
			boolean yoursgreen, String gameInfo) throws Exception {
		nextValue = -1;
		storedNextValue = -1;
		isFinished = true;

		byte[] input = Base64.decode(content);

		// Decompress the bytes
		Inflater decompresser = new Inflater();
		decompresser.setInput(input);
		byte[] result = new byte[512];
		int resultLength;
		try {
			resultLength = decompresser.inflate(result);
		} finally {
			decompresser.end();
		}

		String from = new String(result, 0, resultLength, "UTF-8");

		Log.d("Proximity", "Field from string: " + from + " nextvalue="
				+ nextvalue);

		if (!gameInfo.equals("")) {
			gameInfo = new String(Base64.decode(gameInfo));

			Log.d("Proximity", "Game info: " + gameInfo);

			int idx0 = gameInfo.indexOf(':');
			int idx1 = gameInfo.indexOf(':', idx0 + 1);
			int idx2 = gameInfo.indexOf(':', idx1 + 1);
			int idx3 = gameInfo.indexOf(':', idx2 + 1);
			int idx4 = gameInfo.indexOf(':', idx3 + 1);
			int idx5 = gameInfo.indexOf(':', idx4 + 1);
			if (idx0 < 0 || idx1 < 0 || idx2 < 0 || idx3 < 0 || idx4 < 0
					|| idx5 < 0)
				throw new Exception("Wrong game info string");
			victoryCondition = Integer.parseInt(gameInfo.substring(idx2 + 1,
					idx3));
			landmass = Integer.parseInt(gameInfo.substring(idx3 + 1, idx4));
			neighboringTerritory = Integer.parseInt(gameInfo.substring(idx4 + 1,
					idx5));
			enemyTerritory = Integer.parseInt(gameInfo.substring(idx5 + 1));
		}

		ArrayList<String> rows = ConnectionService.splitStringByWS(from, ';');
		state.field = null;
		for (int y = 0; y < rows.size(); y++) {
			ArrayList<String> row = ConnectionService.splitStringByWS(
					rows.get(y), ',');
			for (int x = 0; x < row.size(); x++) {
				if (state.field == null) {
					state.initialize(row.size(), rows.size());
					cx = state.cx;
					cy = state.cy;
				}
				// A row longer than the first one rejects the string.
				if (x >= state.cx || y >= state.cy)
					throw new Exception("Wrong field string");

				state.field[x][y].value = Integer.parseInt(row.get(x));
				// Values above 20 belong to blue and lose 20: e.g. 25 becomes blue 5, 7 stays
				// green 7, and -1 reads as green.
				state.field[x][y].isgreen = state.field[x][y].value <= 20;
				if (!state.field[x][y].isgreen && state.field[x][y].value > 0)
					state.field[x][y].value -= 20;
				// store receive 0..20+ increment information of second player
				// reverse for defender and attacker

				boolean myisgreen = playerA.type != PlayerDesc.PLAYER_TYPE_NETWORK;
				
				// Green is taken as local when playerA is not a network player; if that disagrees
				// with yoursgreen every cell's colour is flipped.
				if ((yoursgreen != myisgreen))
					// reverse colors
					state.field[x][y].isgreen = !state.field[x][y].isgreen;
			}
		}

		this.isFinished = state.isFinish();

		processing = false;

		this.storedNextValue = -1;
		this.nextValue = nextvalue;
		this.isPlayerATurn = (nextTurnType == NEXT_TURN_A);

		if (this.currentPlayer().type == PlayerDesc.PLAYER_TYPE_NETWORK)
			owner.setWaitNetworkReaction();

		owner.setReadyStatus(1);
		Log.d("Proximity", "Field cx=" + state.cx + " cy=" + state.cy);

		renderField();
		renderButton();
		renderButtonBig();
		calcStats();
		notifyRepaint();
		nextMove();
	}

	/**
	 * Also reports finished when no value is left to place.
	 */
	public boolean isFinished() {
		return isFinished || (nextValue <= 0);
	}

	public Rect getFrameRect() {
		return rectField;
	}

	/**
	 * Restores a game saved by fieldAsString and gameAsString into the existing cx by cy board,
	 * rebuilding both players and writing their descriptions into gameSettings. Cells with a move
	 * in progress (-2) come back free, the turn, rules, move value and queues are read back, and
	 * the board and counters are redrawn. Malformed input throws.
	 */
	public void fromString(String from, String play, Proximity.Settings gameSettings)
			throws Exception {
		nextValue = -1;
		storedNextValue = -1;
		isFinished = true;

		if (from.equals("") || play.equals(""))
			throw new Exception("Invalid save state");

		Log.d("Proximity", "Restore field");

		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(
				':');
		sp.setString(from);

		int x = 0, y;
		for (String sx : sp) {
			TextUtils.SimpleStringSplitter spy = new TextUtils.SimpleStringSplitter(
					'.');
			spy.setString(sx);
			y = 0;

			// Extra columns or cells beyond the current size reject the save; fewer leave the
			// remaining cells as they were.
			if (x >= cx)
				throw new Exception("Invalid save state");

			for (String sy : spy) {
				if (y >= cy)
					throw new Exception("Invalid save state");

				int idx = sy.indexOf(',');
				if (idx < 0)
					throw new Exception("Invalid save state");

				state.field[x][y].value = Integer.parseInt(sy.substring(0, idx));
				state.field[x][y].isgreen = Boolean.parseBoolean(sy.substring(idx + 1));
				if (state.field[x][y].value == -2)
					state.field[x][y].value = -1;

				y++;
			}
			x++;
		}

		int idx0 = play.indexOf('|'); // player 1 desc
		int idx1 = play.indexOf('|', idx0 + 1); // player 2 desc
		int idx2 = play.indexOf('|', idx1 + 1); // current move a/b
		int idx3 = play.indexOf('|', idx2 + 1); // storedValue
		int idx4 = play.indexOf('|', idx3 + 1); // victory condition
		int idx5 = play.indexOf('|', idx4 + 1); // landmass
		int idx6 = play.indexOf('|', idx5 + 1); // neighboring territory
		int idx7 = play.indexOf('|', idx6 + 1); // enemy territory
		int idx8 = play.indexOf('|', idx7 + 1); // move value
		int idx9 = play.indexOf('|', idx8 + 1); // green queue

		if (idx0 < 0 || idx1 < 0 || idx2 < 0 || idx3 < 0 || idx4 < 0
				|| idx5 < 0 || idx6 < 0 || idx7 < 0 || idx8 < 0 || idx9 < 0)
			throw new Exception("Invalid save state");

		gameSettings.playerGreen = PlayerDesc.parsePlayerDesc(play.substring(0,
				idx0));
		gameSettings.playerBlue = PlayerDesc.parsePlayerDesc(play.substring(
				idx0 + 1, idx1));
		playerA = objectFromPlayerDesc(gameSettings.playerGreen);
		playerB = objectFromPlayerDesc(gameSettings.playerBlue);
		// Field three holds A or B; field four, the first move-value copy, is skipped.
		isPlayerATurn = play.substring(idx1 + 1, idx2).equals("A");
		victoryCondition = Integer.parseInt(play.substring(idx3 + 1, idx4));
		landmass = Integer.parseInt(play.substring(idx4 + 1, idx5));
		neighboringTerritory = Integer.parseInt(play.substring(idx5 + 1, idx6));
		enemyTerritory = Integer.parseInt(play.substring(idx6 + 1, idx7));
		storedNextValue = -1;
		isFinished = false;

		nextValue = Integer.parseInt(play.substring(idx7 + 1, idx8));

		arrayFromString(valuesGreen, play.substring(idx8 + 1, idx9));
		arrayFromString(valuesBlue, play.substring(idx9 + 1));

		renderField();
		isFinished = state.isFinish();
		calcStats();
		nextMove();

	}

	/**
	 * Zoom animator: every 5 ms it adds zoomStep to currentZoom, stops at 1 or maxZoomFactor and
	 * repaints; when idle it waits on itself for up to 500 ms, and doZoomIn or doZoomOut notify
	 * it. It loops until destroyed is set.
	 */
	protected class Mover extends BaseRunnable {
		@Override
		public void run() {
			try {
				while (!destroyed) {
					if (destroyed)
						break;
					if (zoomStep != 0f) {
						currentZoom += zoomStep;
						if (currentZoom < 1f) {
							currentZoom = 1f;
							zoomStep = 0f;
						}
						if (currentZoom > maxZoomFactor) {
							currentZoom = maxZoomFactor;
							zoomStep = 0f;
						}
						notifyRepaint();

						try {
							Thread.sleep(5);
							synchronized (this) {
							}
						} catch (Exception e) {
						}

					} else {
						try {
							synchronized (this) {
								wait(500);
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (Throwable e) {

			}
			thread = null;
		}
	}

	/**
	 * Fade animator for the move highlight and the helper; run is synchronized so it can wait on
	 * itself, and each wait releases the lock. Each active fade advances one step per 5 ms tick;
	 * with both idle it waits up to 500 ms. When the highlight reaches zero, the changed cells are
	 * cleared and nextMove is called at once.
	 */
	protected class Fader extends BaseRunnable {
		@Override
		synchronized public void run() {
			try {
				while (!destroyed) {
					if (destroyed)
						break;

					if (currMoveAlphaStep != 0f) {
						currMoveAlpha += currMoveAlphaStep;
						if (currMoveAlpha <= 0) {
							currMoveAlpha = 0f;
							currMoveAlphaStep = 0f;
							synchronized (currMoveCell) {
								currMoveCell.clear();
							}
							nextMove();
						}
						// Past 455 the step reverses and alpha drops to 255; the climb from 255 to
						// 455 is the hold at full strength.
						if (currMoveAlpha >= 255 + 200) {
							currMoveAlphaStep = -currMoveAlphaStep;
							currMoveAlpha = 255;
						}
						notifyRepaint();
						try {
							this.wait(5);
						} catch (Exception e) {
						}

					}

					if (helperAlphaStep != 0f) {
						helperAlpha += helperAlphaStep;
						if (helperAlpha <= 0) {
							helperAlpha = 0f;
							helperAlphaStep = 0f;
						}
						if (helperAlpha >= 255 + 200) {
							helperAlphaStep = helperAlphaStepM;
							helperAlpha = 255;
						}
						notifyRepaint();

						try {
							this.wait(5);
						} catch (Exception e) {
						}

					}

					if (currMoveAlphaStep == 0f && helperAlphaStep == 0f)
						try {
							this.wait(500);
						} catch (Exception e) {
						}
				}
			} catch (Throwable e) {

			}
			thread = null;
		}
	}

	/**
	 * A network peer is needed only when a ticket is stored and at least one player is of network
	 * type.
	 */
	public boolean isNetworkRequired() {
		return (!Proximity.getInstance().settings().ticket.equals("")
				&& ((playerA.type == PlayerDesc.PLAYER_TYPE_NETWORK) || (playerB.type == PlayerDesc.PLAYER_TYPE_NETWORK)));
	}
}
