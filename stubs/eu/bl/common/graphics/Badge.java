// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Canvas;

/**
 * A round button drawn as a sprite frame centred on x, y; a selected button shows its other frame,
 * a disabled one is faint.
 */
public class Badge {
    public boolean enabled = true;

    final AnimSprite sprite;
    final float x;
    final float y;
    final float scale;
    final int frame;
    final int selectedFrame;

    public Badge(AnimSprite sprite, float x, float y, float scale, int frame, int selectedFrame) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.frame = frame;
        this.selectedFrame = selectedFrame;
    }

    boolean contains(int touchX, int touchY, float radius) {
        float dx = touchX - x;
        float dy = touchY - y;
        return dx * dx + dy * dy <= radius * radius;
    }

    void draw(Canvas canvas, boolean selected, int alpha) {
        sprite.draw(canvas, x, y, selected && enabled ? selectedFrame : frame, scale, enabled ? alpha : alpha / 3);
    }
}
