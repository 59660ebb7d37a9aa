// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.base;

import android.app.Application;

import eu.bl.common.graphics.FontSpec;
import eu.bl.common.theme.BaseTheme;

/**
 * The application object that holds the theme and the two fonts for every screen.
 */
public class AppHolder extends Application {
    public static AppHolder instance;

    public BaseTheme theme;
    public FontSpec smallFont;
    public FontSpec largeFont;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
