/*
 * Holds the board geometry and the drawing resources for the jewel board. The constructor works
 * these out once from the screen width and the loaded drawables. Cell size, badge and label sizes,
 * digit glyphs, the two label layouts and the tint paints are stored as fields that views such as
 * JewelScoreLine read directly. rebuildLayers stacks the background, grid frame and badges into
 * layers for a board placed at a given origin. It does that work only when the graphics revision,
 * the origin or the mode has changed since the last build. The private helpers turn positions
 * given in cell units into Badge and LabelItem objects, scaling them by 1.3333 and the cell size.
 */
package eu.rentenor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import eu.bl.common.base.AppHolder;
import eu.bl.common.game.state.AppRegistry;
import eu.bl.common.graphics.AnimSprite;
import eu.bl.common.graphics.Badge;
import eu.bl.common.graphics.Dialog2;
import eu.bl.common.graphics.DigitCounter;
import eu.bl.common.graphics.FontSpec;
import eu.bl.common.graphics.Glyph;
import eu.bl.common.graphics.GraphicsResources;
import eu.bl.common.graphics.ImageItem;
import eu.bl.common.graphics.LabelItem;
import eu.bl.common.graphics.Layer;
import eu.bl.common.graphics.SpriteSet;
import eu.bl.common.theme.BaseTheme;

import java.util.ArrayList;

public class JewelTheme extends BaseTheme {
    public Bitmap selectionBitmap;
    public int rows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    public int totalWidth;
    public int totalHeight;
    public int halfCellWidth;
    public int halfCellHeight;
    public Matrix matrix;
    public Paint bitmapPaint;

    /**
     * Scaled width of the timer bar drawable. rebuildLayers places the left badge and bar this far
     * left of the board origin.
     */
    protected int frameWidth;
    protected int badgeWidth;
    protected int badgeHeight;
    protected int labelWidth;
    /**
     * Where the score badge starts within the score line: two cell widths in.
     */
    protected int labelX;
    protected Rect frameRect;
    protected NinePatch frameNinePatch;
    protected int framePadding;

    /**
     * Offsets in 1/360 of a cell width. The constructor scales each one into labelOffsets,
     * rounding to nearest, and then replaces entry 2.
     */
    protected int[] baseOffsets = { 0xf, 0x45, 0x0, 0x11e, 0xfffffffa, 0xffffffce,
            0xf, 0x41, 0x72, 0xa3, 0x70, 0x85, 0x70, 0x8b, 0x72, 0xa4, 0x74, 0xa5,
            0x74, 0x92, 0x74, 0x8c, 0x74, 0x98, 0x74, 0xa4 };
    public int[] labelOffsets;
    String title;
    String[] labels;
    public Paint[] labelPaints;

    protected int[] gradientColors = new int[] { 0x18000000, 0x20000000,
            0x28000000, 0x30000000, 0x38000000, 0x40000000, 0x48000000,
            0x50000000, 0x58000000, 0x60000000, 0x58000000, 0x50000000,
            0x48000000, 0x40000000, 0x38000000, 0x30000000, 0x28000000,
            0x20000000 };

    protected int[] palette = { 0x0043A3, 0xE5C097, 0x2C2958, 0xF10392, 0xFFBF0D,
            0x719928, 0xFF9500, 0xFF5844, 0x93BC6C };

    FontSpec digitFont;

    /**
     * Together with lastX, lastY and lastMode, records what rebuildLayers last built. The initial
     * -1 forces the first call to build.
     */
    protected int lastRevision;
    /**
     * Index k holds digit k for k up to 9 and digit 18 - k above that, e.g. index 12 holds the
     * glyph for 6.
     */
    Glyph[] smallDigits;
    Glyph[] largeDigits;
    Bitmap ringBitmap;
    int ringOffsetX, ringOffsetY;
    int sprite4X, sprite4Y;
    int sprite5X, sprite5Offset;
    int sprite6X, sprite7Y, sprite6Advance;
    Dialog2 upperLayout;
    Dialog2 lowerLayout;
    protected int lastY;
    protected int lastMode;
    protected int lastX;

