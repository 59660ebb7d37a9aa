// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

/**
 * The sprites of one sheet set.
 */
public class SpriteSet {
    public AnimSprite[] sprites;
}
