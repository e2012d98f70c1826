/*
 * Record for one album photo. The id and both URLs have getters only, while the favorite and
 * hidden flags can be changed before the record is written back out.
 */
package taltezo.common.hybridframe.data;

/**
 * 相簿的一張圖片；欄位名就是 JSON 的鍵，isFavorite 與 isHidden 為 "1" 或 "0"。
 */
public class Photo {
    private String id;
    private String iconUrl;
    private String imageUrl;
    /**
     * Because the flags are strings, a flag missing from the JSON stays null, which is not the
     * same as "0".
     */
    private String isFavorite;
    private String isHidden;

    public String getId() {
        return id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(String isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setIsHidden(String isHidden) {
        this.isHidden = isHidden;
    }
}
