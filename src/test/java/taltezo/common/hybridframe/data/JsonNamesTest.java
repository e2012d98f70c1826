/*
 * Checks that Gson maps JSON keys straight onto the field names of Settings, DefineMenuItem and
 * AlarmData, including underscore keys such as download_url, stop_ring_after_ok and wait_timeout.
 * The test parses a settings document with one menu and a saved alarm list with one alarm. Each
 * asserted getter must return the value written under its key.
 */
package taltezo.common.hybridframe.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;

/**
 * The settings document and the saved alarm list are read with Gson: the field names are the JSON keys.
 */
public class JsonNamesTest {

    @Test
    public void settingsMenusAndAlarmListKeys() {
        Settings settings = new Gson().fromJson("{\"app_code\":\"miceiti\",\"defineMenus\":[{\"id\":\"home\",\"type\":1,"
                + "\"content\":\"index.html\",\"download_url\":\"http://127.0.0.1/home.zip\",\"version\":3,\"order\":1}]}", Settings.class);
        DefineMenuItem item = settings.getDefineMenus().get(0);
        assertEquals("home", item.getId());
        assertEquals(1, item.getType());
        assertEquals("index.html", item.getContent());
        assertEquals("http://127.0.0.1/home.zip", item.getDownload_url());
        assertEquals(3, item.getVersion());

        // A TypeToken carries the generic List<AlarmData> type; with List.class alone Gson would
        // have no element type to build.
        List<AlarmData> alarms = new Gson().fromJson("[{\"id\":\"a1\",\"type\":3,\"meridiem\":\"PM\",\"hour\":7,\"minute\":30,"
                + "\"repeat\":true,\"status\":true,\"monday\":true,\"stop_ring_after_ok\":true,\"wait_timeout\":60000}]",
                new TypeToken<List<AlarmData>>() {}.getType());
        AlarmData alarm = alarms.get(0);
        // The alarm was written with type 3, so this passes only while AlarmData.ALARM_RING equals
        // 3.
        assertEquals(AlarmData.ALARM_RING, alarm.getType());
        assertEquals("PM", alarm.getMeridiem());
        assertEquals(7, alarm.getHour());
        assertTrue(alarm.isRepeat() && alarm.isStatus() && alarm.isMonday() && alarm.isStop_ring_after_ok());
        assertEquals(60000, alarm.getWait_timeout());
    }
}
