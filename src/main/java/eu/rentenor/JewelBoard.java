/*
 * Runs the state of a match-three game on an 8×8 board, with each gem packed in an int: the low
 * nibble is its color, 0 is an empty-color gem, 0xf means marked for removal, and higher bits mark
 * special gems. startGame seeds the generator, shuffles colorMap and calls startLevel, which fills
 * a board that has at least one legal swap. A player swap goes through trySwap, which checks it
 * with wouldMatch on the boardCopy scratch array and commits it. resolveBoard then runs once per
 * cascade step: it marks runs or a color clear, chains special gems, scores, and drops gems, until
 * no match is left; it then rebuilds the swap list and reports achievements. save and load must
 * keep the same field order.
 */
package eu.rentenor;

import android.os.SystemClock;

import eu.bl.common.base.AppHolder;
import eu.bl.common.base.RandomSource;
import eu.bl.common.social.SocialApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class JewelBoard extends eu.bl.common.game.BaseGame
{
    private static final String[] SWEEP_IDS =
    {
        "sweep1", "sweep2", "sweep3"
    };
    private static final String[] EASY_IDS =
    {
        "easy1", "hard1"
    };
    private static final String[] PLAY_IDS =
    {
        "play10k", "play100k", "play1000k", "play10000k"
    };
    private static final String[] CASCADE_IDS =
    {
        "cascade4", "cascade6", "cascade8", "cascade10"
    };
    
    public JewelBoard(int sizeX, int sizeY)
    {
        super(sizeX, sizeY);
        typeId = 101;
    }

    /// Various game phases
    static final int PHASE_PLAY = 0;
    static final int PHASE_BONUS = 1;

    /**
     * Special-gem bits sit above the color nibble; markCell also sets 2048 or 4096 to record which
     * effect removed a cell, and dropCell uses 0x1800 (both of those) as a carried marker.
     */
    static final int LIGHTNING_FLAMES = 0x40;
    static final int LIGHTNING_HORIZONTAL = 0x80;
    static final int LIGHTNING_VERTICAL = 0x100;
    static final int MERGED_JEWEL = LIGHTNING_FLAMES | LIGHTNING_HORIZONTAL | LIGHTNING_VERTICAL;
    /**
     * Stays -1 until startLevel runs, so submitScore ignores a board that was never started.
     */
    int level = -1;
    int moves;
    int phase;
    int colorCount;
    int score;
    int timer;
    int timerStep;
    int combo;
    int timeLeft;
    RandomSource rng = new RandomSource();
    /**
     * Row-major board: index = row * 8 + column, with column = index % 8 and row = index / 8.
     */
    int[] cells = new int[64];
    /**
     * Marks from horizontal runs go in snapshotA and from vertical runs in snapshotB, so that
     * spreadMerges can find cells hit by both.
     */
    int[] snapshotA = new int[64];
    int[] snapshotB = new int[64];
    long lastTickMillis;
    int[] spare = new int[8];
    int specialCount;
    int matchCount;
    int playTotal;
    int collected1000;
    int collected10000;
    int collected100;
    int colorMask;
    int maxCascade;
    /**
     * Legal swaps found by the last buildSwapList; swapPool keeps the spent entries for reuse, so
     * rebuilding allocates nothing once the pool is large enough.
     */
    public ArrayList<Size> pendingSwaps = new ArrayList<Size>();
    ArrayList<Size> swapPool = new ArrayList<Size>();
    /**
     * Set by applySwap when a real swap involves an empty-color gem: selectedCell is where the
     * empty gem lands and clearColor is the other gem's color. resolveBoard consumes both and
     * resets them.
     */
    int selectedCell = -1;
    int clearColor = 0;
    /**
     * Scratch copy of cells, shared by the swap simulation in wouldMatch and by spreadMerges. Each
     * of them refills it before use.
     */
    int[] boardCopy = new int[64];
    /**
     * dropCell reads slots 0..7 as per-column counters of newly spawned gems, which set the spawn
     * offset of each new gem.
     */
    int[] dropCounts = new int[16];
    int[] tileState = new int[96];
    /**
     * Shuffled by startGame; maps the color indices 1..colorCount that fillBoard draws to the
     * color codes stored in cells.
     */
    int[] colorMap = new int[8];

    /**
     * Ends the bonus phase set by startGame; outside that phase it does nothing and returns -1. It
     * adds 1000 points for each bonus the social API reports and returns that count.
     */
    public int collectRoundBonus()
    {
        if (phase != PHASE_BONUS)
            return -1;

        phase = PHASE_PLAY;
        // The achievement needs a game with no counted moves, outside mode 3, that ended with no
        // legal swaps left or with the clock at zero.
        if (moves == 0 && mode != 3 && (pendingSwaps.size() == 0 || timeLeft == 0))
            SocialApi.instance.progressAchievement("easy2", 1);

        int remaining = SocialApi.instance.getBonusCount();
        score += remaining * 1000;
        return remaining;
    }

    @Override
    public void submitScore()
    {
        // level > 0 excludes the initial -1, and score > 0 skips empty games.
        if (leaderboardId >= 0 && score > 0 && level > 0)
            SocialApi.instance.submitScore(leaderboardId, score, level);
    }

    public int getTimeLimit()
    {
        return 2700;
    }

    @Override
    public boolean save(ByteBuffer data)
    {
        // Field order here must match load exactly, because both read and write the buffer in
        // sequence with no tags.
        super.save(data);
        rng.save(data);
        // Masking keeps the color and special-gem bits and drops the 2048/4096/0x1800 removal
        // markers, which only matter while a cascade is being resolved.
        for (int i = 0; i < cells.length; ++i)
            data.putInt(cells[i] & (MERGED_JEWEL | 0xf));
        for (int i = 0; i < colorMap.length; ++i)
            data.putInt(colorMap[i]);
        data.putInt(moves);
        data.putInt(phase);
        data.putInt(level);
        data.putInt(colorCount);
        data.putInt(score);
        data.putInt(timer);
        data.putInt(timerStep);
        data.putInt(combo);
        data.putInt(timeLeft);
        data.putInt(playTotal);
        data.putInt(collected1000);
        data.putInt(collected10000);
        data.putInt(collected100);
        data.putInt(colorMask);
        data.putInt(maxCascade);
        return true;
    }

    @Override
    public boolean load(ByteBuffer data)
    {
        // Nothing is read past a failed base load, so the result is false and the fields keep
        // their old values.
        if (!super.load(data))
            return false;
        rng.load(data);
        for (int i = 0; i < cells.length; ++i)
            cells[i] = data.getInt();
        for (int i = 0; i < colorMap.length; ++i)
            colorMap[i] = data.getInt();
        moves = data.getInt();
        phase = data.getInt();
        level = data.getInt();
        colorCount = data.getInt();
        score = data.getInt();
        timer = data.getInt();
        timerStep = data.getInt();
        combo = data.getInt();
        timeLeft = data.getInt();
        playTotal = data.getInt();
        collected1000 = data.getInt();
        collected10000 = data.getInt();
        collected100 = data.getInt();
        colorMask = data.getInt();
        maxCascade = data.getInt();
        // The pending empty-gem clear is not saved, so it is reset here instead of being left over
        // from the previous state.
        selectedCell = -1;
        clearColor = 0;
        return true;
    }

    public void buildSwapList()
    {
        // Recycle last round's entries before the scan, so queueSwap can reuse them.
        int length = pendingSwaps.size();
        for (int i = 0; i < length; ++i)
            swapPool.add(pendingSwaps.get(i));
        pendingSwaps.clear();

        // Check horizontal merges
        for (int y = 0; y < 8; ++y)
        {
            int index = y * 8;
            int end = index + 8 - 1;
            // Seven neighbour pairs per row, 56 horizontal candidates in all.
            for (; index < end; ++index)
                queueSwap(index, index + 1);
        }

        // Check vertical merges
        for (int i = 0; i < cells.length - 8; ++i)
            queueSwap(i, i + 8);
    }
    
    /**
     * Adds the pair only when wouldMatch accepts it, taking a Size from the end of swapPool when
     * one is free.
     */
    protected void queueSwap(int index1, int index2)
    {
        if (wouldMatch(index1, index2))
        {
            Size swap;
            if (swapPool.isEmpty())
                swap = new Size();
            else
                swap = swapPool.remove(swapPool.size() - 1);
            swap.setSize(index1, index2);
            pendingSwaps.add(swap);
        }
    }

    public boolean wouldMatch(int index1, int index2)
    {
        // Rejects a missing index, a pair that shares neither a row nor a column, and a cell
        // paired with itself. Adjacency is not checked here; callers supply the pairs.
        if (index1 == -1 || index2 == -1 || !(index1 % 8 == index2 % 8 || index1 / 8 == index2 / 8) || index1 == index2)
            return false;

        int color1 = cells[index1] & 0xf;
        int color2 = cells[index2] & 0xf;
        if (color1 == color2)
            return false;
        // An empty color always makes a valid swap
        if (color1 == 0 || color2 == 0)
            return true;

        // Simulate swap
        swapCells(index1, index2, null);

        // Check horizontal merges
        for (int y = 0; y < 8; ++y)
        {
            int index = y * 8;
            int end = index + 8 - 2;
            // Row start positions 0..5 of each row, so index + 2 never wraps into the next row;
            // the vertical scan below stops 16 cells early for the same reason.
            for (; index < end; ++index)
            {
                color1 = boardCopy[index] & 0xf;
                color2 = boardCopy[index + 1] & 0xf;
                int color3 = boardCopy[index + 2] & 0xf;
                if (color1 == color2 && color1 == color3)
                    return true;
            }
        }

        // Check vertical merges
        for (int i = 0; i < cells.length - 8 * 2; ++i)
        {
            color1 = boardCopy[i] & 0xf;
            color2 = boardCopy[i + 8] & 0xf;
            int color3 = boardCopy[i + 8 * 2] & 0xf;
            if (color1 == color2 && color1 == color3)
                return true;
        }

        return false;
    }

    public void swapCells(int index1, int index2, JewelView parent)
    {
        for (int i = 0; i < boardCopy.length; ++i)
            boardCopy[i] = cells[i];
        applySwap(index1, index2, parent);
    }

    /**
     * Works on boardCopy only; trySwap copies it into cells afterward. With a view, the two tiles
     * also trade their displayed state and kind.
     */
    public void applySwap(int index1, int index2, JewelView parent)
    {
        int tmp = boardCopy[index1];
        int tmp2 = boardCopy[index2];
        // Low nibble of tmp | tmp2 is the non-empty gem's color, because the other nibble is 0.
        // Example: an empty gem at 10 swapped with color 3 at 11 gives clearColor 3 and
        // selectedCell 11.
        if ((tmp & 0xf) == 0 || (tmp2 & 0xf) == 0)
        {
            clearColor = (tmp | tmp2) & 0xf;
            if ((tmp & 0xf) == 0)
                selectedCell = index2;
            else
                selectedCell = index1;
        }
        boardCopy[index1] = tmp2;
        boardCopy[index2] = tmp;

        if (parent != null)
        {
            // Update tile info
            JewelCell cell1 = parent.tiles[index1];
            JewelCell cell2 = parent.tiles[index2];
            // The two tiles trade saved state through tileState slots 0 and 1 before each takes
            // the other's kind.
            cell1.saveState(tileState, 0);
            cell2.saveState(tileState, 1);
            cell1.restoreState(tileState, 1);
            cell1.setKind(tmp2);
            cell2.restoreState(tileState, 0);
            cell2.setKind(tmp);
        }
    }

    public void applyMovePenalty(JewelView parent)
    {
        ++moves;
        if (timer > 0)
        {
            timer -= timerStep / 10;
            timer = timer > 0? timer: 0;
            parent.progressBar.setValue(parent, timer, timer / 15);
        }
        // Grows by 150 per level: level 1 costs 10 * 30 + 200 = 500 points, level 3 costs 800;
        // mode 3 halves it. Score is floored at 0.
        int penalty = ((level - 1) * 5 + 10) * 30 + 200;
        if (mode == 3)
            penalty /= 2;
        score = score > penalty? score - penalty: 0;
        parent.refreshScoreLine();
    }

    protected boolean trySwap(JewelView parent, int index1, int index2)
    {
        // On success the swap is applied with tile updates and boardCopy becomes the live board;
        // on failure input is turned back on and the view redrawn, and the board stays unchanged.
        boolean swapped = wouldMatch(index1, index2);
        if (swapped)
        {
            swapCells(index1, index2, parent);
            for (int i = 0; i < cells.length; ++i)
                cells[i] = boardCopy[i];
        }
        else
        {
            parent.setInputEnabled(true);
            parent.refresh();
        }
        return swapped;
    }

    protected void resolveBoard(JewelView parent)
    {
        SocialApi socialApi = parent != null? SocialApi.instance: null;
        parent.refresh();

        matchCount = specialCount = 0;
        ++combo;

        // An empty-gem swap removes the empty gem and every gem of the swapped color, 5 points
        // each, times combo. Example: combo 1 and 12 gems of that color give 60 points.
        if (clearColor > 0)
        {
            // Marks the empty gem itself for removal; its color nibble is 0, so the color loop
            // below would not catch it.
            cells[selectedCell] |= 0xf;
            int points = 0;
            for (int i = 0; i < cells.length; ++i)
                if ((cells[i] & 0xf) == clearColor)
                {
                    cells[i] |= 0xf;
                    points += 5;
                }
            score += combo * points;
            if (parent != null)
            {
                // Normalized center of the cell: cell 9 (column 1, row 1) gives x = y = 1.5 / 8 =
                // 0.1875.
                float x = (selectedCell % 8 + 0.5f) / 8;
                float y = (selectedCell / 8 + 0.5f) / 8;
                parent.showCenteredLabel(points, x, y);
                parent.playSound(5);
            }
            ++collected100;
            // Bit n records that color n was cleared; checkAchievements looks for all of bits 0..8
            // set.
            colorMask |= 1 << clearColor;
            clearColor = 0;
            selectedCell = -1;
        }
        else if (!spreadMerges(parent))
        {
            // A pass with nothing to remove ends the cascade: combo resets, legal swaps are
            // recomputed, tiles resynced and input re-enabled.
            combo = 0;
            buildSwapList();
            syncTiles(parent);
            parent.setInputEnabled(true);
            if (socialApi != null)
                checkAchievements();
            return;
        }
        parent.setInputEnabled(false);
        // moves is -1 from startGame until the first pass that removes gems or the first hint.
        // updateTimer keeps the clock full meanwhile.
        if (moves == -1)
            moves = 0;
        if (parent != null)
            parent.cancelSwipe();
        // combo counts the passes of the current cascade, so it ends holding the longest run of
        // passes, read by checkAchievements.
        maxCascade = combo;
        
        int lightning = 0;
        int fire = 0;
        // First pass triggers every special gem already marked for removal; flames mark the 3×3
        // block around them, and line gems mark a full row or column.
        for (int i = 0; i < cells.length; ++i)
            if ((cells[i] & 0xf) == 0xf)
            {
                if ((cells[i] & LIGHTNING_FLAMES) != 0)
                {
                    markNeighbors(i);
                    ++fire;
                }
                if ((cells[i] & (LIGHTNING_HORIZONTAL | LIGHTNING_VERTICAL)) != 0)
                {
                    markLightningLine(parent, i);
                    ++lightning;
                }
            }
        boolean processing = fire + lightning > 0;
        // Repeats only while markCell reports a special gem newly marked at an index below the
        // trigger's. The current scan has already passed such a cell, while cells after the
        // trigger are picked up in the same scan.
        while (processing)
        {
            processing = false;
            for (int i = 0; i < cells.length; ++i)
                if ((cells[i] & 0xf) == 0xf)
                {
                    if ((cells[i] & LIGHTNING_FLAMES) != 0)
                    {
                        processing |= markNeighbors(i);
                        ++fire;
                    }
                    if ((cells[i] & (LIGHTNING_HORIZONTAL | LIGHTNING_VERTICAL)) != 0)
                    {
                        processing |= markLightningLine(parent, i);
                        ++lightning;
                    }
                }
        }

        // Award bonus for fire
        if (fire > 0 && socialApi != null)
        {
            // fire and lightning are reused here: the loop only proved they were nonzero, and
            // scoreMatches now replaces them with counts of removed special gems.
            fire = scoreMatches(parent, LIGHTNING_FLAMES, 2048, 1);
            collected1000 += fire;
        }

        if (lightning > 0 && socialApi != null)
        {
            lightning = scoreMatches(parent, LIGHTNING_HORIZONTAL | LIGHTNING_VERTICAL, 4096, 3);
            collected10000 += lightning;
        }

        lightning += fire;
        // Three special gems select SWEEP_IDS[0], four select [1], five or more select [2].
        if (lightning > 2)
        {
            lightning = lightning < 5? lightning - 3: 2;
            socialApi.progressAchievement(SWEEP_IDS[lightning], 1);
        }

        if (specialCount > 0)
            parent.playSound(2);
        
        // Volume rises by 0.1 per combo step: combo 1 plays at 1.0, combo 5 at 1.4, and anything
        // above 5 at 1.5.
        float volume;
        if (combo < 6)
            volume = 1 + .1f * (combo - 1);
        else
            volume = 1.5f;
        parent.playSoundVolume(matchCount > 1? 10: 9, volume);

        // Triangular bonus for several runs in one pass: 2 runs give 50 points, 3 give 150, 4 give
        // 300.
        fire = (matchCount - 1) * matchCount * 50 / 2;
        if (fire > 0)
        {
            score += fire;
            if (parent != null)
            {
                parent.showMessage(parent.scoreLabel(fire));
                parent.showMessage(null);
            }
            if (socialApi != null)
                socialApi.progressAchievement(EASY_IDS[matchCount > 2? 1: 0], 1);
        }

        if (parent != null && combo > 1)
            parent.showMessage(parent.multiplierLabel(combo));

        if (parent != null)
        {
            // Mark tiles for removal
            int currentTick = parent.currentTick;
            JewelCell[] tiles = parent.tiles;
            fire = 0;
            for (int i = 0; i < cells.length; ++i)
            {
                lightning = cells[i];
                if ((lightning & 0xf) == 0xf)
                {
                    tiles[i].markRemoved(currentTick);
                    ++fire;
                }
                else
                    tiles[i].startMove(lightning, currentTick);
            }
            playTotal += fire;
        }

        // In mode 5 each pass that removes gems adds 15 ticks plus 5 per empty-color gem, capped
        // at 2700. countWithFlag(0xf) counts cells with any color bit set, so the difference is
        // the empty-color cells.
        if (mode == 5)
        {
            timeLeft += 15 + (cells.length - countWithFlag(0xf)) * 5;
            if (timeLeft > 2700)
                timeLeft = 2700;
            parent.timeBar.setValue(parent, timeLeft, 2);
            parent.scoreLine.setLevelAndMax(timeLeft, getTimeLimit());
        }

        // Per-column counters must start at zero for each pass, since dropCell increments them to
        // stagger new gems.
        for (int i = 0; i < dropCounts.length; ++i)
            dropCounts[i] = 0;
        for (int i = 0; i < cells.length; ++i)
            if ((cells[i] & 0xf) == 0xf)
                ++dropCounts[i % 8 + 8];

        // Bottom-up order lets each removed cell take the nearest surviving gem above it; the
        // source cell becomes a removed cell that a later, higher iteration fills in turn.
        for (int i = cells.length - 1; i >= 0; --i)
            dropCell(parent, i);
    }
    
    /**
     * Counts removed cells carrying one of the mask bits, and scores 5 per removed cell whose
     * marker bit shows it was hit by that effect, times combo. It returns the count and adds the
     * points to score.
     */
    protected int scoreMatches(JewelView parent, int mask, int marker, int soundId)
    {
        int points = 0;
        int count = 0;
        int minX = 8, maxX = 0, minY = 8, maxY = 0;
        for (int i = 0; i < cells.length; ++i)
        {
            int gem = cells[i];
            if ((gem & 0xf) == 0xf)
            {
                if ((gem & mask) != 0)
                {
                    ++count;
                    int x = i % 8;
                    int y = i / 8;
                    if (x - 1 < minX)
                        minX = x - 1;
                    if (x + 1 > maxX)
                        maxX = x + 1;
                    if (y - 1 < minY)
                        minY = y - 1;
                    if (y + 1 > maxY)
                        maxY = y + 1;
                }
                if ((gem & marker) == marker)
                    points += 5;
            }
        }
        score += combo * points;

        if (parent != null)
        {
            // Places the label at the center of the bounding box grown by one cell and clamped to
            // the board. Example: one flame at column 3 gives minX 2, maxX 4, so x = (4 + 2 + 1) /
            // 16 = 0.4375 = 3.5 / 8.
            float x = maxX < 8? maxX: 8 - 1;
            float y = maxY < 8? maxY: 8 - 1;
            x += minX < 0? 0: minX;
            y += minY < 0? 0: minY;
            x = (x + 1) / (8 * 2);
            y = (y + 1) / (8 * 2);
            parent.showCenteredLabel(points, x, y);
            parent.playSound(soundId);
        }
        return count;
    }
    
    /// Simulate merging with snapshots in snapshotA (horizontal) and snapshotB (vertical). Returns true if any match was found.
    protected boolean spreadMerges(JewelView parent)
    {
        int i;
        for (i = 0; i < boardCopy.length; ++i)
            snapshotB[i] = snapshotA[i] = boardCopy[i] = cells[i];

        int oldScore = score;
        int start = 0, end, match;
        
        for (i = 0; i < 8; ++i)
        {
            start = i * 8;
            end = start + 8;
            for (; start < end; start = spreadLine(start, 1, end, snapshotA, parent));
        }

        for (i = 0; i < 8; ++i)
            for (start = i, end = cells.length; start < end; start = spreadLine(start, 8, end, snapshotB, parent));

        // Every run found adds at least 10 * combo points in spreadLine, so an unchanged score
        // means no run was found anywhere.
        if (score == oldScore)
            return false;

        // Combine merges stored in snapshotA and snapshotB
        boolean looped = false;
        // Merges the two scans cell by cell; only cells that at least one scan changed are
        // examined.
        for (int j = 0; j < cells.length; ++j)
        {
            match = cells[j];
            int matchA = snapshotA[j];
            int matchB = snapshotB[j];
            if (match == matchA && match == matchB)
                continue;

            ++timer;
            // The order of the cases matters. A special gem is always removed, keeping its flags
            // so its effect fires. A 0 from either scan makes an empty-color gem. A change from
            // one scan only is taken as it is. A change from both scans is a plain removal, except
            // that two plain removals, one crossing of a horizontal and a vertical run outside
            // mode 4, leave a new line gem instead.
            if ((match & MERGED_JEWEL) != 0)
            {
                match |= 0xf;
            }
            else if (matchA == 0 || matchB == 0)
            {
                match = 0;
            }
            else if (match == matchA || match == matchB)
            {
                match = match == matchA? matchB: matchA;
            }
            else if (mode == 4 || (matchA & 0xf) != 0xf || (matchB & 0xf) != 0xf)
            {
                match |= 0xf;
            }
            else
            {
                match |= rng.nextInt(2) == 0? LIGHTNING_HORIZONTAL: LIGHTNING_VERTICAL;
                looped = true;
                parent.showRandomEffect(j % 8, j / 8);
            }
            cells[j] = match;
        }

        if (looped)
            parent.playSound(4);
        return true;
    }
    
    /// Checks for a run of at least three equal colors at start, going by step, and marks it in merges. Returns the index to continue from.
    protected int spreadLine(int start, int step, int end, int[] merges, JewelView parent)
    {
        // Needs start, start + step and start + 2 * step inside the line, otherwise the line is
        // done. Example: a column scan at 48 with step 8 stops because 64 >= 64.
        if (start + step * 2 >= end)
            return end;

        int color1 = boardCopy[start] & 0xf;
        if (color1 == 0xf || color1 == 0)
            return start + step;
        if ((boardCopy[start + step] & 0xf) != color1 || (boardCopy[start + step * 2] & 0xf) != color1)
            return start + step;

        // Marks go into the given snapshot, not into boardCopy, so the other direction's scan
        // still sees the original colors.
        merges[start] |= 0xf;
        merges[start + step] |= 0xf;
        merges[start + step * 2] |= 0xf;
        int i = start + step * 3;
        int length = 3;
        while (i < end && (boardCopy[i] & 0xf) == color1)
        {
            merges[i] |= 0xf;
            i += step;
            ++length;
        }

        // A run longer than three turns one of its first four plain gems into a flame gem or an empty one
        if (length > 3 && mode != 4)
        {
            // Counts plain gems among the run's first four, then picks one of them at random.
            int freeCount = 0;
            for (int k = 0; k < 4; ++k)
            {
                if ((boardCopy[k * step + start] & MERGED_JEWEL) == 0)
                    ++freeCount;
            }
            if (freeCount > 0)
            {
                int pick = rng.nextInt(freeCount);
                for (int k = 0, cell = start; k < 4; ++k, cell += step)
                {
                    if ((boardCopy[cell] & MERGED_JEWEL) == 0)
                    {
                        if (pick-- == 0)
                        {
                            parent.showRandomEffect(cell % 8, cell / 8);
                            // A run of exactly four leaves a flame gem of the same color; five or
                            // more leave an empty-color gem, which resolveBoard later treats as a
                            // color-clear swap.
                            if (length == 4)
                            {
                                merges[cell] = boardCopy[cell] | LIGHTNING_FLAMES;
                                ++specialCount;
                            }
                            else
                            {
                                merges[cell] = 0;
                            }
                            break;
                        }
                    }
                }
            }
        }

        final JewelTheme theme = (JewelTheme)AppHolder.instance.theme;
        // Pixel midpoint between the first and last cells of the run, from the theme's cell size.
        int left = (start % 8 + (i - step) % 8 + 1) * theme.cellWidth / 2;
        int top = theme.cellHeight * (start / 8 + (i - step) / 8 + 1) / 2;
        // Example: a run of 3 on level 1 at combo 1 scores 30 - 25 + 5 = 10; a run of 5 on level 2
        // at combo 2 scores (50 - 25 + 10) * 2 = 70.
        int points = (length * 10 - 25 + level * 5) * combo;
        ++matchCount;
        parent.showScorePopup(points, left, top);
        score += points;
        // Scanning resumes after the run, so one line never counts overlapping runs twice.
        return i;
    }

    protected void checkAchievements()
    {
        int q ;
        final SocialApi socialApi = SocialApi.instance;

        // Cascades of 4–5 passes select cascade4, 6–7 select cascade6, 8–9 select cascade8, and 10
        // or more select cascade10.
        if (maxCascade >= 4 && level >= 4)
        {
            q = (maxCascade - 4) / 2;
            socialApi.progressAchievement(CASCADE_IDS[q < CASCADE_IDS.length - 1? q: CASCADE_IDS.length - 1], 1);
        }
        if (playTotal > 0)
        {
            socialApi.progressAchievement(PLAY_IDS[0], playTotal);
            socialApi.progressAchievement(PLAY_IDS[1], playTotal);
            socialApi.progressAchievement(PLAY_IDS[2], playTotal);
            socialApi.progressAchievement(PLAY_IDS[3], playTotal);
            playTotal = 0;
        }
        if (collected100 > 0)
        {
            socialApi.progressAchievement("collect100", collected100);
            collected100 = 0;
        }
        if (collected1000 > 0)
        {
            socialApi.progressAchievement("collect1000", collected1000);
            collected1000 = 0;
        }
        if (collected10000 > 0)
        {
            socialApi.progressAchievement("collect10000", collected10000);
            collected10000 = 0;
        }
        // startGame sets bit 0, so 511 (bits 0..8) is reached once clears of every color code 1..8
        // have been recorded.
        if (colorMask == 511)
        {
            socialApi.progressAchievement("hidden1", 1);
            colorMask = 0;
        }

        q = 0;
        for (int i = 0; i < cells.length; ++i)
            if ((cells[i] & 0xf) == 0)
                ++q;
        if (q >= 5)
            socialApi.progressAchievement("hidden2", 1);

        // Combine the cells on both diagonals
        int oredRight = 0, linkedRight = -1;
        int oredLeft = 0, linkedLeft = -1;
        // right walks 0, 9, …, 63 and left walks 7, 14, …, 56, eight cells each; for each diagonal
        // the AND and the OR of its cells are kept.
        for (int right = 0, left = 8 - 1; right < 64; right += 8 + 1, left += 8 - 1)
        {
            linkedRight &= cells[right];
            oredRight |= cells[right];
            linkedLeft &= cells[left];
            oredLeft |= cells[left];
        }

        // The AND and OR color nibbles agree only when all eight cells of that diagonal share one
        // color.
        if ((oredLeft & 0xf) == (linkedLeft & 0xf) || (oredRight & 0xf) == (linkedRight & 0xf))
            socialApi.progressAchievement("hard2", 1);
    }
    
    protected int countWithFlag(int flags)
    {
        int count = 0;
        for (int i = 0; i < cells.length; ++i)
            count += (cells[i] & flags) != 0? 1: 0;
        return count;
    }
    
    /**
     * Chooses uniformly among cells that have none of the flag bits, by counting down to the q-th
     * such cell.
     */
    protected int pickCellWithoutFlag(int flags)
    {
        int q = rng.nextInt(cells.length - countWithFlag(flags));

        for (int i = 0; i < cells.length; ++i)
            if ((cells[i] & flags) == 0)
                if (--q == -1)
                    return i;
        return -1;
    }

    protected int randomColor(int column)
    {
        return colorMap[rng.nextInt(colorCount)];
    }
    
    protected void dropCell(JewelView parent, int index)
    {
        int column = index % 8;
        int row = index / 8;
        int specialFlag = cells[index];
        int cellFlags;
        // True when the cell carries the 0x1800 marker or is a removed special gem; it is passed
        // to spawn for each gem moved or created here.
        boolean lightning = (specialFlag & 0x1800) != 0 || ((specialFlag & 0xf) == 0xf && (specialFlag & MERGED_JEWEL) != 0);
        if ((specialFlag & 0xf) == 0xf)
        {
            int startIndex = index - 8;
            
            // Climbs past a stack of removed cells, noting whether any of them carries a special
            // bit or the marker.
            while (startIndex >= 0 && (cells[startIndex] & 0xf) == 0xf)
            {
                lightning |= (cells[startIndex] & (0x1800 | MERGED_JEWEL)) != 0;
                
                startIndex -= 8;
            }
            if (startIndex >= 0)
            {
                specialFlag = cells[startIndex];
                cellFlags = lightning? 0x1800: 0;
            }
            else
            {
                // No gem is left above, so a new random color is spawned; the per-column counter
                // plus row sets its spawn offset.
                specialFlag = randomColor(column);
                cells[index] = specialFlag;
                if (parent != null)
                    parent.tiles[index].spawn(parent.currentTick, specialFlag, ++dropCounts[column] + row, null, lightning);
                return;
            }

            cells[index] = specialFlag;
            // The source becomes a removed cell, carrying the 0x1800 marker if the stack it fell
            // through held special gems, so that the later iteration reaching it sees it as one to
            // fill.
            cells[startIndex] = cellFlags + 0xf;

            if (parent != null)
                parent.tiles[index].spawn(parent.currentTick, specialFlag, (index - startIndex) / 8, parent.tiles[startIndex], lightning);
        }
    }
    
    /**
     * Marks an unremoved cell with 0xf plus the effect bit. It returns true only for a special gem
     * at an index below max, the triggering cell, which resolveBoard needs another scan to
     * process.
     */
    protected boolean markCell(int index, int max, int directionFlag)
    {
        int state = cells[index];
        if ((state & 0xf) != 0xf)
        {
            cells[index] |= 0xf + directionFlag;
            return (state & MERGED_JEWEL) != 0 && index < max;
        }
        return false;
    }
    
    protected boolean markNeighbors(int index)
    {
        boolean done = false;
        int centerX = index % 8, centerY = index / 8;
        // 3×3 block clipped at the edges: index 0 covers columns 0–1 and rows 0–1, four cells.
        int minX = Math.max(centerX - 1, 0), maxX = Math.min(centerX + 1 + 1, 8);
        int minY = Math.max(centerY - 1, 0), maxY = Math.min(centerY + 1 + 1, 8);
        for (centerY = minY; centerY < maxY; ++centerY)
        {
            int i = centerY * 8 + minX;
            for (centerX = minX; centerX < maxX; ++centerX, ++i)
                done |= markCell(i, index, 2048);
        }
        return done;
    }
    
    protected boolean markLightningLine(JewelView parent, int index)
    {
        boolean done = false;
        int i, end, step;
        int y = index / 8;
        // With the vertical bit set, the whole row of index is marked and the view gets row + 8;
        // otherwise the column is marked and the view gets the column 0..7.
        if ((cells[index] & LIGHTNING_VERTICAL) != 0)
        {
            parent.setLightning(y + 8);
            y *= 8;
            i = y;
            end = y + 8;
            step = 1;
        }
        else
        {
            parent.setLightning(index % 8);
            i = index % 8;
            end = cells.length;
            step = 8;
        }
        while(i < end)
        {
            done |= markCell(i, index, 4096);
            i += step;
        }
        return done;
    }
    
    protected void syncTiles(JewelView parent)
    {
        JewelCell[] tiles;
        if (parent != null)
        {
            tiles = parent.tiles;
            for (int i = 0; i < cells.length; ++i)
                tiles[i].setKind(cells[i]);
        }
    }

    /**
     * Builds a board with no run of three and retries until buildSwapList finds at least one legal
     * swap.
     */
    public void fillBoard()
    {
        do
        {
            // Get random colors avoiding horizontal and vertical merges
            for (int i = 0; i < cells.length; ++i)
            {
                int colorsLeft = colorCount;
                // 9 is a sentinel above any color index, since colorCount is at most 8, so an
                // unused exclusion never shifts the pick.
                int val1 = 9;
                int val2 = 9;
                int column = i % 8;
                int row = i / 8;
                if (column > 1 && cells[i - 1] == cells[i - 2])
                {
                    val1 = cells[i - 1];
                    --colorsLeft;
                }
                if (row > 1 && cells[i - 8] == cells[i - 8 * 2] && cells[i - 8] != val1)
                {
                    val2 = cells[i - 8];
                    if (val1 > val2)
                    {
                        int tmp = val1;
                        val1 = val2;
                        val2 = tmp;
                    }
                    --colorsLeft;
                }
                // Draws from the allowed indices and skips over the excluded ones in ascending
                // order. Example: colorCount 5 with 2 and 4 excluded draws 1..3, mapping 1→1, 2→3,
                // 3→5.
                int color = rng.nextInt(colorsLeft) + 1;
                if (color >= val1)
                    ++color;
                if (color >= val2)
                    ++color;

                cells[i] = color;
            }

            // Map color indices through the shuffled color table
            for (int i = 0; i < cells.length; ++i)
                cells[i] = colorMap[cells[i] - 1];
            // The comparisons above use the raw indices; mapping happens only after the whole
            // board is drawn.
            buildSwapList();
        }
        while (pendingSwaps.size() == 0);
    }
    
    /**
     * Builds a fresh board; with keepSpecial it keeps as many flame gems, line gems and
     * empty-color gems as the old board had, placed at random.
     */
    public void refillBoard(boolean keepSpecial, boolean decrementPhase)
    {
        int i;
        if (decrementPhase)
            --phase;
        if (keepSpecial)
        {
            int emptyCount = 0, lineCount = 0, flameCount = 0;

            for (i = 0; i < cells.length; ++i)
            {
                int state = cells[i];
                if (state == 0)
                    ++emptyCount;
                else if ((state & LIGHTNING_FLAMES) != 0)
                    ++flameCount;
                if ((state & (LIGHTNING_HORIZONTAL | LIGHTNING_VERTICAL)) != 0)
                    ++lineCount;
            }

            fillBoard();

            // Each added special gem goes on a cell with no special bit yet, so no cell receives
            // two.
            int cell, flags = MERGED_JEWEL;
            for (i = 0; i < flameCount; ++i)
            {
                cell = pickCellWithoutFlag(flags);
                cells[cell] |= LIGHTNING_FLAMES;
            }
            for (i = 0; i < lineCount; ++i)
            {
                cell = pickCellWithoutFlag(flags);
                cells[cell] |= (rng.nextInt(2) == 0? LIGHTNING_VERTICAL: LIGHTNING_HORIZONTAL);
            }

            // Put back as many empty cells as there were before, avoiding special gems
            cell = cells.length - flameCount - lineCount;
            // cell tracks how many plain, non-empty cells remain, so each draw picks uniformly
            // among them.
            for (i = 0; i < emptyCount; ++i)
            {
                flags = rng.nextInt(cell);
                for (int j = 0; j < cells.length; ++j)
                {
                    int state = cells[j];
                    if (state != 0 && (state & MERGED_JEWEL) == 0)
                        if (--flags == -1)
                        {
                            cells[j] = 0;
                            break;
                        }
                }
                --cell;
            }
        }
        else
            fillBoard();
    }
    
    /**
     * Consumes elapsed time in whole 33 ms ticks and carries the remainder. Example: 70 ms elapsed
     * removes 2 ticks and advances lastTickMillis by 66, leaving 4 ms. A gap over 100 ms or a
     * clock going backward resynchronizes the clock and costs one tick.
     */
    protected void updateTimer(JewelView parent)
    {
        // Update clock
        long currentMillis = SystemClock.uptimeMillis();
        if (lastTickMillis + 100 >= currentMillis && currentMillis >= lastTickMillis)
        {
            int delta = (int)(currentMillis - lastTickMillis) / 33;
            timeLeft -= delta;
            lastTickMillis += delta * 33;
        }
        else
        {
            lastTickMillis = currentMillis;
            --timeLeft;
        }
        // The clock stays full until the game's first move is counted.
        if (moves == -1)
            timeLeft = 2700;
        if (timeLeft < 0)
            timeLeft = 0;
    }

    /**
     * Settles the previous game first, through its bonus and score submission, before score and
     * level are reset.
     */
    public void startGame()
    {
        collectRoundBonus();
        submitScore();

        // Clear the board and shuffle the color table
        rng.setSeed(SystemClock.uptimeMillis());
        for(int i=0; i < cells.length; ++i) cells[i]=0xf;
        for(int i = 0; i < colorMap.length; ++i)
            colorMap[i] = i + 1;
        for(int i = 0; i < colorMap.length; ++i)
        {
            int tmp = colorMap[i];
            int pos = rng.nextInt(colorMap.length);
            colorMap[i] = colorMap[pos];
            colorMap[pos] = tmp;
        }

        // Start game
        phase = PHASE_BONUS;
        // -1 marks a game in which nothing has happened yet; resolveBoard moves it to 0 on the
        // first pass that removes gems.
        moves = -1;
        score = 0;
        combo = 0;
        timeLeft = 2700;
        playTotal = 0;
        collected1000 = 0;
        collected10000 = 0;
        collected100 = 0;
        // Bit 0 is preset because clearColor is never 0, so only color bits 1..8 are still needed
        // to reach 511.
        colorMask = 1;

        startLevel(1);
    }
    
    /**
     * -1 advances to the next level, paying level * 1000 points and refilling while keeping
     * special gems; any other value starts that level on a fresh board.
     */
    public void startLevel(int levelArg)
    {
        maxCascade = 0;
        if(levelArg == -1)
        {
            score += level * 1000;
            ++level;
        }
        else
        {
            level = levelArg;
        }
        // Levels 1–3 use 5 colors, 4–6 use 6, 7–9 use 7, and 10 onward use 8, the size of
        // colorMap.
        colorCount = 5 + (level - 1) / 3;
        if (colorCount > 8) colorCount = 8;

        if (levelArg == -1)
            refillBoard(true, false);
        else
            fillBoard();

        // Reset timer
        final int fixedLevel = level < 5? level: 4;
        // Example: level 1 gives 90, level 4 and level 5 give 300, and level 7 gives 20 + 280 + 60
        // = 360.
        timerStep = 20 + 70 * fixedLevel + 30 * (level > 5? level - 5: 0);
        timer = 0;
    }
}
