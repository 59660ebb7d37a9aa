// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * A typeface and how text is styled in it.
 */
public class FontSpec {
    public Typeface typeface;

    public FontSpec(Typeface typeface) {
        this.typeface = typeface;
    }

    public void applyStyle(Paint paint, float size, float strokeWidth, int color, Paint.Style style, Shader shader) {
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setShader(shader);
    }
}
