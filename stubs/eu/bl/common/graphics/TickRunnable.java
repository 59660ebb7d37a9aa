// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

/**
 * A Runnable that ticks its Tickable.
 */
public class TickRunnable implements Runnable {
    final Tickable target;

    public TickRunnable(Tickable target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.tick();
    }
}
