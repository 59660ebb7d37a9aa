// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An animation whose frames stand side by side in one bitmap. width and height are one frame's,
 * advance the number of frames.
 */
public class AnimSprite {
    public int width;
    public int height;
    public int advance;
    public int alpha = 255;
    public int baseAlpha = 255;

    final Bitmap sheet;
    final Rect source = new Rect();
    final RectF target = new RectF();
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public AnimSprite(Bitmap sheet, int frames) {
        this.sheet = sheet;
        advance = frames;
        width = sheet.getWidth() / frames;
        height = sheet.getHeight();
    }

    /** Draws the frame with its top-left corner at x, y. */
    public void draw(Canvas canvas, float x, float y, int frame, Paint paint) {
        source.set(frame * width, 0, frame * width + width, height);
        target.set(x, y, x + width, y + height);
        canvas.drawBitmap(sheet, source, target, paint);
    }

    /** Draws the frame scaled and centred on x, y. */
    public void draw(Canvas canvas, float x, float y, int frame, float scale, int alpha) {
        source.set(frame * width, 0, frame * width + width, height);
        float halfWidth = width * scale / 2;
        float halfHeight = height * scale / 2;
        target.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        paint.setAlpha(alpha);
        canvas.drawBitmap(sheet, source, target, paint);
    }
}
