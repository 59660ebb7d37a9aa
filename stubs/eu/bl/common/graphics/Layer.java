// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;

/**
 * One layer of a composed background, a bitmap at left and top or a nine-patch stretched into
 * rect.
 */
public class Layer {
    public Bitmap bitmap;
    public int left;
    public int top;
    public NinePatch ninePatch;
    public Rect rect;
}
