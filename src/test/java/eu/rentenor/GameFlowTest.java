/*
 * Plays the game through the activity, as a player would, to check the score line's count-up, the
 * level-up and game-over dialogs and their buttons, the new-game and hint commands, the timed
 * mode's clock, the relaxed and plain modes, and that each mode's game in progress survives
 * closing the app. Most tests lay out a board with setBoard or setDead, act by drag, tap or menu
 * item, then step time with until or settle before checking the game's fields.
 */
package eu.rentenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.TextView;

import eu.bl.common.game.state.AppRegistry;
import eu.bl.common.graphics.Dialog2;
import eu.bl.common.social.SocialApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and 10 to 16: the score line, levels, the end of a game, modes and saving. */
public class GameFlowTest extends GameDriver {
    /** Touches the game-over dialog's button n (1 new game, 2 leaderboard, 3 back). */
    void button(int n) {
        // Button positions in cell units, scaled by 1.3333 into pixels: button 1 sits at 2.1 ×
        // 1.3333 cells across and 4.85 × 1.3333 cells down.
        float[][] at = { { 2.1f, 4.85f }, { 4.1f, 4.85f }, { 1.05f, 1.45f } };
        float x = view.layout.cellWidth * at[n - 1][0] * 1.3333f;
        float y = view.layout.cellHeight * at[n - 1][1] * 1.3333f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The dialog's third label: the counted bonus or the final score. */
    String count(Dialog2 dialog) {
        // The value is read from the dialog's label list, index 2.
        return dialog.labels.get(2).text;
    }

    @Test
    public void scoreLineCountsUpAndShowsLevelAndPhase() {
        play(0);
        JewelScoreLine line = view.scoreLine;
        // At level 1 of mode 0 the score line shows "1" and lights only the first phase jewel.
        assertEquals("1", line.shownText);
        assertEquals(255, line.jewelAlphas[0]);
        assertEquals(0, line.jewelAlphas[1]);
        view.stopTicker();
        Bitmap lit = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(lit));
        // Drawing before and after this call must differ, so the score line's look depends on
        // these targets.
        line.setTargets(game.score, 0, true);
        Bitmap dark = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(dark));
        assertFalse(lit.sameAs(dark));
        line.setTargets(4321, 2, false);
        view.currentTick = 2;
        // Each animate call adds the largest power of ten that fits in the remaining gap: from 0
        // to 4321 that is four steps of 1000, three of 100, two of 10 and one of 1.
        int[] expected = { 1000, 2000, 3000, 4000, 4100, 4200, 4300, 4310, 4320, 4321 };
        for (int value : expected) {
            line.animate(view);
            assertEquals(value, line.displayValue);
        }
        // Phase 2 lights the second jewel and leaves the third dark.
        assertEquals(255, line.jewelAlphas[1]);
        assertEquals(0, line.jewelAlphas[2]);
        view.currentTick = 3;
        // A target below the shown value leaves the shown value where it was.
        line.setTargets(0, 2, false);
        line.animate(view);
        assertEquals(4321, line.displayValue);
    }

    @Test
    public void fullLevelBarCountsTheBonusThenStartsTheNextLevel() {
        play(0);
        // Level 9 with the timer one short of the step means the next run fills the level bar.
        game.startLevel(9);
        runOfThreeReady();
        game.timer = game.timerStep - 1;
        int score = game.score;
        drag(50, 0, view.layout.cellHeight);
        // 1025 is the level-up dialog; music plays while it counts the bonus.
        until(1025);
        steps(20);
        assertTrue(activity.music.isPlaying());
        assertEquals(Integer.toString(view.bonusCounter), count(view.layout.upperLayout));
        settle();
        assertEquals(10, game.level);
        // Level 10 brings 8 colours, the same as the level table checked in RulesTest.
        assertEquals(8, game.colorCount);
        // At least 9000 more than before the move.
        assertTrue(game.score >= score + 9000);
        assertTrue(unlocked.contains("level10"));
        assertFalse(activity.music.isPlaying());
        // The level bar starts the new level empty.
        assertEquals(0, view.progressBar.shownValue);
    }

    @Test
    public void gameOverPaysTheRoundBonusAndItsButtonsWork() {
        play(0);
        // One unlocked achievement makes the round bonus nonzero.
        SocialApi.instance.unlockAchievement("first", 1);
        setBoard(DEAD);
        game.score = 500;
        // A dead board has no move, so the turn ends the game and opens the game-over dialog,
        // 1026.
        view.advanceTurn();
        until(1026);
        steps(2);
        // unlocked holds every unlock since launch, so its size is the number of bonuses: with
        // one, the final score is 500 + 1000 = 1500.
        int bonus = unlocked.size();
        assertTrue(bonus > 0);
        assertEquals(Integer.toString(500 + bonus * 1000), count(view.layout.lowerLayout));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(bonus + "x1000"));
        // The leaderboard opens over the game-over dialog, which stays open behind it.
        button(2);
        AlertDialog leaderboard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(leaderboard.isShowing());
        CharSequence scores = ((TextView) leaderboard.findViewById(android.R.id.message)).getText();
        assertTrue(scores.toString().contains(activity.getString(R.string.mode0) + ": " + (500 + bonus * 1000)));
        assertEquals(1026, view.boardState);
        leaderboard.dismiss();
        // New game from the dialog resets the score and deals a board with moves.
        button(1);
        settle();
        assertEquals(0, game.score);
        assertTrue(game.pendingSwaps.size() > 0);
        setBoard(DEAD);
        view.advanceTurn();
        until(1026);
        // The back button leaves the board for the title.
        button(3);
        assertNull(activity.board);
        assertTrue(activity.titleView.isShown());
    }

    @Test
    public void newGameCommandRestartsFromPlayAndFromADialog() {
        play(0);
        game.score = 700;
        game.timer = 50;
        view.updateProgressBars();
        shadowOf(activity).clickMenuItem(R.string.new_game);
        // From play, new game puts the board in state 512 at once.
        assertEquals(512, view.boardState);
        settle();
        assertEquals(0, game.score);
        assertEquals(0, view.progressBar.shownValue);
        setBoard(DEAD);
        view.advanceTurn();
        until(1026);
        // The same command works while the game-over dialog is open and restarts at level 1.
        shadowOf(activity).clickMenuItem(R.string.new_game);
        settle();
        assertTrue(game.pendingSwaps.size() > 0);
        assertEquals(1, game.level);
        runOfThreeReady();
        game.score = 300;
        // A swap without a match is still running when new game is chosen; the reset still ends
        // idle with a score of 0.
        drag(0, view.layout.cellWidth, 0);
        shadowOf(activity).clickMenuItem(R.string.new_game);
        settle();
        assertEquals(0, view.boardState);
        assertEquals(0, game.score);
    }

    @Test
    public void timedClockRunsRemovalsAddTimeAndRunningOutEnds() {
        play(5);
        int start = game.timeLeft;
        steps(30);
        // 30 ticks of 33 ms must take more than 20 from the clock.
        assertTrue(game.timeLeft < start - 20);
        game.timeLeft = 100;
        steps(1);
        assertEquals(game.timeLeft, view.timeBar.shownValue);
        // With 100 left the score line shows 100 / 30 = 3.
        assertEquals(game.timeLeft / 30, view.scoreLine.level);
        runOfThreeReady();
        int before = game.timeLeft;
        drag(50, 0, view.layout.cellHeight);
        settle();
        // Clearing a run adds at least 12 to the clock.
        assertTrue(game.timeLeft >= before + 12);
        game.timeLeft = 1;
        // Running out opens the game-over dialog with the clock at exactly 0.
        until(1026);
        assertEquals(0, game.timeLeft);
    }

    @Test
    public void timedBoardWithoutMovesReshufflesKeepingSpecialGems() throws Exception {
        play(5);
        // Cell 0 gets colour 1 with the 0x40 flame flag; the rest of DEAD has no move.
        setDead(0, 0x41);
        game.timeLeft = 1000;
        view.advanceTurn();
        assertTrue(texts().contains(activity.getString(R.string.no_moves)));
        // No moves in timed mode reshuffles in state 512 instead of ending the game.
        assertEquals(512, view.boardState);
        settle();
        int flames = 0;
        for (int cell : game.cells) {
            flames += (cell & 0x40) != 0 ? 1 : 0;
        }
        // The reshuffle keeps the single flame gem.
        assertEquals(1, flames);
        assertTrue(game.pendingSwaps.size() > 0);
    }

    @Test
    public void relaxedModeHalvesThePenaltyAndShowsNoLevel() {
        play(3);
        game.score = 1000;
        view.selectedHint = null;
        assertTrue(view.showHint());
        // Relaxed mode charges 250 for a hint at level 1, half of the 500 that mode 0 charges in
        // PlayTest.
        assertEquals(750, game.score);
        assertEquals("", view.scoreLine.shownText);
        // The badge pixel beside the board has relaxed mode's colour.
        assertEquals(0xff1e2a4a, backgroundAt(40 - view.layout.frameWidth, -view.layout.badgeHeight / 2));
    }

    @Test
    public void plainModeMakesNoSpecialGems() {
        play(4);
        // A run of four would make a flame gem in mode 0; in mode 4 no cell keeps any of the 0x1c0
        // special bits.
        setDead(56, 4, 57, 4, 58, 4, 51, 4);
        drag(51, 0, view.layout.cellHeight);
        settle();
        for (int cell : game.cells) {
            assertEquals(0, cell & 0x1c0);
        }
    }

    @Test
    public void gameInProgressSurvivesClosingTheApp() {
        play(0);
        runOfThreeReady();
        game.score = 1234;
        int[] cells = game.cells.clone();
        // Pausing saves mode 0; a fresh board in the registry then proves the game comes back from
        // the file.
        controller.pause().stop().destroy();
        AppRegistry.board = new JewelBoard(8, 8);
        activity = Robolectric.buildActivity(JewelGameActivity.class).setup().get();
        choose(0);
        assertEquals(1234, game.score);
        assertTrue(java.util.Arrays.equals(cells, game.cells));
        // The loaded board does not deal again as a new game does, so the score holds.
        steps(70);
        assertEquals(1234, game.score);
        activity.onBackPressed();
        play(3);
        game.score = 2750;
        SocialApi.instance.unlockAchievement("first", 1);
        // The mode 3 game is saved unsettled, so its score is not submitted and its bonus stays
        // for later.
        activity.onBackPressed();
        choose(4);
        assertEquals(0, game.score);
        // Mode 4 starts fresh while mode 3's 2750 is still not its best.
        assertEquals(0, SocialApi.instance.getBestScore(3));
        activity.onBackPressed();
        choose(3);
        assertEquals(2750, game.score);
        // The restored mode 3 game still has its one bonus.
        assertEquals(1, SocialApi.instance.getBonusCount());
    }
}
