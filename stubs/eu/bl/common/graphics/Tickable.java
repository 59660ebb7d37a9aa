// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

/**
 * Something advanced once a tick.
 */
public interface Tickable {
    void tick();
}
