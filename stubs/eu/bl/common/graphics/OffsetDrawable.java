// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import eu.bl.common.base.AppHolder;

/**
 * A bitmap drawn unscaled at its bounds moved by offsetX and offsetY. padding holds left, top,
 * right, bottom and the two offsets given at construction.
 */
public class OffsetDrawable extends BitmapDrawable {
    public int offsetX;
    public int offsetY;
    public int[] padding = new int[6];

    public OffsetDrawable(Bitmap bitmap, int offsetX, int offsetY) {
        super(AppHolder.instance.getResources(), bitmap);
        this.offsetX = padding[4] = offsetX;
        this.offsetY = padding[5] = offsetY;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            Rect bounds = getBounds();
            canvas.drawBitmap(bitmap, bounds.left + offsetX, bounds.top + offsetY, getPaint());
        }
    }
}
