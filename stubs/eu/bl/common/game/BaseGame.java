// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.game;

import java.nio.ByteBuffer;

import eu.bl.common.game.state.AppRegistry;

/**
 * A game with a type, a mode and a leaderboard, saved behind a header of its type and mode.
 */
public abstract class BaseGame {
    public int typeId;
    public int mode;
    public int leaderboardId = -1;

    /** The board size is fixed by the subclass. */
    public BaseGame(int sizeX, int sizeY) {
    }

    public boolean save(ByteBuffer data) {
        data.putInt(typeId);
        data.putInt(mode);
        return true;
    }

    /** Refuses another game's data, leaving this game and the buffer as they were. */
    public boolean load(ByteBuffer data) {
        if (data.remaining() < 8 || data.getInt(data.position()) != typeId) {
            return false;
        }
        data.getInt();
        mode = AppRegistry.mode = data.getInt();
        return true;
    }

    public abstract void submitScore();

    public int getMode() {
        return mode;
    }
}
