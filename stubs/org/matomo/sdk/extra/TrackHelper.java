/*
 * Stand-in for the Matomo Android SDK's TrackHelper (not served): builds a screen view or an exception
 * event and hands it to a Tracker.
 */
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackHelper {

    private final Map<String, String> params = new LinkedHashMap<>();

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper screen(String path) {
        params.put("url", path);
        return this;
    }

    public TrackHelper title(String title) {
        params.put("action_name", title);
        return this;
    }

    public TrackHelper exception(Throwable throwable) {
        params.put("e_c", "Exception");
        params.put("e_a", throwable.toString());
        return this;
    }

    public TrackHelper description(String description) {
        params.put("e_n", description);
        return this;
    }

    public TrackHelper fatal(boolean fatal) {
        params.put("e_v", fatal ? "1" : "0");
        return this;
    }

    public void with(Tracker tracker) {
        tracker.track(params);
    }
}
