/*
 * Collects one detected iBeacon's identifiers and signal readings through setters, so that the
 * whole object can be serialized to JSON. Only uuid and deviceid can be read back directly.
 */
package taltezo.common.hybridframe.data;

/**
 * 掃描到的 iBeacon，以 Gson 轉成 JSON。
 */
public class BeaconCallbackData {
    /**
     * Together with major and minor, this forms the standard iBeacon identity triple.
     */
    private String uuid;
    private int major;
    private int minor;
    /**
     * The setters store signal strength and proximity exactly as given, without converting them or
     * checking their range.
     */
    private int rssi;
    private int proximity;
    private String code;
    private String identifier;
    private String description;
    private String deviceid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }
}
