// Stand-in for the maker's common library eu.bl.common, which can't be had (see README).
package eu.bl.common.base;

import android.util.Log;

/**
 * Writes game events to the log.
 */
public class EventLogger {
    public static void log(int event) {
        Log.d("EventLogger", "event " + event);
    }
}
