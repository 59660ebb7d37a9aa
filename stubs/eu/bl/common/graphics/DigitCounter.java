// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A glyph drawn at x, y, scaled to a width; a dialog's panel.
 */
public class DigitCounter {
    final Glyph glyph;
    final RectF bounds;

    public DigitCounter(Glyph glyph, int x, float y, int width) {
        this.glyph = glyph;
        bounds = new RectF(x, y, x + width, y + (float) width * glyph.bitmap.getHeight() / glyph.bitmap.getWidth());
    }

    void draw(Canvas canvas, Paint paint) {
        canvas.drawBitmap(glyph.bitmap, null, bounds, paint);
    }
}
