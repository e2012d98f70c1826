/*
 * Static file helpers: a recursive asset copier used at first launch and for an external folder, a
 * recursive folder delete, a whole-file reader, and a converter that turns a shared Uri into a
 * File. The converter copies content Uris into the cache directory. Asset and Uri copies share one
 * loop that moves data in 8 KB chunks.
 */
package taltezo.common.hybridframe.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import taltezo.common.hybridframe.activity.LauncherActivity;
import taltezo.common.hybridframe.data.DataConfig;

public class FileTools {

    private static final String TAG = "FileTools";

    /**
     * 第一次啟動：把 App 的 assets 複製到 getFilesDir()，記下已載入過與目前版本，再繼續檢查版本。
     */
    public static void copyAssets(LauncherActivity activity) {
        // Copies from the asset root, so each asset keeps its relative path under getFilesDir().
        copyAssetFolder(activity.getAssets(), "", activity.getFilesDir());
        // The flags are written only after copyAssetFolder returns, and that method logs and skips
        // failures instead of throwing.
        DataConfig.getInstance().getSharedPrefForSETUP().edit()
                .putBoolean("first_loading", false)
                .putInt("version_code", DataConfig.getInstance().getVersion_code())
                .apply();
        // The call is synchronous, so the version check resumes only after copying finishes.
        activity.continueRunCheckVersion();
    }

    /**
     * AfoBot 機器人從外部儲存空間讀檔：把 assets 複製到外部儲存空間的 App 資料夾。
     */
    public static void copyAssetsForAfoBot(LauncherActivity activity) {
        // The target is the app's package name as a folder at the top of external storage.
        File target = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
        copyAssetFolder(activity.getAssets(), "", target);
    }

    private static void copyAssetFolder(AssetManager assets, String path, File target) {
        try {
            // list returns no names for a file, and also for an empty folder. Both are treated as
            // files and opened, so an empty folder fails to open and is logged and skipped.
            String[] names = assets.list(path);
            if (names == null || names.length == 0) {
                // The parent folder has to exist before FileOutputStream can create the file.
                target.getParentFile().mkdirs();
                try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                return;
            }
            target.mkdirs();
            for (String name : names) {
                // Asset paths are relative and use "/", so the root "" is not prefixed: "www" and
                // then "www/index.html".
                copyAssetFolder(assets, path.isEmpty() ? name : path + "/" + name, new File(target, name));
            }
        } catch (IOException e) {
            // 系統自帶的 assets 資料夾 (images、webkit ...) 讀不到，略過
            Log.d(TAG, "copyAssets skip " + path + ": " + e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * 刪除資料夾與其中所有檔案。
     */
    public static void delFolder(String folderPath) {
        File folder = new File(folderPath);
        // listFiles returns null when the path is not a readable folder, so a plain file or a
        // missing path goes straight to the final delete.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    delFolder(child.getPath());
                } else {
                    // The delete result is ignored. A file that stays behind keeps its folder
                    // non-empty, and that folder's delete then fails silently.
                    child.delete();
                }
            }
        }
        // Children go first because File.delete only removes empty folders.
        folder.delete();
    }

    public static byte[] loadFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            // read may return fewer bytes than asked, so the loop continues from offset until the
            // array is full or the stream ends.
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += read;
            }
            // A file that shrank during the read ends the stream early and is reported as an
            // IOException.
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }
            return bytes;
        }
    }

    /**
     * 別的 App 分享來的 Uri 轉成檔案：file Uri 直接用它的路徑，content Uri 複製到 cache 資料夾；沒有 Uri 時為不存在的檔案。
     */
    public static File uriToFile(Context context, Uri uri) {
        if (uri == null) {
            return new File("");
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The last path segment is the fallback name when the provider gives no DISPLAY_NAME.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "uriToFile name: " + e);
        }
        // getName keeps only the last path component, so a display name of "docs/a.txt" becomes
        // "a.txt" in the cache folder.
        File file = new File(context.getCacheDir(), new File(StringTools.replaceNullToEmpty(name)).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (Exception e) {
            Log.e(TAG, "uriToFile: " + e);
        }
        return file;
    }
}
