/*
 * Location record whose latitude, longitude and time are set only by the constructor. There are no
 * accessors.
 */
package taltezo.common.hybridframe.data;

/**
 * 一筆定位紀錄，以 Gson 轉成 JSON 給網頁。
 */
public class UserLocation {

    private double latitude;
    private double longitude;
    private long time;

    public UserLocation(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }
}
