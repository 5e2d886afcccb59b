/*
 * Keeps one lazily built analytics Tracker per TrackerName for the whole app, so every caller
 * asking for the same name gets the same cached tracker.
 */
package ez.ezprice2;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GA extends Application {
  public static int GENERAL_TRACKER = 0;

    public enum TrackerName {
        APP_TRACKER, 
        GLOBAL_TRACKER, 
        ECOMMERCE_TRACKER, 
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * Synchronized so that concurrent first calls for one key build only one tracker. APP_TRACKER
     * is built from PROPERTY_ID, GLOBAL_TRACKER from the analytics XML resource, and every other
     * key (ECOMMERCE_TRACKER) from the ecommerce XML resource.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            Tracker t = trackerId == TrackerName.APP_TRACKER 
            		? analytics.newTracker(PROPERTY_ID)
                    : trackerId == TrackerName.GLOBAL_TRACKER 
                            ? analytics.newTracker(R.xml.analytics)
                            : analytics
                                    .newTracker(R.xml.ecommerce_tracker);

            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
}
