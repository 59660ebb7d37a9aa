/*
 * Runs a tile-swapping board game view. The constructor builds one JewelCell per grid cell from
 * the shared JewelTheme and JewelBoard. A TickRunnable calls tick(), which reposts itself every 30
 * ms. tick() steps the integer boardState machine: 0 idle, 1 a swipe springing back, 2 a swipe
 * completing, 256/512 the fly-in and fly-out animations, and bit 1024 dialogs with 2048/4096 open
 * and close phases. It also runs the timed mode's clock and the hint timer, then calls
 * invalidateChanged so onDraw repaints. onTouchEvent and updateSwipe fill the shared SwipeState,
 * and tick animates it. Every boardState change goes through setBoardState, which runs the side
 * effects of each transition.
 */
package eu.rentenor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import eu.bl.common.base.AppHolder;
import eu.bl.common.base.EventLogger;
import eu.bl.common.base.OptionsMenu;
import eu.bl.common.base.Codec;
import eu.bl.common.app.BaseGameActivity;
import eu.bl.common.game.state.AppRegistry;
import eu.bl.common.graphics.AnimSprite;
import eu.bl.common.graphics.GradientTextPaint;
import eu.bl.common.graphics.Dialog2;
import eu.bl.common.graphics.SpriteSet;
import eu.bl.common.graphics.GraphicsResources;
import eu.bl.common.graphics.TextRenderer;
import eu.bl.common.graphics.Tickable;
import eu.bl.common.graphics.TickRunnable;
import eu.bl.common.social.SocialApi;

import java.util.ArrayList;

public class JewelView extends View implements Tickable {
    /**
     * Indexed by level/5-1 for levels 5 to 19, so levels 15 to 19 map to index 2; levels 20 and up
     * are fixed at index 3 in tick.
     */
    private static final String[] levelAchievementIds = new String[] { "level5", "level10", "level15", "level20" };
    /**
     * Tick of the last touch; -1 stops the hint timer in tick.
     */
    protected long lastTouchTick;
    protected long idleSinceTick;
    /**
     * -1 while no hint tile is flashing; otherwise equals the lastTouchTick that triggered the
     * flash, so the same idle period never triggers a second hint.
     */
    protected long hintStartTick;
    protected int hintIndex;
    /**
     * Its width and height fields hold the two tile indices of a swap, drawn as a ring by
     * drawSelectedHint.
     */
    protected Size selectedHint;
    protected JewelScoreLine scoreLine;
    protected JewelProgress progressBar;
    protected JewelProgress timeBar;
    protected SwipeState swipeState;
    protected TextRenderer textRenderer;
    protected GradientTextPaint smallText;
    protected GradientTextPaint largeText;
    protected JewelCell[] tiles;
    /**
     * One slot per column, then one per row, holding the tick a bolt started; 0 marks an empty
     * slot.
     */
    protected long[] lightningTimes;
    protected OptionsMenu soundPlayer;
    protected boolean inputEnabled;
    protected int boardState;
    protected int[] locationBuffer;
    protected JewelBoard gameState;
    protected JewelTheme layout;
    protected int animStartTick;
    protected int currentTick;
    protected int swipeThreshold;
    /**
     * Greatest distance a tile may be dragged past the board edge.
     */
    protected int slideLimit;
    /**
     * Ticks of inactivity after the last touch before tick flashes a hint tile.
     */
    protected int hintDelay;
    /**
     * Bonus shown by the 1025 dialog, raised by 100 per tick; setBoardState zeroes it whenever a
     * dialog opens.
     */
    protected int bonusCounter;
    protected boolean resetPending;
    protected String[] scoreLabels;
    protected String[] multiplierLabels;
    protected Runnable frameTicker;

