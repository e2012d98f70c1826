/*
 * Resolves one UUID per process into a static field. The first constructor call, under a class
 * lock, reads the saved value from SharedPreferences or derives a new one and saves it, and later
 * instances return that same value. getSerial does not touch this state; it reads the hardware
 * serial.
 */
package taltezo.common.hybridframe.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 裝置識別碼：第一次由 ANDROID_ID 產生 (沒有時隨機產生)，之後從 device_id.xml 讀出同一個值。
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    /**
     * Static and shared by every instance. It is null only until the first constructor runs.
     */
    private static UUID uuid;

    public DeviceUuidFactory(Context context) {
        synchronized (DeviceUuidFactory.class) {
            if (uuid == null) {
                // Mode 0 is MODE_PRIVATE.
                SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                String id = prefs.getString(PREFS_DEVICE_ID, null);
                if (id != null) {
                    uuid = UUID.fromString(id);
                } else {
                    @SuppressLint("HardwareIds")
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // nameUUIDFromBytes is deterministic, so the same ANDROID_ID yields the same
                    // type-3 UUID even after the saved preference is cleared. The random fallback
                    // does not.
                    uuid = androidId != null && !androidId.isEmpty()
                            ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID();
                    // apply writes asynchronously. The static field already holds the value, so
                    // this process does not wait on the write.
                    prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }

    /**
     * 裝置序號，需要 READ_PHONE_STATE 權限；系統不給時傳回 Build.SERIAL (通常為 "unknown")。
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String getSerial() {
        try {
            // Only SecurityException is caught. In that case the older static field is returned.
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.SERIAL;
        }
    }
}
