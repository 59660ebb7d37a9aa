/*
 * Calls the board rules straight on a laid-out board with the view as parent: filling a level,
 * wouldMatch, scoring runs in one resolve pass, the special gems that long and crossing runs leave
 * and what flame, line and colour-0 gems clear, the move penalty, the level table, the timed
 * mode's clock, the round bonus, and save and load. Colours sit in the low four bits; 0x40, 0x80
 * and 0x100 mark special gems.
 */
package eu.rentenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import eu.bl.common.social.SocialApi;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** The board rules, called directly on a laid-out board with the view as parent. */
public class RulesTest extends GameDriver {
    /** One resolve pass starting from the given combo. */
    void pass(int combo) {
        // Sets the chain count and clears playTotal, the count of cleared cells, so each check
        // sees only this pass.
        game.combo = combo;
        game.playTotal = 0;
        game.resolveBoard(view);
    }

    int count(IntPredicate test) {
        int n = 0;
        for (int cell : game.cells) {
            n += test.test(cell) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fillBoardHasNoRunAMoveAndOnlyTheLevelsColours() {
        play(0);
        int[] levels = { 1, 4, 7, 10 };
        for (int seed = 0; seed < 24; seed++) {
            // 24 seeds over four levels; every fill must use the level's colours only, hold no run
            // and have a move.
            game.rng.setSeed(seed);
            game.startLevel(levels[seed % 4]);
            assertTrue(game.pendingSwaps.size() > 0);
            for (int i = 0; i < 64; i++) {
                int c = game.cells[i];
                boolean known = false;
                for (int k = 0; k < game.colorCount; k++) {
                    known |= game.colorMap[k] == c;
                }
                assertTrue("seed " + seed + " cell " + i, known);
                assertFalse(i % 8 < 6 && c == game.cells[i + 1] && c == game.cells[i + 2]);
                assertFalse(i < 48 && c == game.cells[i + 8] && c == game.cells[i + 16]);
            }
        }
    }

    @Test
    public void wouldMatchNeedsAPairInLineThatMakesARunOrHasColourZero() {
        play(0);
        // Cells 0, 1 and 7 get colour 0; DEAD has no other move.
        setDead(0, 0, 1, 0, 7, 0);
        assertTrue(game.pendingSwaps.size() > 0);
        // Out-of-range cells, a cell with itself, diagonals and a row wrap never match.
        assertFalse(game.wouldMatch(-1, 8));
        assertFalse(game.wouldMatch(8, -1));
        assertFalse(game.wouldMatch(7, 7));
        assertFalse(game.wouldMatch(0, 9));   // diagonal
        assertFalse(game.wouldMatch(7, 8));   // next index, but the next row
        assertFalse(game.wouldMatch(0, 1));   // two colour-0 gems
        // A colour-0 gem matches its neighbour 8, either way round, and the move list holds pairs
        // in the same column far apart.
        assertTrue(game.wouldMatch(0, 8));
        assertTrue(game.wouldMatch(8, 0));
        assertTrue(game.wouldMatch(7, 63));   // same column, far apart

        // With no changes DEAD has no move at all.
        setDead();
        assertTrue(game.pendingSwaps.isEmpty());
        assertFalse(game.wouldMatch(0, 1));
        runOfThreeReady();
        assertTrue(game.wouldMatch(50, 58));
        assertTrue(game.wouldMatch(58, 50));
        assertFalse(game.wouldMatch(58, 59));
        // Cells 40 and 48 above 56 are 4s: moving 57's 4 into 56 makes a column of three.
        setDead(40, 4, 48, 4, 57, 4);
        assertTrue(game.wouldMatch(56, 57));
        assertFalse(game.wouldMatch(57, 58));
        // Equal colours never match, even on a board that already holds a run.
        setDead(56, 4, 57, 4, 58, 4);
        assertFalse(game.wouldMatch(0, 3));
    }

    @Test
    public void runsScoreByLengthLevelAndComboInOnePass() throws Exception {
        play(0);
        game.level = 1;
        setDead(56, 4, 57, 4, 58, 4);
        game.score = 0;
        pass(0);
        // A run of three at level 1 scores 10.
        assertEquals(10, game.score);

        // A run of three across and one down at cells 0, 8 and 16; both in one pass score 70, not
        // 20.
        setDead(61, 4, 62, 4, 63, 4, 0, 5, 8, 5, 16, 5);
        game.score = 0;
        pass(0);
        assertEquals(10 + 10 + 50, game.score);

        // A run of 5 at level 2 in the second pass of a chain; it leaves one colour-0 gem.
        game.level = 2;
        setDead(56, 4, 57, 4, 58, 4, 59, 4, 60, 4);
        game.score = 0;
        pass(1);
        assertEquals(2, game.combo);
        // (5 × 10 − 25 + 2 × 5) × 2 = 70: length 5, level 2, doubled by the chain count of 2.
        assertEquals((5 * 10 - 25 + 2 * 5) * 2, game.score);
        assertTrue(texts().contains("x2"));
        // The run of five leaves one colour-0 gem within the run.
        assertEquals(1, count(c -> (c & 0xf) == 0));
        int zero = 56;
        while ((game.cells[zero] & 0xf) != 0) {
            zero++;
        }
        assertTrue(zero <= 59);
    }

    @Test
    public void longAndCrossingRunsLeaveSpecialsInPlace() throws Exception {
        play(0);
        setDead(56, 4, 57, 4, 58, 4, 59, 4);
        pass(0);
        // A run of four leaves one flame gem of the run's colour inside the run.
        assertEquals(1, count(c -> (c & 0x40) != 0));
        int flame = 56;
        while ((game.cells[flame] & 0x40) == 0) {
            flame++;
        }
        assertTrue(flame <= 59);
        assertEquals(4 | 0x40, game.cells[flame]);

        // Row 7 and column 0 cross at cell 56.
        setDead(56, 4, 57, 4, 58, 4, 48, 4, 40, 4);
        pass(0);
        assertEquals(4, game.cells[56] & 0xf);
        assertTrue((game.cells[56] & 0x180) != 0);
        assertEquals(1, count(c -> (c & 0x1c0) != 0));
        assertTrue(played(4));

        // Mode 4 leaves no special gems at all.
        game.mode = 4;
        setDead(56, 4, 57, 4, 58, 4, 59, 4);
        pass(0);
        assertEquals(0, count(c -> (c & 0x1c0) != 0));
    }

    @Test
    public void flameAndLineGemsInARunClearTheirBlockRowOrColumn() throws Exception {
        play(0);
        // Row 3, columns 2-4, the flame in the middle at cell 27.
        setDead(26, 4, 27, 4 | 0x40, 28, 4);
        game.score = 0;
        assertFalse(played(1));
        pass(0);
        assertEquals(9, game.playTotal);
        assertEquals(10 + 6 * 5, game.score);
        assertTrue(played(1));

        assertFalse(played(3));
        // 0x100 clears all 8 cells of row 3 and marks lightningTimes at 8 + row.
        setDead(26, 4, 27, 4 | 0x100, 28, 4);
        pass(0);
        assertEquals(8, game.playTotal);
        assertTrue(view.lightningTimes[8 + 3] != 0);
        assertTrue(played(3));

        // 0x80 clears column 3: its 8 cells plus the run's two cells outside the column, marking
        // lightningTimes at the column.
        setDead(26, 4, 27, 4 | 0x80, 28, 4);
        pass(0);
        assertEquals(8 + 2, game.playTotal);
        assertTrue(view.lightningTimes[3] != 0);
    }

    @Test
    public void colourZeroSwapClearsTheNeighboursColour() throws Exception {
        play(0);
        setDead(27, 0);   // its neighbour 28 has colour 2, on 22 cells of the board
        game.score = 0;
        game.combo = 0;
        // trySwap exchanges the two cells, so the colour-0 gem moves to 28.
        assertTrue(game.trySwap(view, 27, 28));
        assertEquals(0, game.cells[28]);
        assertEquals(2, game.cells[27]);
        game.playTotal = 0;
        game.resolveBoard(view);
        // All 22 colour-2 gems go at 5 each, plus the colour-0 gem, with sound 5.
        assertEquals(22 + 1, game.playTotal);
        assertEquals(22 * 5, game.score);
        assertTrue(played(5));
    }

    @Test
    public void movePenaltyDependsOnLevelAndModeAndCutsTheTimer() {
        play(0);
        game.startLevel(1);
        game.moves = 4;
        game.score = 2000;
        game.timer = 50;
        // At level 1 the penalty is 500, moves goes up by one and the timer drops by timerStep /
        // 10, here 90 / 10 = 9.
        game.applyMovePenalty(view);
        assertEquals(1500, game.score);
        assertEquals(5, game.moves);
        assertEquals(50 - 90 / 10, game.timer);
        game.score = 300;
        game.timer = 5;
        // Score and timer stop at 0.
        game.applyMovePenalty(view);
        assertEquals(0, game.score);
        assertEquals(0, game.timer);

        game.startLevel(3);
        game.score = 2000;
        game.applyMovePenalty(view);
        // Level 3 costs 800; mode 3 then halves it to 400.
        assertEquals(1200, game.score);
        assertEquals(0, game.timer);
        game.mode = 3;
        game.applyMovePenalty(view);
        assertEquals(800, game.score);
    }

    @Test
    public void levelsSetColoursAndTimerStepAndAdvanceWithAPayment() {
        play(0);
        // Each row is level, colour count and timer step.
        int[][] expected = { { 1, 5, 90 }, { 3, 5, 230 }, { 4, 6, 300 }, { 5, 6, 300 },
                { 6, 6, 330 }, { 7, 7, 360 }, { 9, 7, 420 }, { 10, 8, 450 }, { 13, 8, 540 } };
        for (int[] row : expected) {
            game.startLevel(row[0]);
            assertEquals("level " + row[0], row[1], game.colorCount);
            assertEquals("level " + row[0], row[2], game.timerStep);
        }
        game.startLevel(3);
        game.score = 100;
        game.timer = 40;
        // A level of -1 moves on to the next level, 4, paying 3000 here and emptying the timer.
        game.startLevel(-1);
        assertEquals(4, game.level);
        assertEquals(3100, game.score);
        assertEquals(6, game.colorCount);
        assertEquals(0, game.timer);
    }

    @Test
    public void clockTicksEvery33MsAndStopsAtZero() {
        play(5);
        view.stopTicker();
        game.moves = 0;
        game.timeLeft = 1000;
        long start = SystemClock.uptimeMillis();
        game.lastTickMillis = start;
        ShadowSystemClock.advanceBy(Duration.ofMillis(70));
        // 70 ms is two ticks of 33 ms with 4 ms carried in lastTickMillis.
        game.updateTimer(view);
        assertEquals(998, game.timeLeft);
        ShadowSystemClock.advanceBy(Duration.ofMillis(29));   // 4 ms carried make one more tick
        game.updateTimer(view);
        assertEquals(997, game.timeLeft);
        // After three ticks lastTickMillis is start + 3 × 33 = start + 99.
        assertEquals(start + 99, game.lastTickMillis);

        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // A 500 ms gap counts one tick and resets lastTickMillis to now.
        game.updateTimer(view);
        assertEquals(996, game.timeLeft);
        assertEquals(SystemClock.uptimeMillis(), game.lastTickMillis);

        game.timeLeft = 1;
        ShadowSystemClock.advanceBy(Duration.ofMillis(99));
        game.updateTimer(view);
        assertEquals(0, game.timeLeft);

        // With moves at -1 the clock is set to 2700.
        game.moves = -1;
        game.timeLeft = 5;
        ShadowSystemClock.advanceBy(Duration.ofMillis(70));
        game.updateTimer(view);
        assertEquals(2700, game.timeLeft);
    }

    @Test
    public void roundBonusPaysOncePerBonusPhase() {
        play(0);
        SocialApi.instance.getBonusCount();
        SocialApi.instance.unlockAchievement("a", 1);
        SocialApi.instance.unlockAchievement("b", 1);
        game.moves = 3;
        game.phase = 1;
        game.score = 500;
        // Two bonuses pay 2 × 1000 and the call returns their count.
        assertEquals(2, game.collectRoundBonus());
        assertEquals(2500, game.score);
        SocialApi.instance.unlockAchievement("c", 1);
        // A second call in the same phase returns -1 and pays nothing.
        assertEquals(-1, game.collectRoundBonus());
        assertEquals(2500, game.score);
    }

    @Test
    public void saveAndLoadRestoreTheGameAndRefuseAnotherType() {
        play(0);
        game.startLevel(4);
        game.cells[5] = 3 | 0x40;
        game.score = 4321;
        game.timer = 77;
        int[] cells = game.cells.clone();
        ByteBuffer data = ByteBuffer.allocate(1024);
        game.save(data);
        // Draws taken after the save must come again after the load, so the generator's state is
        // saved too.
        int draw1 = game.rng.nextInt(1000);
        int draw2 = game.rng.nextInt(1000);

        game.startLevel(1);
        game.score = 1;
        game.timer = 2;
        data.flip();
        assertTrue(game.load(data));
        assertEquals(java.util.Arrays.toString(cells), java.util.Arrays.toString(game.cells));
        assertEquals(4321, game.score);
        assertEquals(4, game.level);
        assertEquals(77, game.timer);
        assertEquals(draw1, game.rng.nextInt(1000));
        assertEquals(draw2, game.rng.nextInt(1000));

        // A wrong type id in the first int makes load refuse and leave the game as it was.
        data.putInt(0, game.typeId + 1);
        data.rewind();
        game.startLevel(2);
        game.score = 9;
        int[] before = game.cells.clone();
        assertFalse(game.load(data));
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(game.cells));
        assertEquals(9, game.score);
        assertEquals(2, game.level);
    }
}
