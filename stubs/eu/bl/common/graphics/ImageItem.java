// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A dialog's picture, scaled, with its top-left corner or, when centred, its centre at x, y.
 */
public class ImageItem {
    final Bitmap bitmap;
    final RectF bounds;

    public ImageItem(Bitmap bitmap, float x, float y, float scale, boolean centred) {
        this.bitmap = bitmap;
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        if (centred) {
            x -= width / 2;
            y -= height / 2;
        }
        bounds = new RectF(x, y, x + width, y + height);
    }

    void draw(Canvas canvas, Paint paint) {
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }
}
