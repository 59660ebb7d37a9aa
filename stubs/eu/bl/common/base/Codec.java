// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.base;

import android.os.SystemClock;

/**
 * The shared random source and the game clock in ticks of 33 ms.
 */
public class Codec {
    public static RandomSource random = new RandomSource();

    public static int getTick() {
        return (int) (SystemClock.uptimeMillis() / 33);
    }
}
