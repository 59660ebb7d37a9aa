// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * One character as a bitmap, drawn at an offset of x, y. A character rendered from a font is an
 * alpha mask, so the paint's colour tints it.
 */
public class Glyph {
    public int width;
    public int x;
    public int y;

    Bitmap bitmap;
    FontSpec font;
    int size;
    int style;

    /** The glyph of c is the given image. */
    public void build(char c, FontSpec font, Bitmap image) {
        this.font = font;
        bitmap = image;
        width = image.getWidth();
        size = image.getHeight();
    }

    /** Renders c in the font, size pixels high, in the Typeface style given. */
    public void build(char c, FontSpec font, int size, int style) {
        this.font = font;
        this.size = size;
        this.style = style;
        render(c);
    }

    /** Renders c like the other glyph: the same font, size and offsets. */
    public void build(char c, Glyph like) {
        font = like.font;
        size = like.size;
        style = like.style;
        x = like.x;
        y = like.y;
        render(c);
    }

    void render(char c) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        font.applyStyle(paint, size * 0.8f, 0, 0xffffffff, Paint.Style.FILL, null);
        paint.setTypeface(Typeface.create(font.typeface, style));
        String text = String.valueOf(c);
        width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        bitmap = Bitmap.createBitmap(width, size, Bitmap.Config.ALPHA_8);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        new Canvas(bitmap).drawText(text, 0, (size - metrics.descent - metrics.ascent) / 2, paint);
    }

    public void draw(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawBitmap(bitmap, x + this.x, y + this.y, paint);
    }
}