    public JewelTheme() {
        GraphicsResources resources = GraphicsResources.instance;
        lastRevision = -1;
        rows = 8;
        columns = 8;

        SpriteSet tileset = GraphicsResources.instance.spriteSets[0];
        // cell size derived from the screen width, rounded to nearest
        cellWidth = (GraphicsResources.screenWidth * 4 * 135 + 2400) / 4800;
        // For a 720-pixel screen, cellWidth is 720*540/4800 = 81. cellHeight is then (81*182 +
        // 80)/160 = 92, which is 182/160 of the width rounded to nearest, so eight rows span 736
        // pixels.
        cellHeight = (cellWidth * 182 + 80) / 160;
        totalWidth = cellWidth * columns;
        totalHeight = cellHeight * rows;
        halfCellWidth = cellWidth / 2;
        halfCellHeight = cellHeight / 2;

        ringBitmap = resources.loadBitmap(R.drawable.uielements, 2, false);
        // Negative half sizes, so adding them to a point centres the ring bitmap on it.
        ringOffsetX = -ringBitmap.getWidth()/2;
        ringOffsetY = -ringBitmap.getHeight()/2;
        AnimSprite horizontalGlow = tileset.sprites[4];
        // Half the free space in each direction, so each of these sprites sits centred in the cell
        // it is drawn over.
        sprite4X = (cellWidth - horizontalGlow.width) / 2;
        sprite4Y = (cellHeight - horizontalGlow.height) / 2;
        AnimSprite verticalGlow = tileset.sprites[5];
        sprite5X = (cellWidth - verticalGlow.width) / 2;
        sprite5Offset = verticalGlow.height / 4;
        sprite6X = (cellWidth - tileset.sprites[6].width) / 2;
        sprite7Y = (cellHeight - tileset.sprites[7].height) / 2;
        sprite6Advance = tileset.sprites[6].advance;

        upperLayout = new Dialog2();
        lowerLayout = new Dialog2();

        Glyph digit = new Glyph();
        digit.build('b', AppHolder.instance.largeFont, resources.loadBitmap(R.drawable.gemsb, 2, false));
        // Both layouts share one digit counter. It is placed half the difference between board
        // height and board width down.
        upperLayout.digits = new DigitCounter(digit, 0, (totalHeight - totalWidth) / 2.0f, totalWidth);
        lowerLayout.digits = upperLayout.digits;

        LabelItem label;
        // This first label is styled here. Every later label in both layouts is passed it as
        // parent, and createTextLabel attaches them to it.
        upperLayout.labels.add(label = createLabelRes(R.string.UpperCoins1, 1.5f, 4.9f, 2.5f, 0.32f, 0.15f, null));
        label.setStyle(0, 0xFFFFFFFF, 0xFF770202, new LinearGradient(0,
                cellHeight*2, 0, cellHeight*4, 0xFF950202, 0xFFFF5A5A, Shader.TileMode.MIRROR));
        upperLayout.labels.add(createLabelRes(R.string.UpperCoins2, 1.4f, 5, 3, 0.32f, 0.15f, label));
        upperLayout.labels.add(createTextLabel(false, "0", 1.4f, 5, 3.6f, 0.35f, 0.15f, label));

        lowerLayout.labels.add(createLabelRes(R.string.LowerCoins1, 1.5f, 4.9f, 2.5f, 0.32f, 0.15f, label));
        lowerLayout.labels.add(createLabelRes(R.string.LowerCoins2, 1.4f, 5, 3, 0.32f, 0.15f, label));
        lowerLayout.labels.add(createTextLabel(false, "0", 1.4f, 5, 3.6f, 0.35f, 0.15f, label));

        // Positions are in cell units. createBadge and createLabel scale them by 1.3333 and the
        // cell size.
        lowerLayout.badge1 = createBadge(2.1f, 4.85f);
        lowerLayout.label1 = createLabel(2.05f, 4.77f, "n", label);
        lowerLayout.badge2 = createBadge(4.1f, 4.85f);
        lowerLayout.label2 = createLabel(4.15f, 4.80f, "p", label);
        lowerLayout.badge3 = createBadge(1.05f, 1.45f);

        lowerLayout.icon = new ImageItem(resources.loadBitmap(R.drawable.gam_coins, 0.75F), 1.47f*cellWidth, 2f*cellHeight, 1.0F, true);
        upperLayout.setGrid( 48, 16 );
        lowerLayout.setGrid( 48, 16 );

        selectionBitmap = GraphicsResources.instance.loadBitmap(R.drawable.numbers, 2, false);
        digitFont = AppHolder.instance.largeFont;
        smallDigits = new Glyph[19];
        largeDigits = new Glyph[19];
        int smallSize = (int) (cellHeight * 0.7f + 0.5f);
        Glyph smallMinDigit = null;
        Glyph largeMinDigit = null;
        // Each digit 0 to 9 is built at full cell height and at 70% of it, while the narrowest
        // glyph of each size is tracked.
        for (int j = 0; j < 10; j++) {
            Glyph large = new Glyph();
            large.build((char) (j + 48), digitFont, cellHeight, 0);
            if (largeMinDigit == null || largeMinDigit.width > large.width) {
                largeMinDigit = large;
            }
            largeDigits[18 - j] = largeDigits[j] = large;

            Glyph small = new Glyph();
            small.build((char) (j + 48), digitFont, smallSize, 0);
            if (smallMinDigit == null || smallMinDigit.width > small.width) {
                smallMinDigit = small;
            }
            smallDigits[18 - j] = smallDigits[j] = small;
        }
        // The narrowest small glyph is moved to centre the smaller size within the cell height.
        // Both narrowest glyphs are then moved by half of the width minus the height. E.g. with
        // cells 81 by 92, smallSize is 64, giving (92 - 64 + 1)/2 = 14 and (81 - 92)/2 = -5. Every
        // digit is then rebuilt against these adjusted glyphs.
        smallMinDigit.x += (cellHeight - smallSize + 1) / 2;
        smallMinDigit.y += (cellHeight - smallSize + 1) / 2;
        smallMinDigit.x += (cellWidth - cellHeight) / 2;
        largeMinDigit.x += (cellWidth - cellHeight) / 2;
        for (int j = 0; j < 10; j++) {
            largeDigits[j].build((char) (j + 48), largeMinDigit);
            smallDigits[j].build((char) (j + 48), smallMinDigit);
        }

        // Each size comes from the outWidth or outHeight of the drawable's reported bounds, passed
        // through scaleSize.
        frameWidth = GraphicsResources.scaleSize(resources.loadBounds(R.drawable.timerma).outWidth, 2);
        BitmapFactory.Options options = resources.loadBounds(R.drawable.levelabadge);
        badgeWidth = GraphicsResources.scaleSize(options.outWidth, 2);
        badgeHeight = GraphicsResources.scaleSize(options.outHeight, 2);
        labelWidth = GraphicsResources.scaleSize(resources.loadBounds(R.drawable.levelbbadge).outWidth, 2);
        labelX = cellWidth * 2;

        frameNinePatch = resources.loadNinePatch(R.drawable.grid, 2, true);
        framePadding = GraphicsResources.scaleSize(4, 2);
        frameRect = new Rect();
        // The frame covers the 8 by 8 cell grid plus padding on each side. Only its size is set
        // here, and rebuildLayers moves it each time it builds.
        frameRect.right = cellWidth * 8 + framePadding * 2;
        frameRect.bottom = cellHeight * 8 + framePadding * 2;

        matrix = new Matrix();
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        title = AppHolder.instance.getString(R.string.title);
        labels = new String[3];
        labels[0] = AppHolder.instance.getString(R.string.label0);
        labels[1] = AppHolder.instance.getString(R.string.label1);
        labels[2] = AppHolder.instance.getString(R.string.label2);

        labelOffsets = new int[baseOffsets.length];
        for (int j = 0; j < baseOffsets.length; j++)
            labelOffsets[j] = (baseOffsets[j] * cellWidth + 180) / 360;
        // Entry 2 is replaced so that entry 1, this entry and sprite 8's width add up to exactly
        // one cell width.
        labelOffsets[2] = cellWidth - labelOffsets[1] - tileset.sprites[8].width;
        // Nine tint paints. Entries 1, 4, 5 and 6 are the same object as entry 0, so a change to
        // any of them affects all five.
        labelPaints = new Paint[9];
        labelPaints[3] = new Paint();
        labelPaints[3].setColorFilter(new LightingColorFilter(0xffffffff, 8405056));
        labelPaints[2] = new Paint();
        labelPaints[2].setColorFilter(new LightingColorFilter(0xffc9c2ff, 8405120));
        labelPaints[8] = new Paint();
        labelPaints[8].setColorFilter(new LightingColorFilter(0xff703200, 5283856));
        labelPaints[7] = new Paint();
        labelPaints[7].setColorFilter(new LightingColorFilter(0xff4c1e00, 0));
        labelPaints[0] = new Paint();
        labelPaints[0].setColorFilter(new LightingColorFilter(0xff4c1e00, 0xff401000));
        labelPaints[1] = labelPaints[5] = labelPaints[6] = labelPaints[4] = labelPaints[0];
    }

