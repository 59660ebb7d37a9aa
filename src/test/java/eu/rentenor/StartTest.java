/*
 * Runs the game a set number of steps, then draws the title view into a bitmap to check that the
 * icon fades in and the tune starts. It then calls play(0) and checks that the music stops and the
 * board is shown with input on. Both screens are saved as PNGs under target.
 */
package eu.rentenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.FileOutputStream;

import org.junit.Test;

/** Job 1, and the start command: the title, then the board of the first mode, saved as pictures. */
public class StartTest extends GameDriver {
    Bitmap title() {
        Bitmap title = Bitmap.createBitmap(activity.titleView.getWidth(), activity.titleView.getHeight(), Bitmap.Config.ARGB_8888);
        activity.titleView.draw(new Canvas(title));
        return title;
    }

    int iconRed() {
        Bitmap title = title();
        int size = activity.title.icon.getWidth();
        // Samples half an icon width in from the title's right edge, at 70% of the icon's height
        // below offsetY, and returns the red channel there.
        return Color.red(title.getPixel(title.getWidth() - size / 2, activity.title.offsetY + size * 7 / 10));
    }

    void save(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void titleFadesInWithItsTuneThenAModeOpensTheBoard() throws Exception {
        steps(9);
        assertNull(activity.music);
        int fading = iconRed();
        steps(25);
        save("screen-title.png");
        assertTrue(activity.music.isPlaying());
        assertEquals(0xe0, iconRed());
        assertEquals(0xff1e2a4a, title().getPixel(10, 10));
        // The background's red is 0x1e, so after nine steps the icon must be strictly between 50
        // and 184, partway through its fade.
        assertTrue(fading > 0x1e + 20 && fading < 0xe0 - 40);

        play(0);
        save("screen-board.png");
        assertFalse(activity.music.isPlaying());
        assertTrue(view.isShown());
        assertEquals(0, view.boardState);
        assertTrue(view.inputEnabled);
    }
}
