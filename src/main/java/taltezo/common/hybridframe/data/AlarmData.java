/*
 * Holds one entry of a stored alarm list as plain fields with accessors. The field names double as
 * JSON keys, so renaming a field changes the stored format. The alarm time is kept as a 12-hour
 * hour plus a meridiem string, and getHourOfDay turns that pair into a value for
 * Calendar.HOUR_OF_DAY. The weekday flags and disable_sleep_mode have getters but no setters, so
 * they only get values when the object is filled from JSON.
 */
package taltezo.common.hybridframe.data;

/**
 * 鬧鐘資料，以 Gson 存成鬧鐘清單；欄位名就是 JSON 的鍵。
 */
public class AlarmData {
    // 鬧鐘類型
    public static final int ALARM_BROADCAST = 0;
    public static final int ALARM_START_GPS = 1;
    public static final int ALARM_MUSIC = 2;
    public static final int ALARM_RING = 3;
    public static final int ALARM_WIMI = 4;

    private String id;
    /**
     * Expected to hold one of the ALARM_* codes 0 to 4, but the class stores any int without
     * checking it.
     */
    private int type;
    private String alarm_title;
    private String channel_name;
    private String channel_content;
    private String callback;
    private String order_id;
    private String order_status;
    private String web_id;
    private String web_content;
    /**
     * Read by getHourOfDay, which treats only the exact, case-sensitive string "PM" as afternoon,
     * so "pm" or any other non-null value counts as morning.
     */
    private String meridiem;
    /**
     * A 12-hour clock value. Hour 0 and hour 12 map to the same hour of day, because getHourOfDay
     * reduces the value modulo 12 first.
     */
    private int hour;
    private int minute;
    private int second;
    private int wait_timeout;
    private boolean repeat;
    private boolean status;
    private boolean clear_for_action;
    /**
     * Like the seven weekday flags below, this has a getter but no setter. It therefore keeps
     * whatever the JSON gave it, or false when the key is absent.
     */
    private boolean disable_sleep_mode;
    private boolean stop_ring_after_ok;
    /**
     * Each weekday has its own flag, stored separately from repeat, and this class does not check
     * that the flags and repeat agree.
     */
    private boolean sunday;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAlarm_title() {
        return alarm_title;
    }

    public void setAlarm_title(String alarm_title) {
        this.alarm_title = alarm_title;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public String getChannel_content() {
        return channel_content;
    }

    public void setChannel_content(String channel_content) {
        this.channel_content = channel_content;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public String getWeb_id() {
        return web_id;
    }

    public void setWeb_id(String web_id) {
        this.web_id = web_id;
    }

    public String getWeb_content() {
        return web_content;
    }

    public void setWeb_content(String web_content) {
        this.web_content = web_content;
    }

    public String getMeridiem() {
        return meridiem;
    }

    public void setMeridiem(String meridiem) {
        this.meridiem = meridiem;
    }

    public int getHour() {
        return hour;
    }

    /** The 12-hour value as HOUR_OF_DAY: 7 PM is 19, 12 PM 12 and 12 AM 0; meridiem must be set. */
    public int getHourOfDay() {
        // Because the modulo runs before the PM offset, any non-negative hour gives a result from
        // 0 to 23. For example, hour 13 with "PM" becomes 13 % 12 + 12 = 13, and hour 25 with "AM"
        // becomes 1.
        return meridiem.equals("PM") ? hour % 12 + 12 : hour % 12;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getWait_timeout() {
        return wait_timeout;
    }

    public void setWait_timeout(int wait_timeout) {
        this.wait_timeout = wait_timeout;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isClear_for_action() {
        return clear_for_action;
    }

    public void setClear_for_action(boolean clear_for_action) {
        this.clear_for_action = clear_for_action;
    }

    public boolean isDisable_sleep_mode() {
        return disable_sleep_mode;
    }

    public boolean isStop_ring_after_ok() {
        return stop_ring_after_ok;
    }

    public void setStop_ring_after_ok(boolean stop_ring_after_ok) {
        this.stop_ring_after_ok = stop_ring_after_ok;
    }

    public boolean isSunday() {
        return sunday;
    }

    public boolean isMonday() {
        return monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public boolean isSaturday() {
        return saturday;
    }
}
