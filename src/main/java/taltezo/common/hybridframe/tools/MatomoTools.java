/*
 * Lazily provides one shared Matomo tracker and sends screen and exception events through it. The
 * tracker is taken from the DataConfig singleton, or built from its API URL and site id and stored
 * back there, so both hold the same instance.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;

import taltezo.common.hybridframe.data.DataConfig;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

public class MatomoTools {

    private static Tracker matomoTracker;

    public static Tracker getMatomoTracker(Context context) {
        // The static cache is filled only once a tracker exists; while the config has neither a
        // tracker nor a URL with a site id above 0, null is returned and the lookup is tried again
        // on the next call.
        if (matomoTracker == null) {
            if (DataConfig.getInstance().getTracker() !=null) {
                matomoTracker = DataConfig.getInstance().getTracker();
                return matomoTracker;
            }
            if (DataConfig.getInstance().getMatomo_api() !=null
                    && DataConfig.getInstance().getMatomo_siteid() > 0) {
                matomoTracker = TrackerBuilder.createDefault(DataConfig.getInstance().getMatomo_api(), DataConfig.getInstance().getMatomo_siteid()).build(Matomo.getInstance(context));
                DataConfig.getInstance().setTracker(matomoTracker);
            }
        }
        return matomoTracker;
    }

    /**
     * Sends a screen view with action as its path and screenName as its title; nothing is sent
     * while no tracker is available.
     */
    public static void matomoTrackScreen(String screenName, String action ,Context context) {
        if (getMatomoTracker(context) !=null) {
            TrackHelper.track()
                    .screen(action)
                    .title(screenName)
                    .with(getMatomoTracker(context));
        }
    }

    /**
     * Reports the exception as non-fatal, with msg as its description.
     */
    public static void matomoTrackException(Exception e, String msg ,Context context) {
        if (getMatomoTracker(context) !=null) {
            TrackHelper.track()
                    .exception(e)
                    .description(msg)
                    .fatal(false)
                    .with(getMatomoTracker(context));
        }
    }

}
