/*
 * Sets up the app-wide resources once at start-up: sprite graphics from one sprite set, bold sans
 * and serif fonts, the background bitmap scaled for screen density, an 8×8 JewelBoard placed in
 * AppRegistry and the JewelTheme.
 */
package eu.rentenor;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import eu.bl.common.base.AppHolder;
import eu.bl.common.game.state.AppRegistry;
import eu.bl.common.graphics.FontSpec;
import eu.bl.common.graphics.GraphicsResources;

/**
 * The application: sets up the graphics, the fonts, the background, the board and the theme.
 */
public class JewelApp extends AppHolder {
    Typeface typeface;
    Bitmap backgroundBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        // The new object is not kept; the loadBitmap call below reaches the resources through
        // GraphicsResources.instance, so this construction has to come first.
        new GraphicsResources(this, new int[] { R.array.sprite_set0 }, new int[] { R.array.sprite_frames0 });
        typeface = Typeface.DEFAULT_BOLD;
        smallFont = new FontSpec(Typeface.DEFAULT_BOLD);
        largeFont = new FontSpec(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        backgroundBitmap = GraphicsResources.instance.loadBitmap(R.drawable.background, GraphicsResources.SCALE_DENSITY, true);
        AppRegistry.board = new JewelBoard(8, 8);
        theme = new JewelTheme();
    }
}
