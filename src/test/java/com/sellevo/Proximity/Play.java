/*
 * Plays the game screen as a user would and prepares saved state for the next start. Dialog
 * helpers click list rows and buttons; board helpers read Field and its FieldState through private
 * fields; tapCell, keysToCell and key send touch and key events to ProximityView; savedSignIn,
 * savedGame and board write the "Proximity" preferences before Host starts the app. tap and the
 * dialog helpers run the looper afterwards, while key leaves that to its caller.
 */
package com.sellevo.Proximity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sellevo.Proximity.logic.Field;
import com.sellevo.Proximity.logic.FieldState;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Drives a game the way a player does: taps and keys sent to the ProximityView. */
public class Play {
    /** Taps a row of the dialog's list and picks an item of the chooser it opens. */
    public static void chooseRow(int row, int item) {
        // The row click is expected to open a second dialog, whose item is then clicked.
        Host.list(Host.dialog()).performItemClick(null, row, row);
        Host.run(50);
        ((org.robolectric.shadows.ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(Host.dialog())).clickOnItem(item);
        Host.run(50);
    }

    public static void yes() {
        Host.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
    }

    public static ProximityView view(Proximity p) {
        return (ProximityView) p.findViewById(R.id.myview);
    }

    public static Field field(Proximity p) {
        return ReflectionHelpers.getField(view(p), "field");
    }

    public static FieldState state(Proximity p) {
        return field(p).state();
    }

    /**
     * True while the green side is to move.
     */
    public static boolean greenToMove(Proximity p) {
        return ReflectionHelpers.getField(field(p), "isPlayerATurn");
    }

    /**
     * Counts cells with a positive value; empty cells hold -1 and other markers are negative too.
     */
    public static int filled(Proximity p) {
        FieldState s = state(p);
        int n = 0;
        for (int x = 0; x < s.cx; x++)
            for (int y = 0; y < s.cy; y++)
                if (s.field[x][y].value > 0)
                    n++;
        return n;
    }

    /**
     * Scans column by column and returns the first cell holding -1, or null when none is empty.
     */
    public static int[] freeCell(Proximity p) {
        FieldState s = state(p);
        for (int x = 0; x < s.cx; x++)
            for (int y = 0; y < s.cy; y++)
                if (s.field[x][y].value == -1)
                    return new int[] {x, y};
        return null;
    }

    static void touch(Proximity p, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view(p).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void tap(Proximity p, float x, float y) {
        touch(p, MotionEvent.ACTION_DOWN, x, y);
        touch(p, MotionEvent.ACTION_UP, x, y);
        Host.run(100);
    }

    public static float zoom(Proximity p) {
        return ReflectionHelpers.getField(field(p), "currentZoom");
    }

    /** Taps the field, waits until it has zoomed in around the cell, then taps the cell, again if a tap is lost. */
    public static void tapCell(Proximity p, int cx, int cy) throws Exception {
        // Up to three attempts, each followed by up to 25 looper slices of 20 ms, stopping as soon
        // as the cell is no longer empty.
        for (int i = 0; i < 3 && state(p).field[cx][cy].value == -1; i++) {
            tapCellOnce(p, cx, cy);
            for (int j = 0; j < 25 && state(p).field[cx][cy].value == -1; j++)
                Host.run(20);
        }
    }

    static void tapCellOnce(Proximity p, int cx, int cy) throws Exception {
        Field f = field(p);
        float max = ReflectionHelpers.getField(f, "maxZoomFactor");
        // Before full zoom the first tap aims at the cell's rough place: x is left + dx × (3·cx +
        // 1.5), y is top + dy × (2·cy + 2) in even columns or + 1 in odd ones, so cell 2,1 is
        // aimed at left + 7.5·dx, top + 4·dy; then it waits up to 3 s for maximum zoom and 300 ms
        // more.
        if (zoom(p) < max) {
            int dx = ReflectionHelpers.getField(f, "cellDX");
            int dy = ReflectionHelpers.getField(f, "cellDY");
            int left = ReflectionHelpers.callInstanceMethod(f, "getFieldLeft");
            Rect rectField = ReflectionHelpers.getField(f, "rectField");
            tap(p, left + dx * (3 * cx + 1.5f), rectField.top + dy * (2 * cy + (cx % 2 == 0 ? 2 : 1)));
            Host.runUntil(3000, () -> zoom(p) == max);
            Host.run(300);
        }
        // The second tap uses the point found from the zoomed field itself rather than the rough
        // formula.
        float[] at = screenPointOf(p, cx, cy);
        tap(p, at[0], at[1]);
    }

    /** The centre of the screen points that the field maps to the cell. */
    static float[] screenPointOf(Proximity p, int cx, int cy) throws Exception {
        Field f = field(p);
        // Samples every second pixel of the field rectangle, asks cellByXY which cell it maps to
        // through the Message's arg1 and arg2, and averages the matching points; no match throws.
        Method cellByXY = Field.class.getDeclaredMethod("cellByXY", Message.class, float.class, float.class);
        cellByXY.setAccessible(true);
        Rect rectField = ReflectionHelpers.getField(f, "rectField");
        float sx = 0, sy = 0;
        int n = 0;
        for (int x = rectField.left; x < rectField.right; x += 2)
            for (int y = rectField.top; y < rectField.bottom; y += 2) {
                Message m = (Message) cellByXY.invoke(f, new Message(), x, y);
                if (m.arg1 == cx && m.arg2 == cy) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        if (n == 0)
            throw new AssertionError("cell " + cx + "," + cy + " is not on screen");
        return new float[] {sx / n, sy / n};
    }

    public static void key(Proximity p, int code) {
        view(p).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view(p).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    public static void keysToCell(Proximity p, int x, int y) {
        // Twelve left and up presses are enough to bring the cursor to 0,0 from any cell of a 10
        // by 12 board; then x right and y down presses reach the target, and centre selects it.
        for (int i = 0; i < 12; i++) {
            key(p, KeyEvent.KEYCODE_DPAD_LEFT);
            key(p, KeyEvent.KEYCODE_DPAD_UP);
        }
        for (int i = 0; i < x; i++)
            key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < y; i++)
            key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Green 1s on columns 0 to 4, blue on 5 to 9, all full but the last cell. */
    public static String nearlyFull(int blue) {
        // Only 9,11 stays empty, so one move ends the game; the blue value is the caller's choice.
        return board((x, y) -> x == 9 && y == 11 ? "-1,false" : x < 5 ? "1,true" : blue + ",false");
    }

    /** A sign-in kept from an earlier start. */
    public static void savedSignIn(String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Proximity", Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("password", password).putBoolean("login_ok", true).commit();
    }

    /** A saved game for the next start: a 10 by 12 board and the game line, as saveStatePrefs writes them. */
    public static void savedGame(String field, String game, int victoryCondition) {
        // The play view mode makes the next start open the game screen on this board.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Proximity", Context.MODE_PRIVATE);
        prefs.edit().putInt("view-mode", ProximityView.MODE_PLAY).putString("field", field).putString("game", game)
                .putInt("victory_condition", victoryCondition).commit();
    }

    /** A board of 10 by 12 built from a function of the cell giving "value,isgreen". */
    public static String board(java.util.function.BiFunction<Integer, Integer, String> cell) {
        // Columns are joined by ':' and the 12 cells of a column by '.', so a full board string
        // holds 9 colons and 110 dots.
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < 10; x++) {
            if (x > 0)
                sb.append(':');
            for (int y = 0; y < 12; y++) {
                if (y > 0)
                    sb.append('.');
                sb.append(cell.apply(x, y));
            }
        }
        return sb.toString();
    }
}
