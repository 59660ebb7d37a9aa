// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * A line of text in a box from left to right, height pixels high from top, its baseline padding (a
 * share of the height) above the bottom. The text is filled with the colour or shader over an
 * outline of the stroke colour.
 */
public class LabelItem {
    public String text;

    final float left;
    final float right;
    final float baseline;
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    final FontSpec font;
    final float size;

    public LabelItem(FontSpec font, Paint.Align align, String text, float left, float right, float top,
            float height, float padding) {
        this.font = font;
        this.text = text;
        this.left = left;
        this.right = right;
        size = height * (1 - padding);
        baseline = top + size;
        fill.setTextAlign(align);
        stroke.setTextAlign(align);
        setStyle(Typeface.NORMAL, 0xffffffff, 0xff000000, null);
    }

    public void setStyle(int style, int color, int strokeColor, Shader shader) {
        font.applyStyle(fill, size, 0, color, Paint.Style.FILL, shader);
        font.applyStyle(stroke, size, size * 0.12f, strokeColor, Paint.Style.STROKE, null);
        fill.setTypeface(Typeface.create(font.typeface, style));
        stroke.setTypeface(fill.getTypeface());
    }

    /** Takes the parent's style. */
    public void attachTo(LabelItem parent) {
        setStyle(parent.fill.getTypeface().getStyle(), parent.fill.getColor(), parent.stroke.getColor(), parent.fill.getShader());
    }

    void draw(Canvas canvas, int alpha) {
        float x = fill.getTextAlign() == Paint.Align.LEFT ? left
                : fill.getTextAlign() == Paint.Align.RIGHT ? right : (left + right) / 2;
        stroke.setAlpha(alpha);
        fill.setAlpha(alpha);
        canvas.drawText(text, x, baseline, stroke);
        canvas.drawText(text, x, baseline, fill);
    }
}
