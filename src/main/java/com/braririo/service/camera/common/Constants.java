/*
 * Holds shared identifiers for the camera service: component names, the bit flags that select
 * built-in recognition modules, command and data keys, storage paths, and a process-wide pool of
 * plugin module ids. Flag ids are combined into one int mask, which extractModuleIds splits apart
 * again. Plugin ids come from a separate numeric range: obtainPluginModuleId hands them out and
 * returnPluginModuleId takes them back. Both are synchronized on the class, so the counter and the
 * in-use set change together.
 */
package com.braririo.service.camera.common;

import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class Constants {

    public static final String SERVICE_CLASSNAME = "com.braririo.service.camera.service.CameraService";
    public static final String SERVICE_PACKAGENAME = "com.braririo.service.camera";
    public static final String IMAGE_SERVICE_CLASSNAME = "com.braririo.service.camera.service.ImageService";

    /**
     * Each built-in module is one bit, so several can be requested in a single int by OR-ing them;
     * e.g. FACE_DETECTION | FACE_TRACK = 0x05.
     */
    public static final int FACE_DETECTION       = 0x01;
    public static final int FACE_RECOGNITION     = 0x02;
    public static final int FACE_TRACK = 0x04;
    public static final int OBJ_RECOGNITION = 0x08;
    public static final int GESTURE_RECOGNITION = 0x10;
    public static final int OBJ_RECOGNITION2 = 0x20;

    // plugin module ids are handed out from this inclusive range
    public static final int FIRST_PLUGIN_MODULE_ID = 10000;
    public static final int LAST_PLUGIN_MODULE_ID = 30000;

    public static final int[] DEFAULT_MODULE_IDS = new int[] {FACE_DETECTION, FACE_RECOGNITION,
            FACE_TRACK, OBJ_RECOGNITION, GESTURE_RECOGNITION, OBJ_RECOGNITION2};

    /**
     * Next candidate plugin id; it may point at an id still in use, which obtainPluginModuleId
     * skips over.
     */
    public static final AtomicInteger nextPluginId = new AtomicInteger(FIRST_PLUGIN_MODULE_ID);
    public static final Set<Integer> USED_PLUGIN_MODULE_IDS = (Set<Integer>)Collections.synchronizedSet(new HashSet());

    /**
     * Built once when the class loads, from the external storage root at that moment.
     */
    public static final String FEATUREFILE_PATH = Environment.getExternalStorageDirectory().getPath() +
            "/NUWA/AI/" + File.separator + "face_feature2.txt";

    public static final String OBJECT_MODULE2_PIC_PATH = Environment.getExternalStorageDirectory().getPath() +
            "/NUWA/" + File.separator + "capture_tmp.jpeg";

    public static final int CMD_ONLY = 0;

    public static final String SDK_CMD = "cmd";

    public static final String USER = "user";
    public static final String USER_LIST = "userlist";
    public static final String USER_DELETE = "delete";

    public static final String DATA_FLAG_TRUE  = "true";
    public static final String DATA_FLAG_FALSE = "false";
    public static final String DATA_BACKUP = "backup";
    public static final String DATA_RESTORE = "restore";
    public static final String DATA_INSERT = "insert";
    public static final String DATA_MERGE = "merge";
    public static final String DATA_RESET = "reset";
    public static final String DATA_BACKUP_PATH = "backup_path";
    public static final String DATA_RESTORE_PATH = "restore_path";
    public static final String DATA_RESTORE_DOWNLOAD = "restore_download";
    public static final String DATA_BACKUP_UPLOAD = "backup_upload";

    public static final String FILE_PATH1 = "path1";
    public static final String FILE_PATH2 = "path2";
    public static final String FILE_PATH3 = "path3";

    public static final String TRACK_SET_PARAMETER = "_track_set_paramter";
    public static final String TRACK_SET_MIN_PEAKVAL = "track_set_parameter";

    /**
     * Evaluates to "track_set_parameter1".
     */
    public static final String TRACK_SET_FAILURE_DETECT_VAL = TRACK_SET_MIN_PEAKVAL+"1";

    public static final String TRACK_SET_PEAKVAL_FOR_DETECT = "Min_PeakVal4Detect";
    public static final String TRACK_SET_MIN_PEAKVAL_FOR_TRAIN = "Min_PeakVal4Train";
    public static final String TRACK_SET_MIN_PEAKVAL_T0 = "Min_PeakVal_t0";
    public static final String TRACK_SET_MAX_PEAKVAL_FOR_TRAIN = "Max_PeakVal4Train";

    public static final String FACE_DETECT = "faceDetect";

    public static final int SKIP_INITIAL_FRAME_COUNT = 3;


    public static Set<Integer> extractModuleIds(int requestModuleIds) {
        Set<Integer> ids = new HashSet<>();
        // Only the six built-in bits are tested, so other bits, including plugin ids, are dropped;
        // e.g. 0x05 gives {1, 4} and 0x40 gives an empty set.
        for(int id : DEFAULT_MODULE_IDS) {
            if((requestModuleIds & id) != 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    public synchronized static int obtainPluginModuleId() {
        int id = nextPluginId.getAndIncrement();
        // The counter wraps only after LAST_PLUGIN_MODULE_ID itself has been handed out, so ids
        // cycle 10000, 10001, ..., 30000, then 10000 again.
        if(id == LAST_PLUGIN_MODULE_ID)
            nextPluginId.set(FIRST_PLUGIN_MODULE_ID);
        // An id still held by another plugin is skipped by trying the next one.
        if(USED_PLUGIN_MODULE_IDS.contains(id)) {
            return obtainPluginModuleId();
        }

        // Marks the id as taken until returnPluginModuleId removes it.
        USED_PLUGIN_MODULE_IDS.add(id);
        return id;
    }

    public synchronized static void returnPluginModuleId(int pluginModuleId) {
        USED_PLUGIN_MODULE_IDS.remove(pluginModuleId);
    }

    /**
     * Default module flags top out at 0x20, so they never fall in this range.
     */
    public static boolean isPluginModule(int moduleId) {
        return moduleId >= FIRST_PLUGIN_MODULE_ID && moduleId <= LAST_PLUGIN_MODULE_ID;
    }

}
