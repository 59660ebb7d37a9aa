// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.ArrayList;

/**
 * Texts that rise and fade over their paint's life, banners shown one after another in the middle
 * of the area, and score rings.
 */
public class TextRenderer {
    static class Item {
        String text;
        float x;
        float y;
        int start;
        int score;
        boolean pop;
        boolean banner;
        GradientTextPaint paint;
    }

    static final int RING_TICKS = 10;

    final ArrayList<Item> items = new ArrayList<Item>();
    final ArrayList<Item> pool = new ArrayList<Item>();
    final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Matrix matrix = new Matrix();
    int width;
    int height;
    int bannerEnd;

    public TextRenderer() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xffffffff);
    }

    /** Measures the characters in the paint and readies count items, so play allocates little. */
    public void preload(String chars, GradientTextPaint paint, int count) {
        paint.measureText(chars);
        while (pool.size() < count) {
            pool.add(new Item());
        }
    }

    Item obtain(String text, float x, float y, int tick, GradientTextPaint paint, boolean pop) {
        Item item = pool.isEmpty() ? new Item() : pool.remove(pool.size() - 1);
        item.text = text;
        item.x = x;
        item.y = y;
        item.start = tick;
        item.paint = paint;
        item.pop = pop;
        item.banner = false;
        items.add(item);
        return item;
    }

    /** A ring that widens with the score; it starts at the next draw. */
    public void addScoreEffect(int x, int y, int score) {
        obtain(null, x, y, Integer.MIN_VALUE, null, false).score = score;
    }

    public void addText(int x, int y, String text, int tick, GradientTextPaint paint, boolean pop) {
        obtain(text, x, y, tick, paint, pop);
    }

    /** Banners wait for the one before to end, plus the paint's gap. */
    public void addBanner(String text, int tick, GradientTextPaint paint, boolean pop) {
        int start = Math.max(tick, bannerEnd + paint.bannerGap);
        obtain(text, 0, 0, start, paint, pop).banner = true;
        bannerEnd = start + paint.life;
    }

    /** Keeps texts inside the width by the margin and lifts a text that covers an earlier one. */
    public void arrange(int tick, int width, int height, int margin) {
        this.width = width;
        this.height = height;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.text == null || item.banner) {
                continue;
            }
            float half = item.paint.measureText(item.text) / 2;
            item.x = Math.max(half + margin, Math.min(item.x, width - half - margin));
            item.y = Math.max(item.paint.getTextSize(), Math.min(item.y, height));
            for (int j = 0; j < i; j++) {
                Item other = items.get(j);
                if (other.text != null && !other.banner && other.start == item.start
                        && Math.abs(other.x - item.x) < half * 2 && Math.abs(other.y - item.y) < item.paint.getTextSize()) {
                    item.y = other.y - item.paint.getTextSize();
                }
            }
        }
    }

    public void draw(Canvas canvas, int tick) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item.start == Integer.MIN_VALUE) {
                item.start = tick;
            }
            int age = tick - item.start;
            int life = item.paint != null ? item.paint.life : RING_TICKS;
            if (age >= life) {
                pool.add(items.remove(i));
            } else if (age >= 0) {
                if (item.text == null) {
                    ringPaint.setAlpha(255 * (life - age) / life);
                    ringPaint.setStrokeWidth(4 * GraphicsResources.density);
                    canvas.drawCircle(item.x, item.y, (10 + item.score / 4f) * GraphicsResources.density * (age + 1) / life, ringPaint);
                } else {
                    drawText(canvas, item, age);
                }
            }
        }
    }

    void drawText(Canvas canvas, Item item, int age) {
        GradientTextPaint paint = item.paint;
        int alpha = 255;
        if (age < paint.fadeIn) {
            alpha = 255 * (age + 1) / (paint.fadeIn + 1);
        } else if (paint.life - age <= paint.fadeOut) {
            alpha = 255 * (paint.life - age) / (paint.fadeOut + 1);
        }
        float x = (item.banner ? width / 2f : item.x) + paint.driftX * age / (float) paint.life;
        float y = (item.banner ? height / 2f : item.y) + paint.rise * GraphicsResources.density * age / paint.life;
        canvas.save();
        if (item.pop && age < paint.popTicks) {
            float scale = 0.5f + 0.5f * age / paint.popTicks;
            canvas.scale(scale, scale, x, y);
        }
        Shader shader = paint.getShader();
        int color = paint.getColor();
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(paint.strokeWidth);
        paint.setColor(paint.strokeColor);
        paint.setAlpha(alpha);
        paint.setShadowLayer(paint.shadowRadius, 0, paint.shadowRadius / 3, alpha / 2 << 24);
        canvas.drawText(item.text, x, y, paint);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        if (shader != null) {
            matrix.setTranslate(0, y);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawText(item.text, x, y, paint);
        paint.setColor(color);
        canvas.restore();
    }

    public boolean isIdle() {
        return items.isEmpty();
    }
}
