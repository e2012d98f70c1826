/*
 * Keeps MediaController instances for a web page, each keyed by the MD5 hex of the string that
 * created it. initPlayer decodes base64 audio into a cache file, and initPlayerByPath resolves a
 * name inside the app files directory. Both release and replace any controller already under that
 * key, configure a new one, and send init_sucess or init_fail to the page's callback. The page
 * then passes the returned id to the per-id control methods, which look up the controller and do
 * nothing for an unknown id.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import taltezo.common.hybridframe.data.ReturnResult;
import taltezo.common.hybridframe.view.WebviewView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Set;

public class MediaCtrManager {
    private String TAG = getClass().getName();

    /**
     * Status strings placed in ReturnResult and sent to the page, which must match these exact
     * values, spellings included.
     */
    public static String STATUS_ERROR = "error";
    public static String STATUS_PAUSED = "paused";
    public static String STATUS_STOPPED = "stopped";
    public static String STATUS_PLAYING = "playing";
    public static String STATUS_MUTED = "muted";
    public static String STATUS_UNMUTED = "unmuted";
    /**
     * Holds the same string as STATUS_UNMUTED, so the page receives "unmuted" for a volume change
     * too.
     */
    public static String STATUS_VOLUME_CHANGED = "unmuted";
    public static String STATUS_INIT_SUCCESS = "init_sucess";
    public static String STATUS_INIT_FAILED = "init_fail";
    public static String STATUS_FORMAT_NOT_SUPPORT = "format_not_support";




    /**
     * Maps an MD5 id to its controller; a controller is put here only after its file path was
     * resolved.
     */
    private HashMap<String, MediaController> playerMap;

    private Context context;
    public MediaCtrManager(Context context) {
        this.context = context;
        this.playerMap = new HashMap<>();
    }

    private String testMP3_Base64 = "";
    private String testPlayerId = "test";

    /**
     * Reads the asset m4a.txt into a string, using available() as the size. Returns an empty
     * string when the asset cannot be opened or read.
     */
    public String getTestBase64Code() {
        String result = "";
        try {
            InputStream in = context.getAssets().open("m4a.txt");
            int size = in.available();
            Log.d(TAG, "size:" + size);
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            // byte buffer into a string
            result = new String(buffer,"UTF-8");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }


    /**
     * Hashes the string's bytes in the platform default charset and renders the digest as an
     * unsigned hex number. BigInteger drops leading zeros, so a digest whose first byte is 0x0a
     * gives 31 hex digits instead of 32; the result is still the same for the same input. Returns
     * null if hashing fails.
     */
    private String getMD5(String plainText) {
        MessageDigest md = null;
        String md5 = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            BigInteger bi = new BigInteger(1, md.digest());
            md5 = bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Creates a controller for base64 audio and returns its id. It returns null for null or empty
     * input, with no callback, or on any exception. The id is the MD5 of the whole base64 text, so
     * initialising the same data twice replaces and releases the first controller.
     */
    public String initPlayer(String mediaBase64Code, boolean repeate, boolean autoplay, Float volume, WebviewView wvv, String callbackName) {
        String md5 = null;
        if (mediaBase64Code == null || mediaBase64Code.length() == 0){
            return md5;
        }
        try {
            md5 = getMD5(mediaBase64Code);
            if (md5 !=null) {
                Log.d(TAG, "MD5:" + md5);
                // The previous controller under this id is removed from the map and its player let go.
                MediaController previous = playerMap.remove(md5);
                if (previous != null && previous.player != null) previous.player.release();
                MediaController player = new MediaController(context);

                player.setId(md5);
                player.setWvv(wvv);
                player.setCallback(callbackName);

                player.setRepeate(repeate);
                player.setAutoplay(autoplay);

                // With a null volume the controller keeps default_volume at 0.0 and the player
                // keeps its own volume.
                if (volume !=null) {
                    player.setDefault_volume(volume);
                    player.setVolume(volume);
                }

                // The bytes are written to the cache directory with the md5 as the file name, so
                // identical data overwrites the same file.
                String filePath = base64ToFile(mediaBase64Code, md5);

                if (filePath!=null) {
                    Log.d(TAG, "file path:" + filePath);
                    player.setMediaPath(filePath);
                    // Only a resolved file is stored. On failure the new controller is dropped,
                    // but it still reports init_fail with the id.
                    playerMap.put(md5, player);

                    // With autoplay, preparation starts before init_sucess is sent; the playing
                    // status comes separately from the prepared listener.
                    if (player.isAutoplay()) {
                        player.playWithPath();
                    }
                    ReturnResult rr = new ReturnResult();
                    rr.setMd5(md5);
                    rr.setStatus(MediaCtrManager.STATUS_INIT_SUCCESS);
                    String result = GsonTools.toJson(rr, ReturnResult.class);
                    player.callbackToHtml(result);
                } else {
                    ReturnResult rr = new ReturnResult();
                    rr.setMd5(md5);
                    rr.setStatus(MediaCtrManager.STATUS_INIT_FAILED);
                    String result = GsonTools.toJson(rr, ReturnResult.class);
                    player.callbackToHtml(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception makes the method return null and report init_fail with no md5 set.
            md5 = null;
            if (wvv!=null && callbackName!=null) {
                ReturnResult rr = new ReturnResult();
                rr.setStatus(MediaCtrManager.STATUS_INIT_FAILED);
                wvv.callBackToHTMLByString(callbackName, GsonTools.toJson(rr, ReturnResult.class));
            }
        }
        return md5;
    }



    /**
     * Same flow as initPlayer for a file already in the app files directory. The id is the MD5 of
     * the file name, so the same name always maps to the same controller. A name that resolves
     * outside that directory yields init_fail.
     */
    public String initPlayerByPath(String fileName, boolean repeate, boolean autoplay, Float volume, WebviewView wvv, String callbackName) {
        String md5 = null;
        if (fileName == null || fileName.length() == 0){
            return md5;
        }
        try {
            md5 = getMD5(fileName);
            if (md5 !=null) {
                Log.d(TAG, "MD5:" + md5);
                MediaController previous = playerMap.remove(md5);
                if (previous != null && previous.player != null) previous.player.release();
                MediaController player = new MediaController(context);

                player.setId(md5);
                player.setWvv(wvv);
                player.setCallback(callbackName);

                player.setRepeate(repeate);
                player.setAutoplay(autoplay);

                if (volume !=null) {
                    player.setDefault_volume(volume);
                    player.setVolume(volume);
                }

                String filePath = resolveInFilesDir(fileName);

                if (filePath!=null) {
                    Log.d(TAG, "file path:" + filePath);
                    player.setMediaPath(filePath);
                    playerMap.put(md5, player);

                    if (player.isAutoplay()) {
                        player.playWithPath();
                    }
                    ReturnResult rr = new ReturnResult();
                    rr.setMd5(md5);
                    rr.setStatus(MediaCtrManager.STATUS_INIT_SUCCESS);
                    String result = GsonTools.toJson(rr, ReturnResult.class);
                    player.callbackToHtml(result);
                } else {
                    ReturnResult rr = new ReturnResult();
                    rr.setMd5(md5);
                    rr.setStatus(MediaCtrManager.STATUS_INIT_FAILED);
                    String result = GsonTools.toJson(rr, ReturnResult.class);
                    player.callbackToHtml(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            md5 = null;
            if (wvv!=null && callbackName!=null) {
                ReturnResult rr = new ReturnResult();
                rr.setStatus(MediaCtrManager.STATUS_INIT_FAILED);
                wvv.callBackToHTMLByString(callbackName, GsonTools.toJson(rr, ReturnResult.class));
            }
        }
        return md5;
    }

    /**
     * Each per-id method ignores an unknown id without sending any callback.
     */
    public void play(String playerId) {
        MediaController player = playerMap.get(playerId);
        if (player !=null) {
            player.playWithPath();
        }

    }
    public void stop(String playerId) {
        MediaController player = playerMap.get(playerId);
        if (player !=null) {
            player.stop();
        }

    }

    public void pause(String playerId) {
        MediaController player = playerMap.get(playerId);
        if (player !=null) {
            player.pause();
        }

    }

    public void resume(String playerId) {
        MediaController player = playerMap.get(playerId);
        if (player !=null) {
            player.resume();
        }

    }

    public void mute(String playerId) {
        MediaController player = playerMap.get(playerId);
        if (player !=null) {
            player.mute();
        }
    }

    public void unmute(String playerId) {
        MediaController player = playerMap.get(playerId);
        if (player !=null) {
            player.unmute();
        }
    }

    public void setVolume(String playerId, float volume) {
        MediaController player = playerMap.get(playerId);
        if (player !=null) {
            player.setVolume(volume);
        }
    }


    /**
     * Returns the file's path only if its canonical form lies strictly inside the files directory.
     * For example, "sounds/a.mp3" passes, while "../x" canonicalises outside the base and returns
     * null. The returned path is built from the name as given, not from the canonical form.
     */
    private String resolveInFilesDir(String fileName) throws IOException {
        String base = context.getFilesDir().getCanonicalPath();
        String target = new File(context.getFilesDir(), fileName).getCanonicalPath();
        if (!target.startsWith(base + File.separator)) {
            return null;
        }
        return context.getFilesDir() + "/" + fileName;
    }

    /**
     * Decodes with java.util.Base64 on API 26 and above and with Apache Commons Codec below that.
     * It writes the bytes to the cache directory under the given name and returns the absolute
     * path, or null if decoding or writing throws.
     */
    private String base64ToFile(String encodedString, String filename) {
        String res = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        String filepath = context.getCacheDir().getAbsolutePath();
        File dir = new File(filepath);
        // The result of mkdirs is not checked; a missing directory surfaces later as an exception
        // when the file is opened.
        if(!dir.exists() && !dir.isDirectory())
        {
            // create empty directory
            dir.mkdirs();
        }
        try {
            byte[] decodedBytes = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decodedBytes = Base64.getDecoder().decode(encodedString.getBytes());
            } else {
                decodedBytes = org.apache.commons.codec.binary.Base64.decodeBase64(encodedString.getBytes());
            }

            File file = new File(filepath, filename);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(decodedBytes);
            res = file.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream flushes its data to the file; a failure on either close
            // is only logged.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Resets and releases every stored player. The controllers stay in the map with their player
     * fields still set.
     */
    public void releasePlayers() {
        Set<String> keys = playerMap.keySet();
        for (String key : keys) {
            MediaController ac = playerMap.get(key);
            if (ac.player != null) {
                ac.player.reset();
                ac.player.release();
            }
        }
    }
}
