/*
 * Draws a strip one badge high. The strip shows an animated score counter, up to four fading jewel
 * marks and a cross-fading centre text. When the level is tracked it also shows a level number at
 * the right, tinted by its share of the maximum. The constructor reads layout sizes from the
 * shared JewelTheme and builds paired stroke and fill paints. Callers set goals through
 * setTargets, setLevel and setLevelAndMax. animate is then called each tick to step the score,
 * fade counter and jewel alphas toward those goals, invalidating only when something moved, and
 * onDraw renders the current state.
 */
package eu.rentenor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import eu.bl.common.base.AppHolder;
import eu.bl.common.game.state.AppRegistry;
import eu.bl.common.graphics.FontSpec;
import eu.bl.common.graphics.GraphicsResources;

public class JewelScoreLine extends View {

    /** The character each lit jewel slot shows. */
    private static final String JEWEL = "\u25c6";

    /**
     * Eleven tint colours for the level number. onDraw picks one by the index (level*10)/maxLevel,
     * so level 0 takes the first entry and a level equal to maxLevel takes the last.
     */
    private static final int[] LIGHT_FILTER_COLORS = new int[]{ 0xFFC5111B, 0xFFF1431B, 0xFFF15919, 0xFFF17C14, 0xFFF09610,
        0xFFFFBA00, 0xFFE1B601, 0xFFB7AE04, 0xFF7FA209, 0xFF388C0E, 0xFF1D7606 };

    /**
     * One LightingColorFilter for each LIGHT_FILTER_COLORS entry, built only when level tracking
     * is on. It stays null otherwise, and onDraw reads it only while level is not -1.
     */
    private ColorFilter[] colorFilters = null;
    protected Paint scoreStrokePaint;
    protected Paint scorePaint;
    protected Paint textStrokePaint;
    protected Paint textPaint;
    protected float textCenterX;
    protected float textX;
    protected float baselineY;
    protected int mode;
    /**
     * Decimal digits of displayValue. onDraw rebuilds them only when the value differs from
     * lastDisplayed, so repeated frames reuse the text without building a new string.
     */
    protected StringBuffer digitBuffer;
    protected JewelTheme theme;
    /**
     * Alpha, 0 to 255, for each of the four jewel slots. Slot i heads toward 255 while litCount >
     * i and toward 0 otherwise.
     */
    protected int[] jewelAlphas;
    protected Paint jewelStrokePaint;
    protected Paint jewelPaint;

    protected float levelX;
    /**
     * Level count that the tint scale is measured against. It is -1 outside mode 5, which also
     * makes level -1 and switches off all level drawing.
     */
    protected int maxLevel;
    protected Paint levelStrokePaint;
    protected Paint levelPaint;
    protected String levelText;
    protected int level;
    /**
     * Last value accepted by setLevel. -1 means no level text has been set, and onDraw then shifts
     * the static centre text right by one cell width.
     */
    protected int lastLevel;

    public JewelScoreLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Edit mode skips all setup, so onMeasure and onDraw must check isInEditMode before
        // touching theme or any paint.
        if (isInEditMode()) {
            return;
        }
        theme = (JewelTheme) AppHolder.instance.theme;
        mode = AppRegistry.mode;
        // lastDisplayed starts at -1 while displayValue starts at 0, so the first onDraw always
        // builds the digit text "0".
        lastDisplayed = -1;
        digitBuffer = new StringBuffer(20);

        FontSpec smallFont = AppHolder.instance.smallFont;
        float fontSize = theme.badgeHeight * 0.7f;

        // the score is right-aligned just inside the label badge
        textX = theme.labelX + (int) (theme.labelWidth * 0.9f + 0.5f);
        // Example: badgeHeight 40 and fontSize 28 give (40 + 22.4) / 2 = 31.2, so the baseline
        // is 31.
        baselineY = (int) ((theme.badgeHeight + fontSize * 0.8f) / 2f + 0.5f);
        // Centre of the cross-fading text, a little past the middle of one badge width.
        textCenterX = (int) (theme.badgeWidth * 0.55f);
        FontSpec font = smallFont;
        int[] gradient;
        shownText = "";
        lastLevel = -1;
        // In mode 5 the maximum comes from the board's time limit at 30 units per level, e.g. a
        // limit of 300 gives 10. Any other mode gets -1, which disables the level display.
        maxLevel = mode == 5 ? ((JewelBoard) AppRegistry.board).getTimeLimit()/30 : -1;
        level = maxLevel;
        levelText = String.valueOf(level);
        // The level number is centred half a badge width in from the right screen edge.
        levelX = (int)(GraphicsResources.screenWidth - theme.badgeWidth * 0.5f);

