/*
 * Checks how one board is played through touch input and time: dealing a new game, swaps that
 * match or slide back, drags past the edge or below the swipe threshold, two-tap selection, a run
 * of four making a flame gem, the idle hint pulse, the hint command's penalty and the background's
 * frame and mode badges. Sounds are checked through played, texts through texts and redraws
 * through dirtyArea.
 */
package eu.rentenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import eu.bl.common.graphics.GraphicsResources;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 2 to 5, 8, 9, 16 and 17: playing one board. */
public class PlayTest extends GameDriver {
    /** The area the cell asks to have redrawn now. */
    Rect dirtyArea(int cell) {
        // The rect starts inverted (left past right) so that the cell's area is what
        // computeDirtyRect puts in it.
        Rect dirty = new Rect(view.getWidth(), view.getHeight(), 0, 0);
        view.tiles[cell].computeDirtyRect(dirty, view.currentTick);
        return dirty;
    }

    @Test
    public void newGameDropsInFiveColoursWithAMoveAndNoRun() throws Exception {
        // choose without waiting, to see the board while it drops in.
        choose(0);
        steps(5);
        assertTrue(texts().contains(activity.getString(R.string.game_start)));
        for (JewelCell cell : view.tiles) {
            // settled holds a tile still while it is on its way in: none has landed yet.
            assertTrue(cell.settled);
        }
        steps(65);
        // A new game at level 1 uses 5 colours; every cell must be one of colorMap's first five.
        assertEquals(5, game.colorCount);
        Set<Integer> colours = new HashSet<Integer>();
        for (int i = 0; i < 64; i++) {
            colours.add(game.cells[i]);
            // No run of three across (columns up to 5) or down (rows up to 5).
            if (i % 8 < 6) {
                assertFalse(game.cells[i] == game.cells[i + 1] && game.cells[i] == game.cells[i + 2]);
            }
            if (i < 48) {
                assertFalse(game.cells[i] == game.cells[i + 8] && game.cells[i] == game.cells[i + 16]);
            }
        }
        for (int i = 0; i < 5; i++) {
            colours.remove(game.colorMap[i]);
        }
        assertTrue(colours.isEmpty());
        assertTrue(game.pendingSwaps.size() > 0);
        assertNotNull(view.selectedHint);
    }

    @Test
    public void dragOntoAMatchSwapsAndResolves() throws Exception {
        play(0);
        runOfThreeReady();
        // Dragging cell 50 down one cell onto 58 completes the run of 4s in row 7.
        drag(50, 0, view.layout.cellHeight);
        // State 2 is the swap that matches.
        assertEquals(2, view.boardState);
        // The redraw area reaches past the tile's bottom by the drag offset, so the moved tile
        // leaves no trail.
        assertTrue(dirtyArea(50).bottom >= view.tiles[50].y + view.layout.cellHeight + view.swipeState.offset);
        settle();
        assertTrue(game.score >= 10);
        assertTrue(played(9));
        // The cleared run fills the level bar, which shows the timer at once.
        assertTrue(game.timer > 0);
        assertEquals(game.timer, view.progressBar.shownValue);
        for (int cell : game.cells) {
            // No cell is left at colour value 0xf once the board is idle.
            assertTrue((cell & 0xf) != 0xf);
        }
    }

    @Test
    public void dragWithoutAMatchSlidesBack() throws Exception {
        play(0);
        runOfThreeReady();
        drag(0, view.layout.cellWidth, 0);
        // State 1 is a swap that finds no match and slides back, with sound 8.
        assertEquals(1, view.boardState);
        assertTrue(dirtyArea(0).right >= view.tiles[0].x + view.layout.cellWidth + view.swipeState.offset);
        assertTrue(played(8));
        settle();
        assertEquals(0, view.swipeState.offset);
        assertEquals(1, game.cells[0]);
        assertEquals(0, game.score);
    }