    public JewelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }

        // scoreLabel looks these up by value/5: for example, 35 gives index 7 and the label "35",
        // covering multiples of 5 up to 995.
        scoreLabels = new String[200];
        for (int index = 0; index < 200; index++) {
            scoreLabels[index] = Integer.toString(index * 5);
        }

        multiplierLabels = new String[15];
        for (int i = 0; i < 15; i++) {
            multiplierLabels[i] = "x" + Integer.toString(i);
        }

        resetPending = false;
        boardState = 0;
        locationBuffer = new int[2];

        final JewelApp app = (JewelApp) AppHolder.instance;
        gameState = (JewelBoard) AppRegistry.board;
        // Mode 5 (the one with a running clock in tick) shows hints after 150 ticks instead of
        // 600.
        hintDelay = (gameState.getMode() == 5 ? 150 : 600);
        layout = (JewelTheme) app.theme;

        // Build the initial tile grid and input helpers.
        final int totalCells = layout.columns * layout.rows;
        // Example: cellWidth 60 gives swipeThreshold 30 (half a cell, rounded up) and slideLimit
        // 15 (a quarter).
        swipeThreshold = (layout.cellWidth + 1) / 2;
        slideLimit = (layout.cellWidth + 2) / 4;
        tiles = new JewelCell[totalCells];
        // onDraw draws slots below 8 along the top edge as column bolts and the rest down the left
        // edge as row bolts.
        lightningTimes = new long[layout.columns + layout.rows];
        swipeState = new SwipeState();
        swipeState.reset();

        for (int y = 0; y < layout.rows; y++) {
            for (int x = 0; x < layout.columns; x++) {
                // Cells are stored row-major, so x 3, y 2 on an 8-column board is index 19.
                final int tileIndex = y * layout.columns + x;
                final JewelCell cell = new JewelCell(x, y, layout, swipeState);
                cell.flags = tileIndex % 9;
                tiles[tileIndex] = cell;
            }
        }

        inputEnabled = true;
        frameTicker = new TickRunnable(this);
        smallText = new GradientTextPaint(app.typeface, layout.cellHeight * 0.35f, 0.15f, 0.3f, -2857625, -986896);
        smallText.setColors(new int[] { -3532259, -10287867 });
        smallText.setStyle(15, 3, 5, 5, 0, 0, 0.0f);
        largeText = new GradientTextPaint(app.typeface, layout.cellHeight * 0.55f, 0.15f, 0.3f, -6367647, -986896);
        largeText.setColors(new int[] { -10643688, -13346541 });
        largeText.setStyle(25, 5, 8, 10, 0, 10, -150.0f);
        textRenderer = new TextRenderer();
        textRenderer.preload("234789", largeText, 8);
        // The hosting context must be a BaseGameActivity; the cast throws otherwise.
        soundPlayer = ((BaseGameActivity) context).soundPlayer;
    }

    public void playSound(int id) {
        soundPlayer.play(id, 1.0f, 0);
    }

    public void playSoundVolume(int id, float volume) {
        soundPlayer.playScaled(id, 1.0f, 0, 0, volume);
    }

    /**
     * tile indexes lightningTimes, so it must be below columns + rows.
     */
    public void setLightning(int tile) {
        lightningTimes[tile] = currentTick;
    }

    /**
     * From idle the fly-out starts at once. In other states only the flag is set, and advanceTurn,
     * tick or setBoardState(0) picks it up later.
     */
    public void requestReset() {
        if (boardState == 0) {
            resetPending = true;
            setBoardState(512);
            return;
        }

        resetPending = true;
    }

    public boolean isIdleForInput() {
        return inputEnabled && (boardState == 0 || boardState == 1);
    }

    /**
     * Returns false while busy or with no available swap. Otherwise it drops any flashing tile,
     * rings a random swap from pendingSwaps and lets gameState charge its penalty.
     */
    public boolean showHint() {
        final ArrayList<Size> pending = gameState.pendingSwaps;
        if (!isIdleForInput() || pending.size() == 0) {
            return false;
        }

        clearHint(true);
        selectedHint = pending.get(Codec.random.nextInt(pending.size()));
        gameState.applyMovePenalty(this);
        invalidate();
        return true;
    }

    public void stopTicker() {
        removeCallbacks(frameTicker);
    }

    /**
     * Removing first keeps at most one pending frameTicker callback.
     */
    public void startTicker() {
        removeCallbacks(frameTicker);
        postDelayed(frameTicker, 10L);
    }

    /**
     * Disabling also sets lastTouchTick to -1, which stops tick from scheduling hints until input
     * is enabled again.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        lastTouchTick = (enabled ? currentTick : -1);
        idleSinceTick = (enabled ? currentTick : -1);
        hintStartTick = -1L;
        hintIndex = -1;
    }

    /**
     * With refresh false the ring from showHint stays; only the flashing tile is cleared.
     */
    public void clearHint(boolean refresh) {
        lastTouchTick = -1L;
        if (hintIndex != -1) {
            tiles[hintIndex].setActive(false);
            hintStartTick = -1L;
            hintIndex = -1;
        }

        if (refresh) {
            selectedHint = null;
            invalidate();
        }
    }

    public void setBoardState(int state) {
        // States with bit 1024 show a dialog; bit 2048 marks it as just opened.
        if ((state & 1024) != 0 && boardState != state) {
            // The new dialog state is stored here, which makes the block below skip it.
            boardState = state;
            final Dialog2 dialog = getDialog();
            if ((state & 2048) != 0) {
                bonusCounter = 0;
                dialog.resetSelection();
                progressBar.markReset();

                // The 1026 dialog is the lower layout. Its two badges are enabled only when the
                // social service reports a connection after a sync.
                if ((boardState & 1027) == 1026) {
                    SocialApi.instance.sync();
                    final boolean connected = SocialApi.instance.isConnected(-1);
                    layout.lowerLayout.badge1.enabled = connected;
                    layout.lowerLayout.badge2.enabled = connected;
                }

                // The upper (1025) dialog starts its bonus label at "0" before tick counts it up.
                if ((boardState & 1027) == 1025) {
                    layout.upperLayout.labels.get(2).text = "0";
                }
            }
            invalidate();
        }

        if (boardState != state) {
            // A pending reset turns any return to idle into the fly-out.
            if (state == 0 && resetPending) {
                state = 512;
            }

            // Entering 512 restarts the game only when a reset was requested. A 512 without a
            // reset just plays the fly-out and fly-in over the current board.
            if (state == 512) {
                if (resetPending) {
                    resetPending = false;
                    gameState.startGame();
                    applyBoardBackground();
                    updateProgressBars();
                }
                refreshScoreLine();
                EventLogger.log(22);
                selectedHint = null;
            }

            if (state == 256) {
                if (gameState.moves == -1) {
                    showLocalizedMessage(R.string.game_start, 0.5f, 0.5f, 0);
                }
                EventLogger.log(22);
            }

            invalidate();
        }

        // Runs even when the state is unchanged, so calling again with the same state restarts its
        // animation clock.
        boardState = state;
        animStartTick = currentTick;
    }

    public void refresh() {
        updateClock();
        invalidate();
    }

    /**
     * Values of 1000 and up fall past the cache, for example 1000 gives index 200, and are
     * formatted on the spot.
     */
    public String scoreLabel(int value) {
        final int step = value / 5;
        if (step < scoreLabels.length) {
            return scoreLabels[step];
        }
        return Integer.toString(value);
    }

    public String multiplierLabel(int value) {
        if (value < multiplierLabels.length) {
            return multiplierLabels[value];
        }
        return "x" + value;
    }

    public void showScorePopup(int score, int x, int y) {
        textRenderer.addScoreEffect(x, y, score);
        textRenderer.addText(x, y, scoreLabel(score), currentTick, smallText, false);
    }

    /**
     * A null message shows layout.title and passes true as the last flag; a given message passes
     * false.
     */
    public void showMessage(String message) {
        textRenderer.addBanner(message != null ? message : layout.title, currentTick, largeText, message == null);
    }

    /**
     * The scales are fractions of the board size, so 0.5, 0.5 is the board centre.
     */
    public void showCenteredLabel(int value, float xScale, float yScale) {
        final int x = (int) (layout.totalWidth * xScale);
        final int y = (int) (layout.totalHeight * yScale);
        textRenderer.addText(x, y, scoreLabel(value), currentTick, largeText, false);
    }

    public void showLocalizedMessage(int resId, float xScale, float yScale, int eventId) {
        final int x = (int) (layout.totalWidth * xScale);
        final int y = (int) (layout.totalHeight * yScale);
        final String message = AppHolder.instance.getResources().getString(resId);
        textRenderer.addText(x, y, message, currentTick, largeText, false);
        if (eventId != 0) {
            EventLogger.log(eventId);
        }
    }

    /**
     * x and y are grid coordinates; the text is centred in that cell and picks one of the first
     * three theme labels.
     */
    public void showRandomEffect(int x, int y) {
        textRenderer.addText(layout.cellWidth * x + layout.halfCellWidth,
                layout.cellHeight * y + layout.halfCellHeight,
                layout.labels[Codec.random.nextInt(3)],
                currentTick,
                largeText,
                true);
    }

    public void refreshScoreLine() {
        scoreLine.setLevel(gameState.level);
        scoreLine.setTargets(gameState.score, gameState.phase, false);
        scoreLine.setLevelAndMax(gameState.timeLeft, gameState.getTimeLimit());
    }

    /**
     * Input stays off through the 256 fly-in; when it ends, onDraw calls advanceTurn.
     */
    public void restartGame() {
        gameState.syncTiles(this);
        setInputEnabled(false);
        refresh();
        updateProgressBars();
        setBoardState(256);
    }

    /**
     * Each bar is optional because onMeasure may not have found it; the time bar only gets a
     * maximum in mode 5.
     */
    public void updateProgressBars() {
        if (progressBar != null) {
            progressBar.setMaxValue(gameState.timerStep, false);
            if (gameState.timer != 0) {
                progressBar.setValue(this, gameState.timer, 2);
            }
        }

        if (timeBar != null && gameState.getMode() == 5) {
            timeBar.setMaxValue(gameState.getTimeLimit(), false);
        }

        if (scoreLine != null) {
            refreshScoreLine();
        }
    }

    public void cancelSwipe() {
        swipeState.reset();
        if (boardState == 1) {
            setBoardState(0);
        }
    }

    /**
     * A pending reset wins over resolving the board. Otherwise the board is resolved, and with
     * input on the end conditions are checked in order. A timer reaching timerStep opens 3073
     * (1024|2048|1). No swaps left or no time left opens 3074 (1024|2048|2). The exception is mode
     * 5 with time remaining, which only shows a message and plays 512.
     */
    public void advanceTurn() {
        if (resetPending) {
            swipeState.reset();
            setBoardState(512);
            return;
        }

        gameState.resolveBoard(this);
        textRenderer.arrange(currentTick, layout.totalWidth, layout.totalHeight, layout.halfCellWidth);
        selectedHint = null;

        if (inputEnabled) {
            // When moves is -1 a hint is shown automatically after every turn.
            if (gameState.moves == -1) {
                showHint();
            }

            if (gameState.timer >= gameState.timerStep) {
                cancelSwipe();
                EventLogger.log(20);
                setBoardState(3073);
                return;
            }

            if (gameState.pendingSwaps.size() == 0 || gameState.timeLeft == 0) {
                clearHint(true);
                cancelSwipe();
                EventLogger.log(21);
                if (gameState.getMode() == 5 && gameState.timeLeft > 0) {
                    showLocalizedMessage(R.string.no_moves, 0.5f, 0.5f, 0);
                    setBoardState(512);
                    return;
                }

                // The label is cleared so the 1026 dialog does not show a stale score before tick
                // fills it in.
                layout.lowerLayout.labels.get(2).text = "";
                setBoardState(3074);
                return;
            }
        } else {
            // With input off only the displays are updated; a combo of 1 passes mode 1 to the
            // progress bar and any other combo passes 0.
            cancelSwipe();
            if (scoreLine != null) {
                scoreLine.setTargets(gameState.score, gameState.phase, false);
            }

            if (progressBar != null) {
                progressBar.setValue(this, gameState.timer, gameState.combo == 1 ? 1 : 0);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
            return;
        }

        // The size comes from the theme, ignoring the measure specs. The sibling widgets are
        // looked up here because tick uses them without null checks.
        setMeasuredDimension(layout.totalWidth, layout.totalHeight);
        scoreLine = getRootView().findViewById(R.id.score_line);
        progressBar = getRootView().findViewById(R.id.level_bar);
        timeBar = getRootView().findViewById(R.id.time_bar);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // ACTION_DOWN is handled as a move; the move branch tells a new press apart by the
        // recorded press position.
        final boolean moveEvent = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN;
        final boolean cancelEvent = action == MotionEvent.ACTION_CANCEL;
        final boolean upEvent = action == MotionEvent.ACTION_UP;
        final int touchX = (int) event.getX();
        final int touchY = (int) event.getY();

        // While a dialog is up it receives every touch and the board ignores them.
        if ((boardState & 1024) != 0) {
            final Dialog2 dialog = getDialog();
            if (cancelEvent) {
                dialog.resetSelection();
                return true;
            }

            if (moveEvent) {
                if (dialog.touchMove(touchX, touchY)) {
                    invalidate();
                }
                return true;
            }

            // Any action that is not a cancel, down or move ends up here as a release; -1 means no
            // button was hit.
            final int selectedButton = dialog.touchUp(touchX, touchY);
            invalidate();
            if (selectedButton == -1) {
                return true;
            }

            EventLogger.log(-10);
            // In the 1026 dialog, button 1 restarts the board and falls through to the close
            // animation. Button 2 opens an activity dialog only when phase is 0 and keeps this
            // dialog up. Any other button acts as a back press.
            if ((boardState & 1027) == 1026) {
                if (selectedButton == 1) {
                    gameState.startGame();
                    resetPending = false;
                    progressBar.setMaxValue(gameState.timerStep, false);
                    if (gameState.getMode() == 5) {
                        timeBar.setMaxValue(gameState.getTimeLimit(), false);
                    }
                } else if (selectedButton == 2) {
                    if (gameState.phase == 0) {
                        ((JewelGameActivity) getContext()).showDialog(-1);
                    }
                    return true;
                } else {
                    ((JewelGameActivity) getContext()).onBackPressed();
                    return true;
                }
            }

            // Adding 4096 starts the close phase; drawDialog then plays it and moves to 512.
            setBoardState(boardState | 4096);
            return true;
        }

        if (!inputEnabled || boardState != 0) {
            return true;
        }

        // Any board touch restarts the hint timer and removes the flashing tile and ring.
        lastTouchTick = currentTick;
        selectedHint = null;
        if (hintIndex != -1) {
            tiles[hintIndex].setActive(false);
            hintStartTick = -1L;
            hintIndex = -1;
        }

        if (cancelEvent) {
            setBoardState(1);
            return false;
        }

        if (moveEvent || upEvent) {
            final int deltaX = touchX - swipeState.downX;
            final int deltaY = touchY - swipeState.downY;
            if (upEvent) {
                // axis stays -1 until updateSwipe picks a direction, so a release with axis -1 is
                // a tap.
                boolean simpleSelect = swipeState.axis == -1;
                if (simpleSelect) {
                    // The tapped cell is kept as pendingCell so a second tap can complete a swap.
                    // A drag that already went active leaves nothing pending.
                    final int previousTile = swipeState.active ? -1 : swipeState.fromCell;
                    swipeState.reset();
                    swipeState.pendingCell = previousTile;
                    return true;
                }

                updateSwipe(deltaX, deltaY);
                // A drag commits only if it reached swipeThreshold and the swap would match.
                // Otherwise state 1 springs it back, with sound 8 only when the drag was far
                // enough but did not match.
                final boolean shouldCommit = Math.abs(swipeState.offset) >= swipeThreshold;
                if (shouldCommit && gameState.wouldMatch(swipeState.fromCell, swipeState.toCell)) {
                    setBoardState(2);
                    return true;
                }

                setBoardState(1);
                if (shouldCommit) {
                    playSound(8);
                }
                return true;
            }

            // A press is already being tracked only when both recorded coordinates are
            // non-negative; otherwise this is a new press.
            if (swipeState.downX >= 0 && swipeState.downY >= 0) {
                updateSwipe(deltaX, deltaY);
                invalidate();
                return true;
            }

            final int previousTile = swipeState.pendingCell;
            swipeState.reset();
            swipeState.downX = touchX;
            swipeState.downY = touchY;
            // The touch is clamped into the grid, and the index assumes 8 cells per row: tileX 3,
            // tileY 2 gives 19.
            final int tileX = Math.min(Math.max(0, swipeState.downX / layout.cellWidth), layout.columns - 1);
            final int tileY = Math.min(Math.max(0, swipeState.downY / layout.cellHeight), layout.rows - 1);
            swipeState.toCell = tileX + tileY * 8;
            swipeState.fromCell = tileX + tileY * 8;
            swipeState.pendingCell = tileX + tileY * 8;
            // A second tap uses the earlier cell as the source. A difference of ±1 means
            // horizontal neighbours (axis 1), anything else axis 0. The offset of ±1 only seeds
            // the direction that state 2 then grows. Example: previous 19, new 20 gives diff -1,
            // axis 1, offset 1.
            if (previousTile != -1) {
                swipeState.fromCell = previousTile;
                swipeState.pendingCell = -1;
                if (gameState.wouldMatch(swipeState.fromCell, swipeState.toCell)) {
                    final int diff = previousTile - swipeState.toCell;
                    swipeState.axis = diff == 1 || diff == -1 ? 1 : 0;
                    swipeState.offset = (diff < 0 ? 1 : -1);
                    setBoardState(2);
                } else {
                    setBoardState(0);
                    swipeState.reset();
                    playSound(8);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Each component is clamped to one cell, so a tile never moves farther than its neighbour's
     * slot.
     */
    protected void updateSwipe(int deltaX, int deltaY) {
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        int clampedX = deltaX;
        int clampedY = deltaY;

        if (absX > layout.cellWidth) {
            clampedX = deltaX < 0 ? -layout.cellWidth : layout.cellWidth;
        }

        if (absY > layout.cellHeight) {
            clampedY = deltaY < 0 ? -layout.cellHeight : layout.cellHeight;
        }

        int selectedAxis = swipeState.axis;
        // The axis follows the larger movement, with ties going vertical, until the drag becomes
        // active; after that it is locked.
        if (selectedAxis < 0 || !swipeState.active) {
            selectedAxis = absY >= absX ? 0 : 1;
            if (selectedAxis != swipeState.axis && swipeState.axis != -1) {
                invalidate();
            }
            swipeState.axis = selectedAxis;
        }

        // Axis 0 moves along Y and targets the cell 8 away; axis 1 moves along X and targets the
        // adjacent cell.
        int delta = selectedAxis == 0 ? clampedY : clampedX;
        // The dragged cell's column and row, with 8 cells per row.
        int column = swipeState.fromCell % 8;
        int row = swipeState.fromCell / 8;
        // At the board edge the tile only wobbles up to slideLimit instead of swapping.
        if ((delta >= 0 || (selectedAxis == 1 ? column : row) != 0) &&
                (delta <= 0 || (selectedAxis == 1 ? column : row) != 7)) {
            swipeState.offset = delta;
            swipeState.toCell = swipeState.fromCell + (delta < 0 ? -1 : 1) * (selectedAxis == 0 ? 8 : 1);
        } else {
            // Example: fromCell 7 sits in column 7, so dragging it right by 40 with slideLimit 15
            // leaves offset 15 and toCell unchanged.
            if (delta < -slideLimit) {
                delta = -slideLimit;
            } else if (delta > slideLimit) {
                delta = slideLimit;
            }

            // Sound 7 plays only on reaching the limit, not while the offset stays there.
            if ((delta == -slideLimit || delta == slideLimit) && delta != swipeState.offset) {
                playSound(7);
            }
            swipeState.offset = delta;
        }

        // Once active the drag keeps its axis, and a release no longer counts as a tap.
        if (!swipeState.active && Math.abs(swipeState.offset) >= swipeThreshold) {
            swipeState.active = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }

        // 768 is 256|512, the two board animations.
        if ((boardState & 768) != 0) {
            final boolean dropIn = (boardState & 256) != 0;
            final float centerX = layout.totalWidth / 2.0f;
            final float centerY = layout.totalHeight / 2.0f;
            final float orbitRadius = centerY * 1.05f;
            final float startAngle = 3.1415927f * (dropIn ? -1.15f : -0.15f);
            // Each animation lasts 60 ticks; at the end state 0 is set, and a finished fly-in
            // starts the first turn.
            float progress = (currentTick - animStartTick) / 60.0f;
            if (progress >= 1.0f) {
                progress = 1.0f;
                setBoardState(0);
                if (dropIn && boardState == 0) {
                    advanceTurn();
                }
            }
            // The fly-out reuses the fly-in path with progress reversed.
            if (!dropIn) {
                progress = 1.0f - progress;
            }

            final int count = tiles.length;
            for (int i = 0; i < count; i++) {
                final JewelCell cell = tiles[i];
                canvas.save();
                final float offset = cell.jitter;
                // Tiles with a larger jitter finish sooner: at progress 0.5, jitter 0 gives local
                // 0.5 and jitter 1 gives 0.75.
                float local = (1.0f + offset * 0.5f) * progress;
                if (local >= 1.0f) {
                    local = 1.0f;
                    cell.settled = false;
                } else {
                    cell.settled = true;
                }

                // Scale grows from 0.1 to 1 while the orbit radius shrinks to 0. The angle sweeps
                // 2.5π, in a direction set by which side of 0.5 the jitter falls.
                final float scale = 0.9f * local + 0.1f;
                final float radius = orbitRadius * (1.0f - local);
                final float angle = (offset < 0.5f ? -7.853982f : 7.853982f) * local + offset * 0.9424779f + startAngle;
                // Translating by centre*(1-scale) keeps the board centre fixed while scaling.
                // Example: centre 240 and scale 0.5 translate by 120, and 240*0.5+120 is 240.
                final float dx = FloatMath.sin(angle) * radius + centerX * (1.0f - scale);
                final float dy = FloatMath.cos(angle) * radius + centerY * (1.0f - scale);
                canvas.translate(dx, dy);
                canvas.scale(scale, scale);
                cell.drawEffects(canvas, currentTick);
                canvas.restore();
            }

            // After the fly-out the board is refilled in mode 5 when no swap exists. The cells are
            // then synced, input is enabled and the fly-in starts.
            if (boardState == 0 && !dropIn) {
                if (gameState.getMode() == 5 && gameState.pendingSwaps.size() == 0) {
                    gameState.refillBoard(true, false);
                }
                gameState.syncTiles(this);
                setInputEnabled(true);
                refresh();
                setBoardState(256);
            }
        } else {
            boolean playing = false;
            int count = tiles.length;
            for (int i = 0; i < count; i++) {
                // playing collects whether any cell asks for overlay passes.
                playing |= tiles[i].drawEffects(canvas, currentTick);
            }

            boolean lightning = false;
            count = lightningTimes.length;
            for (int i = 0; i < count; i++) {
                // A bolt lasts 16 ticks; after that its slot is reset to 0.
                if (lightningTimes[i] != 0L) {
                    final long time = currentTick - lightningTimes[i];
                    if (time >= 0L && time < 16L) {
                        lightning = true;
                        playing = true;
                    } else {
                        lightningTimes[i] = 0L;
                    }
                }
            }

            // Overlay passes repeat while any cell returns true for the current pass number; bolts
            // are drawn only in pass 0.
            int pass = 0;
            while (playing) {
                playing = false;
                count = tiles.length;
                for (int i = 0; i < count; i++) {
                    playing |= tiles[i].drawOverlay(canvas, currentTick, pass);
                }

                if (pass == 0 && lightning) {
                    final SpriteSet sprites = GraphicsResources.instance.spriteSets[0];
                    count = lightningTimes.length;
                    for (int i = 0; i < count; i++) {
                        if (lightningTimes[i] == 0L) {
                            continue;
                        }

                        final AnimSprite sprite = i < 8 ? sprites.sprites[6] : sprites.sprites[7];
                        // A null paint draws the sprite at its base alpha; otherwise the shared
                        // overlay paint is used.
                        final Paint paint = sprite.alpha == sprite.baseAlpha ? null : GraphicsResources.instance.overlayPaint;
                        int frame = (int) (currentTick - lightningTimes[i]);
                        final int startFrame = layout.sprite6Advance;
                        // A bolt lives 16 ticks. With startFrame 4, ticks 0-3 show frames 0-3,
                        // ticks 4-12 alternate frames 2 and 3, and ticks 13-15 show 2, 1, 0.
                        if (frame > 16 - startFrame) {
                            frame = 16 - frame - 1;
                        }
                        if (frame >= startFrame) {
                            frame = startFrame + (frame - startFrame) % 2 - 2;
                        }

                        if (i < 8) {
                            // Column bolts shift right by one cell per index. Row bolts shift
                            // down, with slot 8 as the first row.
                            sprite.draw(canvas, layout.sprite6X + layout.cellWidth * i, 0, frame, paint);
                        } else {
                            sprite.draw(canvas, 0, layout.sprite7Y + layout.cellHeight * (i - 8), frame, paint);
                        }
                    }
                }

                pass++;
            }
        }

        // The hint ring and texts draw above the tiles, and any dialog draws above everything.
        if (selectedHint != null) {
            drawSelectedHint(canvas);
        }

        textRenderer.draw(canvas, currentTick);
        if ((boardState & 1024) != 0) {
            drawDialog(canvas);
        }

        super.onDraw(canvas);
    }

    public void drawSelectedHint(Canvas canvas) {
        final JewelCell first = tiles[selectedHint.width];
        final JewelCell second = tiles[selectedHint.height];
        // The cells' x and y are their top-left corners, so this is the midpoint of their centres.
        // Cells at x 0 and 60 with width 60 give 60, their shared edge.
        final int midpointX = (first.x + second.x + layout.cellWidth) / 2;
        final int midpointY = (first.y + second.y + layout.cellHeight) / 2;
        final boolean horizontal = first.y == second.y;

        // Vertical pairs rotate the canvas 90° about the midpoint so one ring bitmap serves both
        // orientations.
        if (!horizontal) {
            canvas.save();
            canvas.rotate(90.0f, midpointX, midpointY);
        }

        canvas.drawBitmap(layout.ringBitmap,
                midpointX + layout.ringOffsetX,
                midpointY + layout.ringOffsetY,
                null);

        if (!horizontal) {
            canvas.restore();
        }
    }

    public Dialog2 getDialog() {
        // Returns null outside dialog states, so callers must only use it while bit 1024 is set.
        if ((boardState & 1024) == 0) {
            return null;
        }

        return (boardState & 1027) == 1026 ? layout.lowerLayout : layout.upperLayout;
    }

    public void drawDialog(Canvas canvas) {
        final Dialog2 dialog = getDialog();
        // 6144 is 2048|4096. With neither set the dialog is fully open and drawn at progress 4.
        if ((boardState & 6144) == 0) {
            dialog.draw(canvas, 4.0f);
            return;
        }

        final int state = boardState;
        // Open and close each run 16 ticks, as progress goes from 0 to 2 at 8 ticks per unit. Past
        // that, opening clears 2048 and closing dismisses the dialog and moves to 512.
        float progress = (currentTick - animStartTick) / 8.0f;
        if (progress > 2.0f) {
            if ((state & 2048) != 0) {
                setBoardState(boardState & ~2048);
            }
            if ((state & 4096) != 0) {
                dialog.dismiss();
                setBoardState(512);
            }
        }

        if ((state & 4096) != 0) {
            progress = 2.0f - progress;
        }
        dialog.draw(canvas, progress);
    }

    public final void updateClock() {
        currentTick = Codec.getTick();
    }

    public final void invalidateChanged() {
        updateClock();
        final int width = getWidth();
        final int height = getHeight();
        // 6912 is 4096|2048|512|256. Animations, dialog transitions or active text repaint the
        // whole view.
        if ((boardState & 6912) != 0 || !textRenderer.isIdle()) {
            invalidate(0, 0, width, height);
            return;
        }

        // While the 1025 dialog counts its bonus, the whole view repaints until bonusCounter
        // exceeds level*1000+1000. Otherwise the view repaints only the cells' dirty area unless a
        // bolt is active.
        if ((boardState & 1027) != 1025 || bonusCounter > gameState.level * 1000 + 1000) {
            int count = lightningTimes.length;
            for (int i = 0; i < count; i++) {
                if (lightningTimes[i] > 0L) {
                    invalidate(0, 0, width, height);
                    return;
                }
            }

            Rect dirty = GraphicsResources.instance.tempRect;
            // The rect starts inverted (left=width, right=0), so it stays empty unless a cell
            // widens it. A cell returning true asks for a full repaint instead.
            dirty.set(width, height, 0, 0);
            count = tiles.length;
            for (int i = 0; i < count; i++) {
                if (tiles[i].computeDirtyRect(dirty, currentTick)) {
                    invalidate(0, 0, width, height);
                    return;
                }
            }

            if (dirty.left < dirty.right && dirty.top < dirty.bottom) {
                invalidate(dirty);
            }
            return;
        }

        invalidate(0, 0, width, height);
    }

    @Override
    public final void tick() {
        final int dialogKind = boardState & 1027;
        // Dialog logic runs only while the dialog is fully open, not during its open or close
        // phase.
        if ((dialogKind & 1024) != 0 && (boardState & 6144) == 0) {
            if (resetPending) {
                ((JewelGameActivity) getContext()).pauseMusic();
                setBoardState((boardState & 1027) | 4096);
            } else {
                // Example at level 3: the total is 3000. The label and score rise by 100 per tick
                // for 30 ticks while the progress bar drains to 0. Sync runs at 5000, and at 9000
                // the next level starts and the dialog closes via 5121 (4096|1024|1).
                if (dialogKind == 1025) {
                    if (bonusCounter == 0) {
                        ((JewelGameActivity) getContext()).startMusic();
                    }

                    final int totalBonus = gameState.level * 1000;
                    bonusCounter += 100;
                    if (bonusCounter <= totalBonus) {
                        layout.upperLayout.labels.get(2).text = Integer.toString(bonusCounter);
                        scoreLine.setTargets(gameState.score + bonusCounter, gameState.phase, true);
                        progressBar.setValue(this, gameState.timerStep - (gameState.timerStep * bonusCounter) / totalBonus, 2);
                    } else {
                        ((JewelGameActivity) getContext()).pauseMusic();
                    }

                    if (bonusCounter == totalBonus + 2000) {
                        SocialApi.instance.sync();
                    }

                    if (bonusCounter >= totalBonus + 6000) {
                        gameState.startLevel(-1);
                        if (gameState.level >= 5) {
                            int achievementIndex = 3;
                            if (gameState.level < 20) {
                                achievementIndex = gameState.level / 5 - 1;
                            }
                            SocialApi.instance.unlockAchievement(levelAchievementIds[achievementIndex], 1);
                        }
                        progressBar.setMaxValue(gameState.timerStep, true);
                        refreshScoreLine();
                        setBoardState(5121);
                    }
                }

                // On the first fully open tick the round bonus is collected and shown, and the
                // score label is filled. Setting bonusCounter to 100 stops this from repeating
                // until the next opening zeroes it.
                if (dialogKind == 1026) {
                    if (bonusCounter == 0) {
                        final int pendingBonus = gameState.collectRoundBonus();
                        if (pendingBonus > 0) {
                            final String unlockedText = AppHolder.instance.getResources().getString(R.string.achievement_bonus);
                            final Bitmap badge = GraphicsResources.instance.loadBitmap("achievements/achievementbonus.png", 2, false);
                            SocialApi.instance.showNotification(pendingBonus + "x1000", unlockedText, badge, 2130772015, 0, true);
                        }
                        layout.lowerLayout.labels.get(2).text = Integer.toString(gameState.score);
                        refreshScoreLine();
                    }
                    bonusCounter = 100;
                }
            }
        }

        // The mode 5 clock runs only while idle or springing back with input on. Reaching zero
        // calls advanceTurn, which opens the end dialog or plays 512.
        if (gameState.getMode() == 5 && inputEnabled && (boardState == 1 || boardState == 0)) {
            final int previousTimeLeft = gameState.timeLeft;
            gameState.updateTimer(this);
            if (previousTimeLeft != gameState.timeLeft) {
                timeBar.setValue(this, gameState.timeLeft, 2);
                scoreLine.setLevelAndMax(gameState.timeLeft, gameState.getTimeLimit());
            }
            if (gameState.timeLeft == 0) {
                advanceTurn();
            }
        }

        if (boardState == 0) {
            if (!inputEnabled) {
                boolean resolved = true;
                // Only the first 64 cells are checked for a pending fall.
                for (int i = 0; i < 64; i++) {
                    if (tiles[i].fallDelay > 0) {
                        resolved = false;
                        break;
                    }
                }

                final int count = lightningTimes.length;
                for (int i = 0; i < count; i++) {
                    if (lightningTimes[i] > 0L) {
                        resolved = false;
                        break;
                    }
                }

                if (resolved) {
                    advanceTurn();
                }
            } else if (lastTouchTick >= 0L && hintStartTick < 0L && lastTouchTick + hintDelay < currentTick) {
                final ArrayList<Size> pending = gameState.pendingSwaps;
                if (pending.size() > 0) {
                    final int choices = pending.size() * 2;
                    if (choices != 0) {
                        final int chosen = Codec.random.nextInt(choices);
                        final Size match = pending.get(chosen / 2);
                        hintStartTick = lastTouchTick;
                        hintIndex = (chosen & 1) == 0 ? match.width : match.height;
                        tiles[hintIndex].setActive(true);
                        EventLogger.log(23);
                    }
                }
            }
        }

        if (boardState == 1) {
            int offset = swipeState.offset;
            // The step grows with elapsed ticks. With cellHeight 64 it is (3*64+8)/16 = 12 at tick
            // 0 and 16 at tick 1.
            final int step = ((currentTick - animStartTick + 3) * layout.cellHeight + 8) / 16;
            if (offset >= 0) {
                offset = offset < step ? 0 : offset - step;
            } else {
                offset = offset > -step ? 0 : offset + step;
            }

            swipeState.offset = offset;
            // When the offset reaches 0 without overshooting, the swipe returns to idle. An
            // inactive swipe keeps its source cell pending for a tap swap.
            if (offset == 0) {
                final int pendingCell = swipeState.active ? -1 : swipeState.fromCell;
                swipeState.reset();
                swipeState.pendingCell = pendingCell;
                setBoardState(0);
            }
        }

        if (boardState == 2) {
            int offset = swipeState.offset;
            final int step = ((currentTick - animStartTick + 3) * layout.cellHeight + 8) / 16;
            offset += offset < 0 ? -step : step;
            // After moving a full cell, trySwap decides: success resolves the turn, and failure
            // springs the tiles back through state 1.
            if (Math.abs(offset) >= (swipeState.axis == 0 ? layout.cellHeight : layout.cellWidth)) {
                if (gameState.trySwap(this, swipeState.fromCell, swipeState.toCell)) {
                    swipeState.reset();
                    setBoardState(0);
                    advanceTurn();
                } else {
                    setBoardState(1);
                }
            } else {
                swipeState.offset = offset;
            }
        }

        // Sync fires once within a 3-tick window, 3600 ticks after the last touch, outside
        // dialogs.
        if ((boardState & 1024) == 0 && lastTouchTick >= 0L &&
                lastTouchTick + 3600L < currentTick &&
                currentTick < lastTouchTick + 3600L + 3L) {
            SocialApi.instance.sync();
        }

        invalidateChanged();
        scoreLine.animate(this);
        progressBar.updateAnimation(this);
        timeBar.updateAnimation(this);
        // Reposting rather than looping keeps exactly one pending frame callback.
        removeCallbacks(frameTicker);
        postDelayed(frameTicker, 30L);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Runs only on the first layout, when the old size is zero, so later resizes do not
        // restart the game.
        if (!isInEditMode() && (oldWidth == 0 || oldHeight == 0)) {
            applyBoardBackground();
            restartGame();
        }
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    public final void applyBoardBackground() {
        final View backgroundHolder = getRootView().findViewById(R.id.background_holder);
        if (backgroundHolder == null) {
            return;
        }

        backgroundHolder.getLocationInWindow(locationBuffer);
        final int rootX = locationBuffer[0];
        final int rootY = locationBuffer[1];
        getLocationInWindow(locationBuffer);
        // The view's offset within the holder: a holder at (0,100) and the view at (20,180) give
        // (20,80).
        locationBuffer[0] -= rootX;
        locationBuffer[1] -= rootY;
        layout.rebuildLayers(locationBuffer[0],
                locationBuffer[1],
                rootX,
                rootY,
                backgroundHolder.getWidth(),
                backgroundHolder.getHeight());
        final BitmapDrawable drawable = new BitmapDrawable(AppHolder.instance.getResources(), GraphicsResources.instance.background);
        // The bitmap is drawn unscaled from the corner.
        drawable.setGravity(Gravity.TOP | Gravity.LEFT);
        backgroundHolder.setBackgroundDrawable(drawable);
    }
}
