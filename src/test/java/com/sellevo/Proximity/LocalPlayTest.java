/*
 * Plays games on one device through Proximity's own UI. Each test launches through Host.start,
 * which reruns prepare. Play taps cells, steers the cursor and fills the new-game dialog, while
 * reflection reads the field, its processing flag and the sound engine's players. End positions
 * come from a game saved through Play.savedGame before the launch, so a single move ends the game
 * and the end dialog can be checked for territory, armies and a draw. Sound is detected by looking
 * for a shadow MediaPlayer in the STARTED state.
 */
package com.sellevo.Proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellevo.Proximity.logic.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Games on one device: setup, hot-seat, phone AI, keys, the end, the saved game, options and exit. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayTest {
    private ActivityController<Proximity> controller;
    private Proximity p;

    private void start() {
        controller = Host.start();
        p = controller.get();
    }

    /** A new game of human against the given blue player (0 human, 1 phone easy, 2 phone normal). */
    private void newGameAgainst(int blue) {
        // Row 5 of the new-game dialog sets the blue player, and Play.yes confirms the dialog.
        start();
        Play.chooseRow(5, blue);
        Play.yes();
    }

    private void waitGreenTurn() {
        // Waits up to 10 s until green is to move and the field has stopped processing, so any
        // phone reply has finished before the next tap.
        Host.runUntil(10000, () -> Play.greenToMove(p) && !(boolean) ReflectionHelpers.getField(Play.field(p), "processing"));
    }

    private Object[] sounds() {
        // Two reflective steps: the activity's soundEngine, then that engine's mSounds array.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(p, "soundEngine"), "mSounds");
    }

    private boolean soundPlaying() {
        for (Object s : sounds()) {
            // Each sound holds its own MediaPlayer, and a player in STARTED is playing.
            ShadowMediaPlayer player = Shadow.extract(ReflectionHelpers.getField(s, "mediaPlayer"));
            if (player.getState() == ShadowMediaPlayer.State.STARTED)
                return true;
        }
        return false;
    }

    private Vibrator vibrator() {
        return (Vibrator) p.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void newGameChoosersReturnToTheDialogAndYesStartsThatGame() {
        start();
        // Each chooseRow sets one row and returns to the dialog, so the row's text can be read
        // back at once.
        Play.chooseRow(0, 1);
        assertEquals("Win condition / Most armies", Host.rows(Host.list(Host.dialog())).get(0));
        Play.chooseRow(1, 2);
        assertEquals("Landmass / Some", Host.rows(Host.list(Host.dialog())).get(1));
        Play.chooseRow(2, 2);
        Play.chooseRow(3, 1);
        assertEquals("Neighbouring territory / Weaken", Host.rows(Host.list(Host.dialog())).get(2));
        assertEquals("Enemy territory / Strengthen", Host.rows(Host.list(Host.dialog())).get(3));
        Play.chooseRow(5, 0);
        assertEquals("Blue player / Human: Player", Host.rows(Host.list(Host.dialog())).get(5));
        Play.yes();

        Field f = Play.field(p);
        assertEquals(Field.VICTORY_MOST_ARMIES, f.victoryCondition);
        assertEquals(Field.LANDMASS_SOME, f.landmass);
        assertEquals(Field.TERRITORY_WEAKEN, f.neighboringTerritory);
        assertEquals(Field.TERRITORY_STRENGTHEN, f.enemyTerritory);
        // 120 cells less 50 for the "Some" landmass gives 70 free cells before the first move.
        assertEquals(120 - 50, Play.state(p).freeCells());
        assertEquals(0, Play.filled(p));
    }

    @Test
    public void hotSeatTapZoomsInThenPlaysTheCellAndPassesTheTurn() throws Exception {
        newGameAgainst(0);
        boolean green = Play.greenToMove(p);
        int value = Play.field(p).moveValue();
        assertFalse(soundPlaying());
        java.util.concurrent.atomic.AtomicBoolean heard = new java.util.concurrent.atomic.AtomicBoolean();
        // Polls every millisecond from before the tap. A 200 ms sound could start and stop between
        // looper steps, which a single later check would miss.
        Thread listener = new Thread(() -> {
            while (!heard.get() && !Thread.currentThread().isInterrupted()) {
                heard.set(soundPlaying());
                java.util.concurrent.locks.LockSupport.parkNanos(1000000);
            }
        });
        listener.start();

        Play.tapCell(p, 4, 5);
        // The move lands asynchronously, so the test waits for a value above 0 before reading the
        // cell.
        Host.runUntil(2000, () -> Play.state(p).field[4][5].value > 0);

        // The placed army equals the moveValue read before the tap, and the cell takes the mover's
        // colour.
        assertEquals(value, Play.state(p).field[4][5].value);
        assertEquals(green, Play.state(p).field[4][5].isgreen);
        assertNotEquals(green, Play.greenToMove(p));
        // The vibrator shadow keeps the last duration, 40 ms for a move.
        assertEquals(40, shadowOf(vibrator()).getMilliseconds());
        Host.runUntil(2000, heard::get);
        listener.interrupt();
    }

    @Test
    public void pauseReleasesTheSoundsAndResumeLoadsThemAgain() {
        start();
        controller.pause();
        // Pausing must drop every sound's player. After resume, calling vibrateMove on its own
        // must start a sound again.
        for (Object s : sounds())
            assertNull(ReflectionHelpers.getField(s, "mediaPlayer"));
        controller.resume();
        p.vibrateMove();
        Host.runUntil(2000, this::soundPlaying);
    }

    @Test
    public void phoneAnswersEachHumanMove() throws Exception {
        newGameAgainst(2);
        waitGreenTurn();
        int before = Play.filled(p);
        int[] cell = Play.freeCell(p);
        Play.tapCell(p, cell[0], cell[1]);
        // The human move plus the phone's answer adds two cells. Green being to move again marks
        // the end of the phone's turn.
        Host.runUntil(10000, () -> Play.filled(p) == before + 2 && Play.greenToMove(p));
        // The blue player's logic object must report type 3 for the value 2 chosen on row 5.
        assertEquals(3, ((com.sellevo.Proximity.logic.Logic) ReflectionHelpers.getField(Play.field(p), "playerB")).type());
    }

    @Test
    public void dpadMovesTheCursorAndCentrePlaysTheCell() {
        newGameAgainst(0);
        // Moves the cursor with the d-pad, then presses centre.
        Play.keysToCell(p, 2, 1);
        Host.runUntil(2000, () -> Play.state(p).field[2][1].value > 0);
        assertEquals(1, Play.filled(p));
    }

    private String endGame(String board, String mover, int victory) {
        // The same win condition goes both into the game string and separately to Play.savedGame.
        Play.savedGame(board, "1:true::0|1:false::0|" + mover + "|5|" + victory + "|0|2|2|5||", victory);
        start();
        // The one move played here is expected to finish the saved board.
        Play.keysToCell(p, 9, 11);
        // Waits for a dialog that holds text_endcondition, not just for any dialog that is
        // showing.
        Host.runUntil(3000, () -> Host.dialog() != null && Host.dialog().isShowing()
                && Host.dialog().findViewById(R.id.text_endcondition) != null);
        return ((TextView) Host.dialog().findViewById(R.id.text_endcondition)).getText().toString();
    }

    @Test
    public void endOfGameShowsTheWinnerAndCloseLeadsToANewGame() {
        // Green wins on territory, 61 cells to 59, even though blue has far more armies (593 to
        // 65). The same board counted by armies gives blue the game in the next test.
        assertEquals("Green wins", endGame(Play.nearlyFull(10), "A", 0));
        AlertDialog end = Host.dialog();
        assertEquals("Human", ((TextView) end.findViewById(R.id.green_name)).getText().toString());
        assertEquals("Cells: 61", ((TextView) end.findViewById(R.id.green_cells_count)).getText().toString());
        assertEquals("Cells: 59", ((TextView) end.findViewById(R.id.blue_cells_count)).getText().toString());
        assertEquals("Armies: 65", ((TextView) end.findViewById(R.id.green_cells_army)).getText().toString());
        assertEquals("Armies: 593", ((TextView) end.findViewById(R.id.blue_cells_army)).getText().toString());
        assertTrue(((TextView) end.findViewById(R.id.text_time)).getText().toString().matches("\\d+:\\d\\d"));

        // Close (positive) leads back to the six-row new-game dialog.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        assertEquals(6, Host.rows(Host.list(Host.dialog())).size());

        Host.dialog().dismiss();
        // With the dialog dismissed, a tap on the finished board at 240,300 of the 480x800 screen
        // must open the new-game dialog again.
        Play.tap(p, 240, 300);
        Host.run(200);
        assertTrue(Host.dialog().isShowing());
        assertEquals(6, Host.rows(Host.list(Host.dialog())).size());
    }

    @Test
    public void mostArmiesCountsTheArmies() {
        assertEquals("Blue wins", endGame(Play.nearlyFull(10), "A", 1));
    }

    @Test
    public void equalTerritoryIsADraw() {
        assertEquals("Draw", endGame(Play.nearlyFull(20), "B", 0));
    }

    @Test
    public void pausedGameIsSavedAndTheNextStartGoesOnFromIt() {
        newGameAgainst(0);
        Play.keysToCell(p, 3, 3);
        // One move, then 300 ms more so that the move has settled before the pause saves it.
        Host.runUntil(2000, () -> Play.filled(p) == 1);
        Host.run(300);
        controller.pause();
        // The pause writes both strings into the "Proximity" shared preferences.
        SharedPreferences prefs = p.getSharedPreferences("Proximity", Context.MODE_PRIVATE);
        String field = prefs.getString("field", "");
        String game = prefs.getString("game", "");
        assertEquals(Play.field(p).fieldAsString(), field);
        // The game string must keep both players as they started, an A or B mover, six numbers and
        // two fields of digits and colons. The string itself is shown if the match fails.
        assertTrue(game, game.matches("1:true::0\\|1:false::0\\|[AB](\\|\\d+){6}\\|[\\d:]+\\|[\\d:]+"));
        // Destroyed so that the next start builds a new activity that can only restore from the
        // preferences.
        controller.stop().destroy();

        start();
        // The new launch restores both strings unchanged, and play then goes on to a second filled
        // cell.
        assertEquals(field, Play.field(p).fieldAsString());
        assertEquals(game, Play.field(p).gameAsString());
        Play.keysToCell(p, 6, 6);
        Host.runUntil(2000, () -> Play.filled(p) == 2);
    }

    @Test
    public void optionsAreShownReturnedAndApplied() {
        newGameAgainst(0);
        shadowOf(p).clickMenuItem(R.id.options);
        Intent intent = shadowOf(p).getNextStartedActivity();
        // Built from the recorded Intent, because the menu click only queued it.
        OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        // Vibration starts out on.
        assertTrue(((CheckBox) o.findViewById(R.id.use_vibrator)).isChecked());
        ((CheckBox) o.findViewById(R.id.use_vibrator)).setChecked(false);
        ((SeekBar) o.findViewById(R.id.sound_fx_volume)).setProgress(60);
        // Back finishes the options screen with its result, which is then handed to Proximity as
        // Android would return it.
        o.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(o.isFinishing());
        shadowOf(p).receiveResult(intent, Activity.RESULT_OK, shadowOf(o).getResultIntent());

        AudioManager audio = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        // 60% of the stream maximum in integer arithmetic. For example, a maximum of 15 gives 15 *
        // 60 / 100 = 9.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Records 7 ms first. If the move below vibrated, the shadow would read 40, so a 7 here
        // shows that vibration is off.
        vibrator().vibrate(7);
        Play.keysToCell(p, 1, 1);
        Host.runUntil(2000, () -> Play.filled(p) == 1);
        assertEquals(7, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void backAsksBeforeLeaving() {
        start();
        Host.dialog().dismiss();
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.run(100);
        assertEquals("Leave the game?", Host.message());
        // Negative keeps the activity running.
        Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(p.isFinishing());

        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.run(100);
        // Positive must finish the activity.
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertTrue(p.isFinishing());
    }
}
