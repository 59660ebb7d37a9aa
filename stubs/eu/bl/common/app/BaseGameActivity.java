// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.app;

import android.app.Activity;
import android.os.Bundle;

import eu.bl.common.base.OptionsMenu;

/**
 * An activity that owns the sound player.
 */
public class BaseGameActivity extends Activity {
    public OptionsMenu soundPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundPlayer = new OptionsMenu(this);
    }
}