    @Test
    public void dragOverTheEdgeOnlyWobbles() throws Exception {
        play(0);
        runOfThreeReady();
        // Actions 0, 2 and 1 are MotionEvent's down, move and up.
        touch(0, centreX(56), centreY(56));
        touch(2, centreX(56) - view.layout.cellWidth, centreY(56));
        // Cell 56 has no left neighbour, so the offset stops at slideLimit and plays sound 7.
        assertEquals(-view.slideLimit, view.swipeState.offset);
        assertTrue(played(7));
        touch(1, centreX(56) - view.layout.cellWidth, centreY(56));
        // No swap is tried, so the slide-back sound does not play.
        assertFalse(played(8));
        settle();
        assertEquals(4, game.cells[56]);
    }

    @Test
    public void dragCommitsFromHalfACell() throws Exception {
        play(0);
        runOfThreeReady();
        // One pixel short of the threshold the tile slides back and cell 50 stays selected.
        drag(50, 0, view.swipeThreshold - 1);
        assertEquals(1, view.boardState);
        assertFalse(played(8));
        settle();
        assertEquals(50, view.swipeState.pendingCell);
        // A tap on the selected cell clears the selection; a drag of exactly the threshold then
        // swaps.
        tap(50);
        drag(50, 0, view.swipeThreshold);
        assertEquals(2, view.boardState);
    }

    @Test
    public void twoTapsSelectThenSwap() throws Exception {
        play(0);
        runOfThreeReady();
        tap(50);
        assertEquals(50, view.swipeState.pendingCell);
        steps(1);
        // A second tap on a neighbour swaps with the selected cell.
        tap(58);
        assertEquals(2, view.boardState);
        settle();
        assertTrue(game.score >= 10);
    }

    @Test
    public void runOfFourResolvesIntoAFlameGemAndRefills() throws Exception {
        play(0);
        // Row 7 reads 4 4 4 with a 4 above cell 59: moving it down makes a run of four.
        setDead(56, 4, 57, 4, 58, 4, 51, 4);
        drag(51, 0, view.layout.cellHeight);
        settle();
        // Sound 2 marks the flame gem being made.
        assertTrue(played(2));
        int flames = 0;
        for (int cell : game.cells) {
            flames += (cell & 0x40) != 0 ? 1 : 0;
            assertTrue((cell & 0xf) != 0xf);
        }
        assertEquals(1, flames);
        assertTrue(game.score >= 20);
    }

    @Test
    public void idleBoardPulsesAHintedJewel() throws Exception {
        play(0);
        tap(0);
        steps(1);
        // After 19 seconds idle no jewel is hinted; after 21 one pulses with tile mode 3.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(-1, view.hintIndex);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view.hintIndex >= 0);
        assertEquals(3, view.tiles[view.hintIndex].mode);
    }

    @Test
    public void hintCommandShowsASwapAndCostsThePenalty() throws Exception {
        play(0);
        view.selectedHint = null;
        game.score = 1500;
        shadowOf(activity).clickMenuItem(R.string.hint);
        assertNotNull(view.selectedHint);
        // The hint is held as a swap in the rect's width and height, and it must make a match.
        assertTrue(game.wouldMatch(view.selectedHint.width, view.selectedHint.height));
        // The hint costs 500 at level 1 in mode 0.
        assertEquals(1000, game.score);
    }

    @Test
    public void backgroundShowsFrameAndTheModesBadges() throws Exception {
        play(5);
        BitmapDrawable drawable = (BitmapDrawable) activity.findViewById(R.id.background_holder).getBackground();
        // The holder's background is the same bitmap object the graphics resources composed.
        assertTrue(drawable.getBitmap() == GraphicsResources.instance.background);
        JewelTheme theme = view.layout;
        assertEquals(0xff2060c0, backgroundAt(40 - theme.frameWidth, -theme.badgeHeight / 2));
        assertEquals(0xffd8d8d8, backgroundAt(theme.totalWidth + theme.frameWidth - 40, -theme.badgeHeight / 2));
        assertEquals(0xff3a3020, backgroundAt(-theme.frameWidth / 2, 200));
        assertEquals(0xffc0a060, backgroundAt(200, theme.totalHeight + 2));
    }
}
