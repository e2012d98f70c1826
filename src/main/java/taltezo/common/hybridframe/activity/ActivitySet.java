/*
 * Keeps a process-wide map of live activities keyed by a name string. add, get and remove all
 * synchronize on the class, so callers on any thread see one consistent map.
 */
package taltezo.common.hybridframe.activity;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 記錄目前活著的 Activity，以類別名稱為鍵。
 */
public class ActivitySet {

    private static final Map<String, Activity> activities = new HashMap<>();

    public static synchronized void add(String name, Activity activity) {
        activities.put(name, activity);
    }

    public static synchronized Activity get(String name) {
        return activities.get(name);
    }

    public static synchronized void remove(String name) {
        activities.remove(name);
    }
}
