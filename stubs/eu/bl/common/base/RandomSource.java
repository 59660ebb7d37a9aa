// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.base;

import java.nio.ByteBuffer;

/**
 * A seeded xorshift generator whose whole state fits in one long, so a saved and loaded game draws
 * the same numbers.
 */
public class RandomSource {
    private long state = 0x9E3779B97F4A7C15L;

    public void setSeed(long seed) {
        state = seed ^ 0x9E3779B97F4A7C15L;
        if (state == 0) {
            state = 1;
        }
    }

    /** Returns 0 .. bound - 1. */
    public int nextInt(int bound) {
        state ^= state << 13;
        state ^= state >>> 7;
        state ^= state << 17;
        return (int) (((state >>> 1) & Long.MAX_VALUE) % bound);
    }

    public void save(ByteBuffer data) {
        data.putLong(state);
    }

    public void load(ByteBuffer data) {
        state = data.getLong();
    }
}