    public void rebuildLayers(int sx, int sy, int w, int h, int sw, int sh) {
        int mode = AppRegistry.mode;
        // Only a new graphics revision, board origin or mode triggers a rebuild. A change in w, h,
        // sw or sh alone does not.
        if (lastRevision != GraphicsResources.instance.revision || lastX != sx || lastY != sy || lastMode != mode) {
            ArrayList<Layer> layers = new ArrayList<Layer>();
            Layer layer = new Layer();
            layer.bitmap = ((JewelApp) AppHolder.instance).backgroundBitmap;
            // The background is centred as (sw - bitmap width - w)/2, e.g. sw 720, a 760-wide
            // bitmap and w 0 give -20.
            layer.left = (sw-layer.bitmap.getWidth() - w)/2;
            layer.top = (sh-layer.bitmap.getHeight() - h)/2;
            layers.add(layer);
            layer = new Layer();

            layer.ninePatch = frameNinePatch;
            layer.rect = frameRect;
            // The shared frameRect is moved to each new origin so its padding lies outside the
            // board.
            frameRect.offsetTo(sx - framePadding, sy - framePadding);
            layers.add(layer);
            // Outside mode 3, the left badge sits just above the board and its timer bar starts at
            // the board's top, both frameWidth left of the origin.
            if (mode != 3) {
                layer = GraphicsResources.createLayer(layers, R.drawable.levelabadge, 0,
                        "lb", 0xFFFFFF, 0);
                layer.left = sx - frameWidth;
                layer.top = sy - badgeHeight;
                layer = GraphicsResources.createLayer(layers, R.drawable.timerma, 0, "lb", 0xFFFFFF, 0);
                layer.left = sx - frameWidth;
                layer.top = sy;
            }
            // Mode 5 adds a matching pair on the right. The bar starts at the board's right edge,
            // and the badge's right edge lines up with the bar's outer edge.
            if (mode == 5) {
                layer = GraphicsResources.createLayer(layers, R.drawable.levelcbadge, 0,
                        "lb", 0xFFFFFF, 0);
                layer.left = sx + totalWidth + frameWidth - badgeWidth;
                layer.top = sy - badgeHeight;
                layer = GraphicsResources.createLayer(layers, R.drawable.timerma, 0, "lb", 0xFFFFFF, 0);
                layer.left = sx + totalWidth;
                layer.top = sy;
            }
            layer = GraphicsResources.createLayer(layers, R.drawable.levelbbadge, 0,
                    "lb", 0xFFFFFF, 0);
            // The score line starts with the left bar, at sx - frameWidth, and its score sits
            // inside this badge.
            layer.left = sx - frameWidth + labelX;
            layer.top = sy - badgeHeight;
            GraphicsResources.instance.applyLayers(layers);

            // The keys are stored only after the layers are applied, so until then the next call
            // rebuilds.
            lastRevision = GraphicsResources.instance.revision;
            lastMode = mode;
            lastX = sx;
            lastY = sy;
        }

    }