        // score number text style
        scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        scorePaint.setTextAlign(Paint.Align.RIGHT);
        gradient = new int[] {0xFFFF5A5A, 0xFF950202};
        // The fill gradient runs from fontSize above the baseline down to the baseline, so it
        // spans the glyph height at this size.
        font.applyStyle(scorePaint, fontSize, 0, 0xFFFFFFFF, Paint.Style.FILL, new LinearGradient(0, baselineY - fontSize,
                        0, baselineY, gradient, null, Shader.TileMode.CLAMP));
        scoreStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        scoreStrokePaint.setTextAlign(Paint.Align.RIGHT);
        // The stroke is 15% of the font size wide. onDraw draws it before the fill, so only its
        // outer edge shows around the letters.
        font.applyStyle(scoreStrokePaint, fontSize, fontSize * .15f, 0xFFE0E0E0, Paint.Style.STROKE, null);

        // other text style
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        gradient = new int[] {0xFFFF5A5A, 0xFF950202};
        font.applyStyle(textPaint, fontSize, 0, 0xFFFFFFFF, Paint.Style.FILL, new LinearGradient(0, baselineY - fontSize,
                        0, baselineY, gradient, null, Shader.TileMode.CLAMP));
        textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        font.applyStyle(textStrokePaint, fontSize, fontSize * .15f, 0xFFE0E0E0, Paint.Style.STROKE, null);

        if (level != -1) {
            colorFilters = new ColorFilter[LIGHT_FILTER_COLORS.length];
            for (int i = 0; i < colorFilters.length; i++) {
                // With an add colour of 0 the filter only multiplies, scaling the paint's channels
                // by the listed colour.
                colorFilters[i] = new LightingColorFilter(LIGHT_FILTER_COLORS[i], 0x000000);
            }
            // level text style
            levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            levelPaint.setTextAlign(Paint.Align.CENTER);
            gradient = new int[] {0xFFFFFFFF, 0xFFBFBFBF};
            font.applyStyle(levelPaint, fontSize, 0, 0xFFFFFFFF, Paint.Style.FILL, new LinearGradient(0, baselineY -
                            fontSize, 0, baselineY, gradient, null, Shader.TileMode.CLAMP));
            levelStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            levelStrokePaint.setTextAlign(Paint.Align.CENTER);
            font.applyStyle(levelStrokePaint, fontSize, fontSize *.15f, 0xFF7F7F7F, Paint.Style.STROKE, null);
        }

        font = AppHolder.instance.largeFont;
        // Jewels use the large font at 1.1 times the text size.
        fontSize *= 1.1f;
        jewelAlphas = new int[4];

