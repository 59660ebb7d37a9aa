package eu.rentenor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eu.bl.common.base.OptionsMenu;
import eu.bl.common.graphics.GraphicsResources;
import eu.bl.common.graphics.TextRenderer;
import eu.bl.common.social.SocialApi;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app on a 1080×1920 screen and plays it as a player does: taps, drags and time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameDriver {
    /** Rows of a board with no run and no move: colour (row + column) % 3 + 1. */
    static final String DEAD = "12312312 23123123 31231231 12312312 23123123 31231231 12312312 23123123";

    ActivityController<JewelGameActivity> controller;
    JewelGameActivity activity;
    JewelView view;
    JewelBoard game;
    /** Achievements the game unlocked, in order. */
    List<String> unlocked = new ArrayList<String>();
    Bitmap screen;
    Canvas canvas;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SocialApi.instance = new SocialApi() {
            @Override
            public void unlockAchievement(String id, int steps) {
                unlocked.add(id);
                super.unlockAchievement(id, steps);
            }
        };
        controller = Robolectric.buildActivity(JewelGameActivity.class).setup();
        activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(screen);
    }

    /** Chooses a mode on the title. */
    void choose(int mode) {
        int button = 0;
        while (JewelGameActivity.MODES[button] != mode) {
            button++;
        }
        ((ViewGroup) activity.titleView).getChildAt(button).performClick();
        view = activity.board;
        game = view.gameState;
    }

    /** Chooses a mode and lets the board drop in. */
    void play(int mode) {
        choose(mode);
        steps(70);
    }

    /** Moves time on by n ticks of 33 ms, drawing the window after each. */
    void steps(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Steps until the board is idle and takes input again. */
    void settle() {
        for (int i = 0; i < 400 && !(view.boardState == 0 && view.inputEnabled); i++) {
            steps(1);
        }
    }

    /** Steps until the board is in the given state (1025 and 1026 are open dialogs). */
    void until(int state) {
        for (int i = 0; i < 400 && view.boardState != state; i++) {
            steps(1);
        }
    }

    /** Lays out the board from rows of digits (colours; 0 is the colour-0 gem). */
    void setBoard(String rows) {
        String digits = rows.replace(" ", "");
        for (int i = 0; i < 64; i++) {
            game.cells[i] = Character.digit(digits.charAt(i), 16);
        }
        game.syncTiles(view);
        game.buildSwapList();
    }

    /** DEAD with the given cells changed: pairs of cell index and value. */
    void setDead(int... changes) {
        setBoard(DEAD);
        for (int i = 0; i < changes.length; i += 2) {
            game.cells[changes[i]] = changes[i + 1];
        }
        game.syncTiles(view);
        game.buildSwapList();
    }

    /** Row 7 reads 4 4 1 … and row 6 has a 4 above the 1: moving it down makes a run. */
    void runOfThreeReady() {
        setDead(56, 4, 57, 4, 50, 4);
    }

    float centreX(int cell) {
        return (cell % 8 + 0.5f) * view.layout.cellWidth;
    }

    float centreY(int cell) {
        return (cell / 8 + 0.5f) * view.layout.cellHeight;
    }

    /** The composed background's pixel at dx, dy from the board's top-left corner. */
    int backgroundAt(int dx, int dy) {
        int[] board = new int[2];
        int[] holder = new int[2];
        view.getLocationInWindow(board);
        activity.findViewById(R.id.background_holder).getLocationInWindow(holder);
        return GraphicsResources.instance.background.getPixel(board[0] - holder[0] + dx, board[1] - holder[1] + dy);
    }

    void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the cell's jewel by dx, dy pixels in two moves and lets go. */
    void drag(int cell, float dx, float dy) {
        float x = centreX(cell);
        float y = centreY(cell);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    void tap(int cell) {
        touch(MotionEvent.ACTION_DOWN, centreX(cell), centreY(cell));
        touch(MotionEvent.ACTION_UP, centreX(cell), centreY(cell));
    }

    /** The sound player's pool, to see which sounds played. */
    SoundPool sounds() throws Exception {
        Field pool = OptionsMenu.class.getDeclaredField("pool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(activity.soundPlayer);
    }

    boolean played(int sound) throws Exception {
        return shadowOf(sounds()).wasResourcePlayed(
                activity.getResources().getIdentifier("sound" + sound, "raw", activity.getPackageName()));
    }

    /** The texts the board shows now. */
    List<String> texts() throws Exception {
        Field itemsField = TextRenderer.class.getDeclaredField("items");
        itemsField.setAccessible(true);
        List<String> texts = new ArrayList<String>();
        for (Object item : (List<?>) itemsField.get(view.textRenderer)) {
            Field text = item.getClass().getDeclaredField("text");
            text.setAccessible(true);
            texts.add((String) text.get(item));
        }
        return texts;
    }
}
