// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.base;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The sound player. Sound id n plays the app's raw resource "sound" + n through a SoundPool,
 * loaded on first use.
 */
public class OptionsMenu {
    final Context context;
    final SoundPool pool;
    final int[] loaded = new int[16];

    public OptionsMenu(Context context) {
        this.context = context;
        pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
    }

    public int play(int id, float volume, int loop) {
        return playScaled(id, volume, loop, 0, 1.0f);
    }

    /** rate is the playback speed, 0.5 to 2. */
    public int playScaled(int id, float volume, int loop, int priority, float rate) {
        if (loaded[id] == 0) {
            int resId = context.getResources().getIdentifier("sound" + id, "raw", context.getPackageName());
            loaded[id] = pool.load(context, resId, 1);
        }
        return pool.play(loaded[id], volume, volume, priority, loop, Math.max(0.5f, Math.min(rate, 2.0f)));
    }
}
