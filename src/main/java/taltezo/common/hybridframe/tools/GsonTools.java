/*
 * Builds a new Gson on every call, with a Timestamp adapter and that adapter's date format, so
 * fromJson and toJson share the same date handling.
 */
package taltezo.common.hybridframe.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Timestamp;

public class GsonTools {

    private static Gson gson() {
        return new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter())
                .setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson().fromJson(json, type);
    }

    public static <T> String toJson(T object, Class<T> type) {
        return gson().toJson(object, type);
    }
}
