/*
 * Settings for one connection: an id, a URL, a callback name that has a getter but no setter, and
 * two string maps. One map holds parameters and the other maps event names to page method names.
 */
package taltezo.common.hybridframe.data;

import java.util.HashMap;

/**
 * 一個 WebSocket 連線的設定：事件對應的網頁方法與參數。
 */
public class SocketData {
    private String id;
    private String url;
    private String callback;
    /**
     * Both maps start empty rather than null. The getters return the live map, so a caller's edits
     * show up here. The setters replace the map object itself, and setting null makes the getter
     * return null.
     */
    private HashMap<String, String> mapParm = new HashMap<>();
    private HashMap<String, String> mapEventMethod = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCallback() {
        return callback;
    }

    public HashMap<String, String> getMapParm() {
        return mapParm;
    }

    public void setMapParm(HashMap<String, String> mapParm) {
        this.mapParm = mapParm;
    }

    public HashMap<String, String> getMapEventMethod() {
        return mapEventMethod;
    }

    public void setMapEventMethod(HashMap<String, String> mapEventMethod) {
        this.mapEventMethod = mapEventMethod;
    }
}
