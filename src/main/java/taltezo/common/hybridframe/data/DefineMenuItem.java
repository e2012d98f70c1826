/*
 * Describes one menu entry read from a configuration's defineMenus list, with field names matching
 * the JSON keys. Content and version can only be read, and order can only be written. Their values
 * therefore come in through deserialization or go out through serialization.
 */
package taltezo.common.hybridframe.data;

/**
 * 設定檔 defineMenus 的一個目錄項目；欄位名就是 JSON 的鍵。
 */
public class DefineMenuItem {
    private String id;
    private String title;
    /**
     * A numeric code stored without checks, and unlike AlarmData, this class defines no constants
     * for its values.
     */
    private int type;
    private String content;
    private String download_url;
    private int version;
    private int order;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public int getVersion() {
        return version;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