        // jewel text style
        jewelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        jewelPaint.setTextAlign(Paint.Align.RIGHT);
        // Reusing scorePaint's shader gives the jewels the score's gradient, which is laid out for
        // the score font size rather than the larger jewel size.
        font.applyStyle(jewelPaint, fontSize, 0, 0xFFFFFFFF, Paint.Style.FILL, scorePaint.getShader());
        jewelStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        jewelStrokePaint.setTextAlign(Paint.Align.RIGHT);
        font.applyStyle(jewelStrokePaint, fontSize, fontSize * .15f, 0xFF920606, Paint.Style.FILL_AND_STROKE, null);
    }

    /**
     * Set level text, cross-fading from the text shown before.
     */
    public void setLevel(int level) {
        // Mode 3 ignores level text. A repeated value is dropped, so a fade already running is not
        // restarted.
        if (lastLevel != level && mode != 3) {
            // The new text waits in pendingText and becomes shownText only when animate counts
            // fadeFrames down to zero. No invalidate happens here, so animate must keep running
            // for the fade to show and finish.
            pendingText = Integer.toString(level);
            fadeFrames = FADE_FRAMES;
            lastLevel = level;
        }
    }

    public void setDebugValue(float val) {
        // Shows the value at once with two decimals, skipping the fade. Setting lastLevel to -1
        // makes onDraw shift the text one cell right.
        pendingText = shownText = String.format("%.2f", val);
        fadeFrames = 0;
        lastLevel = -1;
        invalidate();
    }

    /**
     * Frames left in the text cross-fade. At 0, shownText is drawn alone.
     */
    protected int fadeFrames;
    private static final int FADE_FRAMES = 30;
    protected String pendingText;
    protected String shownText;

    /**
     * Set score target value, lit jewels count and, if requested, jump to them
     * at once and redraw the score line if any of them changed.
     */
    public void setTargets(int targetScore, int lit, boolean redraw) {
        // The goals are always stored. Without redraw, animate moves toward them over later ticks.
        litCount = lit;
        targetValue = targetScore;

        if (redraw) {
            boolean changed = false;
            if (displayValue != targetValue) {
                // With redraw, the shown score and every jewel alpha snap to their goals. The view
                // is invalidated only if one of them actually changed.
                displayValue = targetValue;
                changed = true;
            }
            int litMax = jewelAlphas.length;
            for (int i = 0; i < litMax; i++) {
                int alpha = litCount > i ? 255 : 0;
                if (jewelAlphas[i] != alpha) {
                    jewelAlphas[i] = alpha;
                    changed = true;
                }
            }
            if (changed) {
                invalidate();
            }
        }
    }

    /**
     * Goals read by animate and setTargets: how many jewel slots to light and which score to count
     * toward.
     */
    protected int litCount;
    protected int targetValue;

    /**
     * Set current level and max level from raw values and redraw the score line
     * if the level changed.
     */
    public void setLevelAndMax(int time, int maxTime) {
        // Only views that track a level, in mode 5, react to this call.
        if (level == -1) {
            return;
        }
        // Example: time 95 becomes level 3. maxLevel is refreshed only when the level itself
        // changes.
        int lvl = time/30;
        if (lvl == level) {
            return;
        }
        level = lvl;
        levelText = String.valueOf(level);
        maxLevel = maxTime/30;
        invalidate();
    }

    /* view methods */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        } else {
            // Height is always the theme's badge height. Width is the spec size whatever the
            // spec's mode.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    theme.badgeHeight);
        }
    }

    /**
     * lastDisplayed records which displayValue digitBuffer currently holds. displayValue is the
     * score on screen, stepped by animate or snapped by setTargets.
     */
    protected int lastDisplayed;
    protected int displayValue;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        if (lastDisplayed != displayValue) {
            lastDisplayed = displayValue;
            digitBuffer.setLength(0);
            int score = displayValue;
            // Digits come out least significant first and are then reversed. The do-while writes
            // "0" for zero. E.g. 407 appends 7, 0, 4 and reverses to "407".
            do {
                digitBuffer.append((char) (score % 10 + '0'));
                score /= 10;
            } while (score != 0);
            digitBuffer.reverse();
        }

        int len = digitBuffer.length();
        // Each text is drawn stroke first and fill second, so the fill lies over the outline.
        canvas.drawText(digitBuffer, 0, len, textX, baselineY, scoreStrokePaint);
        canvas.drawText(digitBuffer, 0, len, textX, baselineY, scorePaint);
        // The lit jewels stand in a row at the start of the label badge, each at its own alpha.
        float jewelStep = jewelPaint.getTextSize();
        for (int i = 0; i < jewelAlphas.length; i++) {
            if (jewelAlphas[i] != 0) {
                // Slot i is right-aligned at labelX plus (i+1) jewel sizes. E.g. with text size 30
                // and labelX 100, slot 0 ends at 130 and slot 3 ends at 220.
                float jewelX = theme.labelX + jewelStep * (i + 1);
                // Alpha is set on both paints for every slot because all slots share the same two
                // paints.
                jewelStrokePaint.setAlpha(jewelAlphas[i]);
                jewelPaint.setAlpha(jewelAlphas[i]);
                canvas.drawText(JEWEL, jewelX, baselineY, jewelStrokePaint);
                canvas.drawText(JEWEL, jewelX, baselineY, jewelPaint);
            }
        }
        if (fadeFrames == 0) {
            // The static text moves one cell right when no level has been set. During a fade it
            // always stays centred.
            int offX = lastLevel == -1 ? theme.cellWidth : 0;
            canvas.drawText(shownText, textCenterX + offX, baselineY, textStrokePaint);
            canvas.drawText(shownText, textCenterX + offX, baselineY, textPaint);
        } else {
            // The old text fades out as fadeFrames runs from 30 down to 1, and the new text fades
            // in with the complement. E.g. at 15 frames the old text gets 255*15/30 = 127 and the
            // new text 128.
            int alpha = 255 * fadeFrames / FADE_FRAMES;
            textStrokePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
            canvas.drawText(shownText, textCenterX, baselineY, textStrokePaint);
            canvas.drawText(shownText, textCenterX, baselineY, textPaint);
            alpha = 255 - alpha;
            textStrokePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
            canvas.drawText(pendingText, textCenterX, baselineY, textStrokePaint);
            canvas.drawText(pendingText, textCenterX, baselineY, textPaint);
            // Restores full opacity because these same paints draw the static text on later
            // frames.
            textStrokePaint.setAlpha(0xFF);
            textPaint.setAlpha(0xFF);
        }
        if (level != -1) {
            // tint the level by its share of the maximum
            int levelIdx = (level*10)/maxLevel;
            // E.g. level 7 of maxLevel 10 picks index 7, and level 3 of 12 picks 30/12 = 2. The
            // filter multiplies the white-to-grey gradient by that colour.
            levelPaint.setColorFilter(colorFilters[levelIdx]);
            // The outline takes the same colour at half brightness. Shifting right one bit and
            // masking with 0x7F7F7F halves each channel without bits spilling into the next one,
            // and alpha is forced opaque.
            levelStrokePaint.setColor(0xFF000000 | ((LIGHT_FILTER_COLORS[levelIdx]  >>> 1) & 0x7F7F7F));
            canvas.drawText(levelText, levelX, baselineY, levelStrokePaint);
            canvas.drawText(levelText, levelX, baselineY, levelPaint);
        }
    }

    /* animation methods */

    public final void animate(JewelView view) {
        boolean modified = false;
        // The score moves only on even ticks. Each step is the largest power of ten not above the
        // remaining gap, but at least 10, and an overshoot is clamped. E.g. from 0 toward 345 it
        // goes 100, 200, 300, then 310 to 340, then 350, which is clamped to 345.
        if ((view.currentTick & 1) == 0 && displayValue != targetValue) {
            if (displayValue < targetValue) {
                int diff = (int) Math.pow(10f, Math.floor(Math.log10(targetValue - displayValue)));
                displayValue += diff > 10 ? diff : 10;
                if (displayValue > targetValue) {
                    displayValue = targetValue;
                }
            }
            else {
                int diff = (int) Math.pow(10f, Math.floor(Math.log10(displayValue - targetValue)));
                displayValue -= diff > 10 ? diff : 10;
                if (displayValue < targetValue) {
                    displayValue = targetValue;
                }
            }
            modified = true;
        }
        if (fadeFrames > 0) {
            // When the fade ends, the pending text becomes the shown text. pendingText is cleared
            // because onDraw draws it only while fadeFrames is above zero.
            if (--fadeFrames == 0) {
                shownText = pendingText;
                pendingText = null;
            }
            modified = true;
        }
        int jewelMax = jewelAlphas.length;
        for (int i = 0; i < jewelMax; i++) {
            int alpha = jewelAlphas[i];
            // Each slot moves 32 alpha per tick in either direction, so a full fade takes 8 ticks:
            // 8*32 = 256, which is clamped to 255.
            alpha += litCount > i ? 32 : -32;
            if (alpha > 255) {
                alpha = 255;
            } else if (alpha < 0) {
                alpha = 0;
            }
            if (jewelAlphas[i] != alpha) {
                jewelAlphas[i] = alpha;
                modified = true;
            }
        }
        if (modified) {
            invalidate();
        }
    }
}
