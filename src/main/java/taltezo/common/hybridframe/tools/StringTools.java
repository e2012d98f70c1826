/*
 * Stateless static helpers that turn values into text for display, file paths or page scripts, so
 * each call stands alone.
 */
package taltezo.common.hybridframe.tools;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class StringTools {

    /**
     * null 轉成空字串，其他值轉成它的字串。
     */
    public static String replaceNullToEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 整理檔案路徑：去掉控制字元與前後空白，把 "../" 拿掉，重複的 "/" 合成一個。
     */
    public static String cleanString(String path) {
        if (path == null) {
            return "";
        }
        String cleaned = path.replaceAll("[\\p{Cntrl}]", "").trim();
        // A loop is needed because one removal can join characters into a new "../", e.g. "..././"
        // becomes "../" after one pass and "" after the next.
        while (cleaned.contains("../")) {
            cleaned = cleaned.replace("../", "");
        }
        // Runs after the "../" removal, so slashes that removal leaves side by side are merged
        // too, e.g. "x/..//y" becomes "x//y" and then "x/y".
        return cleaned.replaceAll("/{2,}", "/");
    }

    /**
     * 跳脫反斜線與單引號，讓文字放進 JS 單引號字串裡不會斷開，例如 it's 轉成 it\'s。
     */
    public static String escapeJs(String text) {
        // Backslashes are doubled first, because escaping quotes first would have their added
        // backslashes doubled as well.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 位元組轉成大寫十六進位字串，例如 {0x0a, (byte) 0xff} 轉成 "0AFF"。
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns a negative byte such as -1 into 255, so it prints as FF rather than as
            // a sign-extended value.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 網頁 console 訊息：以 "> " 開頭的訊息本文顯示為綠色，" -- " 之後的來源為灰色。
     */
    public static CharSequence formatConsoleMessage(String message) {
        SpannableString spannable = new SpannableString(message);
        int split = message.indexOf(" -- ");
        // Without the " -- " separator the whole message is green and no gray span is set; with
        // it, green stops where the separator starts.
        int end = split >= 0 ? split : message.length();
        spannable.setSpan(new ForegroundColorSpan(Color.GREEN), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (split >= 0) {
            spannable.setSpan(new ForegroundColorSpan(Color.GRAY), split, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
