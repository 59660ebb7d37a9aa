// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * The look of floating texts, a fill of colours running from top to bottom over an outline, and
 * how long they live and move, in ticks.
 */
public class GradientTextPaint extends Paint {
    final int strokeColor;
    final float strokeWidth;
    final float shadowRadius;
    int life = 20;
    int fadeIn;
    int fadeOut;
    int popTicks;
    int driftX;
    int bannerGap;
    float rise;

    public GradientTextPaint(Typeface typeface, float size, float strokeShare, float shadowShare, int color,
            int strokeColor) {
        super(Paint.ANTI_ALIAS_FLAG);
        setTypeface(typeface);
        setTextSize(size);
        setTextAlign(Paint.Align.CENTER);
        setColor(color);
        this.strokeColor = strokeColor;
        strokeWidth = size * strokeShare;
        shadowRadius = size * shadowShare;
    }

    /** The fill's colours from the top of the text to its baseline. */
    public void setColors(int[] colors) {
        setShader(new LinearGradient(0, -getTextSize(), 0, 0, colors, null, Shader.TileMode.CLAMP));
    }

    /**
     * life: ticks a text lives; fadeIn and fadeOut: ticks at its start and end; popTicks: ticks a
     * popping text grows; driftX and rise: pixels moved sideways and down over its life (negative
     * rise goes up); bannerGap: ticks between banners.
     */
    public void setStyle(int life, int fadeIn, int fadeOut, int popTicks, int driftX, int bannerGap, float rise) {
        this.life = life;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.popTicks = popTicks;
        this.driftX = driftX;
        this.bannerGap = bannerGap;
        this.rise = rise;
    }
}
