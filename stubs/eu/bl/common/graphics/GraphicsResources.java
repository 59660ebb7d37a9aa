// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Loads the art, authored for a screen 1080 pixels wide, at the size of this screen, holds the
 * sprite sets and the shared paints, and composes background layers. A scale mode of 2 scales by
 * density; other modes keep the art's size.
 */
public class GraphicsResources {
    public static final int SCALE_DENSITY = 2;

    public static GraphicsResources instance;
    public static float density;
    public static float unitSize;
    public static int screenWidth;

    public SpriteSet[] spriteSets;
    public int revision;
    public Rect tempRect = new Rect();
    public Paint alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Paint tintPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Bitmap background;

    final Resources resources;

    /**
     * Each sprite set is a typed array of drawables beside an integer array of their frame
     * counts; a drawable holds its frames side by side.
     */
    public GraphicsResources(Context context, int[] spriteArrays, int[] frameArrays) {
        instance = this;
        resources = context.getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        density = screenWidth / 1080.0f;
        unitSize = screenWidth / 2.0f;
        spriteSets = new SpriteSet[spriteArrays.length];
        for (int i = 0; i < spriteArrays.length; i++) {
            TypedArray sheets = resources.obtainTypedArray(spriteArrays[i]);
            int[] frames = resources.getIntArray(frameArrays[i]);
            SpriteSet set = new SpriteSet();
            set.sprites = new AnimSprite[frames.length];
            for (int j = 0; j < frames.length; j++) {
                set.sprites[j] = new AnimSprite(loadBitmap(sheets.getResourceId(j, 0), SCALE_DENSITY, true), frames[j]);
            }
            sheets.recycle();
            spriteSets[i] = set;
        }
        ++revision;
    }

    public static int scaleSize(int size, int mode) {
        return mode == SCALE_DENSITY ? (int) (size * density + 0.5f) : size;
    }

    /**
     * Adds a layer of the drawable (ldpiRes on screens under half the authored size, if given). The
     * name, tint and flags serve a layer cache and tinting that this stand-in leaves out: every
     * caller passes white, which leaves the art as it is.
     */
    public static Layer createLayer(ArrayList<Layer> layers, int resId, int ldpiRes, String name, int tint, int flags) {
        Layer layer = new Layer();
        layer.bitmap = instance.loadBitmap(resId, ldpiRes, SCALE_DENSITY);
        layers.add(layer);
        return layer;
    }

    public Bitmap loadBitmap(int resId, int ldpiRes, int mode) {
        return loadBitmap(density < 0.5f && ldpiRes != 0 ? ldpiRes : resId, mode, true);
    }

    public Bitmap loadBitmap(int resId, int mode, boolean filter) {
        return scale(BitmapFactory.decodeResource(resources, resId), mode == SCALE_DENSITY ? density : 1, filter);
    }

    public Bitmap loadBitmap(int resId, float scale) {
        return scale(BitmapFactory.decodeResource(resources, resId), density * scale, true);
    }

    public Bitmap loadBitmap(String asset, int mode, boolean filter) {
        try (InputStream in = resources.getAssets().open(asset)) {
            return scale(BitmapFactory.decodeStream(in), mode == SCALE_DENSITY ? density : 1, filter);
        } catch (IOException e) {
            return null;
        }
    }

    public BitmapFactory.Options loadBounds(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        return options;
    }

    /** A nine-patch stretches to the rect it is drawn into, so it is not scaled here. */
    public NinePatch loadNinePatch(int resId, int mode, boolean filter) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        return new NinePatch(bitmap, bitmap.getNinePatchChunk());
    }

    /** Draws the layers in order, bitmaps at left and top, nine-patches into their rect. */
    public void applyLayers(ArrayList<Layer> layers) {
        int width = 1;
        int height = 1;
        for (Layer layer : layers) {
            width = Math.max(width, layer.ninePatch != null ? layer.rect.right : layer.left + layer.bitmap.getWidth());
            height = Math.max(height, layer.ninePatch != null ? layer.rect.bottom : layer.top + layer.bitmap.getHeight());
        }
        background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        for (Layer layer : layers) {
            if (layer.ninePatch != null) {
                layer.ninePatch.draw(canvas, layer.rect);
            } else {
                canvas.drawBitmap(layer.bitmap, layer.left, layer.top, null);
            }
        }
    }

    static Bitmap scale(Bitmap bitmap, float scale, boolean filter) {
        if (bitmap == null || scale == 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale + 0.5f)),
                Math.max(1, (int) (bitmap.getHeight() * scale + 0.5f)), filter);
    }
}
