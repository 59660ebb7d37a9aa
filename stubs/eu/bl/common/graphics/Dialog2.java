// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * A dialog of a panel, labels, a picture and up to three buttons. It grows and fades in as its
 * progress goes from 0 to 2 and answers touches on its enabled buttons.
 */
public class Dialog2 {
    public DigitCounter digits;
    public ArrayList<LabelItem> labels = new ArrayList<LabelItem>();
    public Badge badge1;
    public Badge badge2;
    public Badge badge3;
    public LabelItem label1;
    public LabelItem label2;
    public ImageItem icon;

    int hitRadius = 48;
    int slop = 16;
    int selected;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** A button takes touches within radius plus slop of its centre, in 1080-wide screen pixels. */
    public void setGrid(int radius, int slop) {
        hitRadius = radius;
        this.slop = slop;
    }

    public void resetSelection() {
        selected = 0;
    }

    /** Selects the enabled button under the finger; true when the selection changed. */
    public boolean touchMove(int x, int y) {
        int button = buttonAt(x, y);
        boolean changed = button != selected;
        selected = button;
        return changed;
    }

    /** Returns 1, 2 or 3 for the enabled button under the finger, else -1. */
    public int touchUp(int x, int y) {
        int button = buttonAt(x, y);
        selected = 0;
        return button == 0 ? -1 : button;
    }

    public void dismiss() {
        selected = 0;
    }

    int buttonAt(int x, int y) {
        float radius = (hitRadius + slop) * GraphicsResources.density;
        Badge[] badges = { badge1, badge2, badge3 };
        for (int i = 0; i < badges.length; i++) {
            if (badges[i] != null && badges[i].enabled && badges[i].contains(x, y, radius)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** progress 0 hides the dialog; 2 and above show it whole. */
    public void draw(Canvas canvas, float progress) {
        float shown = Math.min(progress / 2, 1);
        if (shown <= 0) {
            return;
        }
        int alpha = (int) (255 * shown);
        canvas.save();
        float scale = 0.5f + 0.5f * shown;
        canvas.scale(scale, scale, digits.bounds.centerX(), digits.bounds.centerY());
        paint.setAlpha(alpha);
        digits.draw(canvas, paint);
        if (icon != null) {
            icon.draw(canvas, paint);
        }
        Badge[] badges = { badge1, badge2, badge3 };
        for (int i = 0; i < badges.length; i++) {
            if (badges[i] != null) {
                badges[i].draw(canvas, selected == i + 1, alpha);
            }
        }
        for (LabelItem label : labels) {
            label.draw(canvas, alpha);
        }
        if (label1 != null) {
            label1.draw(canvas, alpha);
        }
        if (label2 != null) {
            label2.draw(canvas, alpha);
        }
        canvas.restore();
    }
}
