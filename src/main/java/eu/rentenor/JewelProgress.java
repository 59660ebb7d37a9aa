package eu.rentenor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import eu.bl.common.base.AppHolder;
import eu.bl.common.graphics.GraphicsResources;

/**
 * A vertical bar beside the board, filled from the bottom to value / maxValue: the level bar on the
 * left and the time bar on the right. The shown value steps toward the target each tick.
 */
public class JewelProgress extends View {
    protected JewelTheme theme;
    protected Paint paint;
    protected int value;
    protected int shownValue;
    protected int maxValue = 1;
    protected int stepDivisor = 20;
    protected boolean resetMarked;

    public JewelProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        theme = (JewelTheme) AppHolder.instance.theme;
        paint = new Paint();
        paint.setColor(getId() == R.id.time_bar ? 0xff40a0ff : 0xffffc020);
    }

    /**
     * how 2 shows the value at once; 1 steps toward it at half the speed of 0.
     */
    public void setValue(JewelView view, int value, int how) {
        this.value = value;
        stepDivisor = how == 1 ? 40 : 20;
        if (how == 2 && shownValue != value) {
            shownValue = value;
            invalidate();
        }
    }

    /**
     * Empties the bar for a new maximum: at once with reset or after markReset, else stepping down.
     */
    public void setMaxValue(int max, boolean reset) {
        maxValue = max > 0 ? max : 1;
        value = 0;
        if (reset || resetMarked) {
            shownValue = 0;
            resetMarked = false;
        }
        invalidate();
    }

    public void markReset() {
        resetMarked = true;
    }

    public void updateAnimation(JewelView view) {
        if (shownValue != value) {
            int step = Math.max(1, maxValue / stepDivisor);
            shownValue = value > shownValue ? Math.min(value, shownValue + step) : Math.max(value, shownValue - step);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(theme.frameWidth, theme.totalHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int inset = GraphicsResources.scaleSize(8, GraphicsResources.SCALE_DENSITY);
        int height = getHeight() - inset * 2;
        int filled = height * Math.min(shownValue, maxValue) / maxValue;
        canvas.drawRect(inset, inset + height - filled, getWidth() - inset, inset + height, paint);
    }
}
