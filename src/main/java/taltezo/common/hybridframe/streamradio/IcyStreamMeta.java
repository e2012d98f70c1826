/*
 * Fetches ICY metadata once per instance and caches it. getArtist, getTitle and getStreamUrl each
 * go through the synchronized getMetadata. Its first call opens a connection, reads one metadata
 * block and parses the key='value'; pairs into a map. Later calls reuse that map, so the values
 * describe the stream at the time of the first call. A missing icy-metaint header or an early end
 * of stream gives an empty map, which the getters turn into empty strings.
 */
package taltezo.common.hybridframe.streamradio;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 讀取 SHOUTcast/Icecast 串流的 ICY metadata：以 "Icy-MetaData: 1" 連線，跳過 icy-metaint 個位元組
 * 的音訊後讀出 "StreamTitle='歌手 - 曲名';StreamUrl='...';"。
 */
public class IcyStreamMeta {

    private final URL streamUrl;
    private Map<String, String> metadata;

    public IcyStreamMeta(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getArtist() throws IOException {
        String title = getStreamTitle();
        // Splits on the first " - ". For "Artist - Song" the artist is "Artist", and a title
        // without the separator gives an empty artist.
        int dash = title.indexOf(" - ");
        return dash < 0 ? "" : title.substring(0, dash).trim();
    }

    public String getTitle() throws IOException {
        String title = getStreamTitle();
        int dash = title.indexOf(" - ");
        // Takes everything after the first separator, skipping its 3 characters, so "A - B - C"
        // yields "B - C". Without a separator the whole title is returned.
        return dash < 0 ? title.trim() : title.substring(dash + 3).trim();
    }

    public String getStreamUrl() throws IOException {
        String url = getMetadata().get("StreamUrl");
        return url == null ? "" : url;
    }

    private String getStreamTitle() throws IOException {
        String title = getMetadata().get("StreamTitle");
        return title == null ? "" : title;
    }

    /**
     * synchronized so that concurrent first calls fetch only once and all see the same map.
     */
    private synchronized Map<String, String> getMetadata() throws IOException {
        if (metadata == null) {
            metadata = retrieveMetadata();
        }
        return metadata;
    }

    private Map<String, String> retrieveMetadata() throws IOException {
        URLConnection con = streamUrl.openConnection();
        // This request header asks the server to send the icy-metaint header and to interleave
        // metadata blocks with the audio.
        con.setRequestProperty("Icy-MetaData", "1");
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        // Reading a header connects implicitly, so the request property and timeouts must already
        // be set. Without the header there is no interval to skip, and an empty map is returned.
        String metaInt = con.getHeaderField("icy-metaint");
        Map<String, String> result = new HashMap<>();
        if (metaInt == null) {
            return result;
        }
        // A non-numeric header value throws NumberFormatException, which is not caught here.
        int interval = Integer.parseInt(metaInt.trim());
        try (InputStream in = con.getInputStream()) {
            long skipped = 0;
            // skip may return 0 before the end is reached, so a single read tells a stall from end
            // of stream. With an interval of 16000 the loop stops right after 16000 audio bytes.
            while (skipped < interval) {
                long n = in.skip(interval - skipped);
                if (n <= 0) {
                    if (in.read() < 0) {
                        return result;
                    }
                    n = 1;
                }
                skipped += n;
            }
            // The byte after the audio gives the metadata length in 16-byte units, so 2 means 32
            // bytes and 0 means no metadata this time. At end of stream, -1 gives -16, which is
            // clamped to an empty block.
            int length = in.read() * 16;
            byte[] block = new byte[Math.max(0, length)];
            int offset = 0;
            // Reads until the block is full or the stream ends. offset then counts the bytes
            // actually received.
            while (offset < block.length) {
                int n = in.read(block, offset, block.length - offset);
                if (n < 0) {
                    break;
                }
                offset += n;
            }
            // trim strips the NUL padding that fills the block to a multiple of 16. The lazy group
            // ends each value at the first "';", so StreamTitle='A';StreamUrl='u'; gives two
            // entries.
            Matcher m = Pattern.compile("(\\w+)='(.*?)';").matcher(new String(block, 0, offset, StandardCharsets.UTF_8).trim());
            while (m.find()) {
                result.put(m.group(1), m.group(2));
            }
        }
        return result;
    }
}
