/*
 * Gson adapter that converts java.sql.Timestamp to and from text in the DATE_FORMAT pattern; it
 * takes effect once it is registered for Timestamp on a GsonBuilder. Each adapter builds its
 * formatter once from DATE_FORMAT as it stands at construction, so changing that static field
 * affects only adapters created later.
 */
package taltezo.common.hybridframe.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampTypeAdapter implements JsonSerializer<Timestamp>, JsonDeserializer<Timestamp> {

    private static final String[] DATE_FORMATS = new String[]{
            "yyyyMMddHHmmss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-ddTHH:mm:ss"
    };

    public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";


    /**
     * Uses the default time zone, so the same text maps to different instants on devices in
     * different zones.
     */
    private final DateFormat dateFormat;

    public TimestampTypeAdapter() {
        dateFormat = new SimpleDateFormat(DATE_FORMAT);
    }

    @Override
    public Timestamp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // parse reads from the start of the string and ignores extra characters at the end;
            // text that does not begin in yyyy-MM-dd HH:mm:ss form raises ParseException, rethrown
            // as JsonParseException so Gson fails the whole read.
            Date date = dateFormat.parse(json.getAsString());
            return new Timestamp(date.getTime());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(Timestamp timestamp, Type type, JsonSerializationContext jsonSerializationContext) {
        // Precision below one second is dropped, because the pattern has no milliseconds.
        String dateFormatAsString = dateFormat.format(new Date(timestamp.getTime()));
        return new JsonPrimitive(dateFormatAsString);
    }
}
