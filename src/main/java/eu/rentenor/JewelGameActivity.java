/*
 * Runs the title screen and the game screen in one activity by swapping the content view; a null
 * board is what marks the title as showing. Each mode button calls chooseMode, which restores that
 * mode's game from its own private file "game" + mode or starts a fresh 8×8 board, then shows the
 * game layout and starts the board's ticker. Going back or pausing stops the ticker and writes the
 * board to the file of AppRegistry.mode, the mode last chosen. Looping music starts when the title
 * animation ends and is paused when a mode is chosen, on back or on pause. The leaderboard dialog
 * submits the current score, then lists each mode's best.
 */
package eu.rentenor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import eu.bl.common.app.BaseGameActivity;
import eu.bl.common.game.state.AppRegistry;
import eu.bl.common.social.SocialApi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * The title screen with a button for each mode, then the board of the chosen mode. Each mode keeps
 * its game in progress in a file of its own, saved when the board is left or the app pauses.
 */
public class JewelGameActivity extends BaseGameActivity implements AnimationListener {
    /**
     * MODES and MODE_NAMES are parallel: index i gives one button, its mode number and its label,
     * and the leaderboard walks them in the same order.
     */
    static final int[] MODES = { 0, 3, 4, 5 };
    static final int[] MODE_NAMES = { R.string.mode0, R.string.mode3, R.string.mode4, R.string.mode5 };

    TitleAnimation title;
    LinearLayout titleView;
    JewelView board;
    MediaPlayer music;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = new TitleAnimation();
        // The title animation calls back through onAnimationEnd, which starts the music.
        title.listener = new WeakReference<AnimationListener>(this);
        titleView = new LinearLayout(this);
        titleView.setOrientation(LinearLayout.VERTICAL);
        titleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        titleView.setBackground(title);
        for (int i = 0; i < MODES.length; i++) {
            // A final copy of the mode for the click listener.
            final int mode = MODES[i];
            Button button = new Button(this);
            button.setText(MODE_NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    chooseMode(mode);
                }
            });
            titleView.addView(button);
        }
        showTitle();
    }

    void showTitle() {
        // Clearing board first is what the resume, pause, back and menu handlers test to know the
        // title is showing.
        board = null;
        setContentView(titleView);
        // Rebuilds the options menu, which onCreateOptionsMenu leaves empty on the title.
        invalidateOptionsMenu();
        title.start();
    }

    void chooseMode(int mode) {
        JewelBoard game = (JewelBoard) AppRegistry.board;
        byte[] saved = readGame(mode);
        // A missing or unreadable file gives null, and load returning false rejects the data;
        // either way a fresh game starts.
        if (saved == null || !game.load(ByteBuffer.wrap(saved))) {
            // A new board: the game left for another mode stays saved as it was, unsettled.
            AppRegistry.board = game = new JewelBoard(8, 8);
            game.startGame();
        }
        // One value goes to the board's mode, the registry's mode (which names the save file) and
        // the leaderboard id.
        game.mode = AppRegistry.mode = game.leaderboardId = mode;
        title.pause();
        pauseMusic();
        setContentView(R.layout.game);
        // Only mode 5 shows the time bar; INVISIBLE keeps its space in the layout.
        findViewById(R.id.time_bar).setVisibility(mode == 5 ? View.VISIBLE : View.INVISIBLE);
        board = findViewById(R.id.board);
        board.startTicker();
        invalidateOptionsMenu();
    }

    byte[] readGame(int mode) {
        // Any IOException, including a file that does not exist yet, makes readGame return null.
        try (FileInputStream in = openFileInput("game" + mode)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    void saveGame() {
        // The board writes into a 1024-byte buffer; only the bytes up to its position are written
        // out.
        ByteBuffer data = ByteBuffer.allocate(1024);
        AppRegistry.board.save(data);
        try (FileOutputStream out = openFileOutput("game" + AppRegistry.mode, MODE_PRIVATE)) {
            out.write(data.array(), 0, data.position());
        } catch (IOException e) {
            // The game goes on; only its copy is lost.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (board != null) {
            board.startTicker();
        } else {
            title.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseMusic();
        if (board != null) {
            board.stopTicker();
            // Saving on every pause keeps the game if the process is later killed.
            saveGame();
        } else {
            title.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (music != null) {
            music.release();
            music = null;
        }
    }

    @Override
    public void onBackPressed() {
        // On the title, back does what the platform does by default.
        if (board == null) {
            super.onBackPressed();
            return;
        }
        // Stops the ticker and music and saves before showTitle clears board, since saveGame reads
        // the board through AppRegistry.
        board.stopTicker();
        pauseMusic();
        saveGame();
        showTitle();
    }

    @Override
    public void onAnimationEnd() {
        startMusic();
    }

    public void startMusic() {
        // Created lazily on the first start and kept until onDestroy releases it.
        if (music == null) {
            music = MediaPlayer.create(this, R.raw.tune);
            music.setLooping(true);
        }
        music.start();
    }

    public void pauseMusic() {
        // Pausing only when playing avoids calling pause on a player that is not started.
        if (music != null && music.isPlaying()) {
            music.pause();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (board == null) {
            // Returning false shows no menu on the title.
            return false;
        }
        menu.add(Menu.NONE, R.string.new_game, Menu.NONE, R.string.new_game);
        menu.add(Menu.NONE, R.string.hint, Menu.NONE, R.string.hint);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only two items are ever added, so anything else is the hint.
        if (item.getItemId() == R.string.new_game) {
            board.requestReset();
        } else {
            board.showHint();
        }
        return true;
    }

    /**
     * -1 is the leaderboard: the best score of each mode, filled in each time it shows. The board
     * opens it only once a game over has settled the game, so that game's final score goes first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The empty message gives the dialog a message to replace; onPrepareDialog fills it each
        // time it shows.
        return new AlertDialog.Builder(this).setTitle(R.string.leaderboard).setMessage("").create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Submitted first so the current game's score is counted in the best scores read below.
        AppRegistry.board.submitScore();
        StringBuilder scores = new StringBuilder();
        for (int i = 0; i < MODES.length; i++) {
            // One line per mode, as "name: best".
            scores.append(getString(MODE_NAMES[i])).append(": ").append(SocialApi.instance.getBestScore(MODES[i])).append('\n');
        }
        ((AlertDialog) dialog).setMessage(scores);
    }
}