    private Badge createBadge(float x, float y) {
        AnimSprite sprite = GraphicsResources.instance.spriteSets[0].sprites[27];
        // x and y are in cell units and scaled by 1.3333 like label bounds, e.g. x 2.1 with
        // cellWidth 81 gives about 226.8 pixels.
        return new Badge(sprite, cellWidth * x * 1.3333f, cellHeight * y * 1.3333f, 0.9f,
                1, 8);
    }

    private LabelItem createLabelRes(int resourceId, float left, float right, float top, float bottom,
            float space, LabelItem parent) {

        // Looks up the resource text and forwards every other argument unchanged, always with the
        // small font.
        return createTextLabel(false, AppHolder.instance.getResources().getString(resourceId), left, right,
                top, bottom, space, parent);
    }

    private LabelItem createLabel(float x, float y, String text, LabelItem parent) {

        // The label spans from 1.5 cells left of x to 1.6 right of it and starts 0.4 above y, with
        // bottom fixed at 0.6, all before the 1.3333 scaling.
        return createTextLabel(true, text, x - 1.5f, x + 1.6f, y - 0.4f, 0.6f, 0.07f, parent);
    }

    private LabelItem createTextLabel(boolean useLargeFont, String text, float left,
            float right, float top, float bottom, float padding, LabelItem parent) {

        FontSpec font = useLargeFont ? AppHolder.instance.largeFont : AppHolder.instance.smallFont;
        // a leading '^' moves the label up a little
        if (text.length() > 0 && text.charAt(0) == '^') {
            text = text.substring(1);
            // The shift is applied before scaling, so it raises the label by about 0.53 of a cell
            // height.
            top -= 0.4f;
        }
        // Bounds arrive in cell units and are scaled by 1.3333 and then by the cell size, e.g.
        // left 1.5 with cellWidth 81 gives about 162 pixels.
        left *= 1.3333f;
        right *= 1.3333f;
        top *= 1.3333f;
        bottom *= 1.3333f;

        LabelItem labelItem = new LabelItem(font, Paint.Align.CENTER, text, left * cellWidth,
                right * cellWidth, top * cellHeight, bottom * cellHeight, padding);
        // A null parent leaves the label on its own, as for the first label of a chain.
        if (parent != null) {
            labelItem.attachTo(parent);
        }
        return labelItem;
    }
}
