/*
 * Immutable pair of a station's display title and stream URL, both set once in the constructor and
 * read through getters.
 */
package taltezo.common.hybridframe.streamradio;

/**
 * 一個電台：名稱與串流網址。
 */
public class RadioElement {

    private final String title;
    private final String url;

    public RadioElement(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
