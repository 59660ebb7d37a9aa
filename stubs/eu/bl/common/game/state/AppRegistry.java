// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.game.state;

import eu.bl.common.game.BaseGame;

/**
 * The chosen mode and the running game. mode always equals board.mode: whatever sets one sets
 * both.
 */
public class AppRegistry {
    public static int mode;
    public static BaseGame board;
}
