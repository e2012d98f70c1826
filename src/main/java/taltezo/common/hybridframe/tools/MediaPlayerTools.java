/*
 * Plays one sound at a time through a single static MediaPlayer and can stop it. A sound is given
 * either by name inside the app files directory or as a full path string, and each play call
 * replaces the static reference.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class MediaPlayerTools {

    public static MediaPlayer player;

    public MediaPlayerTools() {
    }


    /**
     * Builds the path under the files directory and plays it only when its canonical form stays
     * inside that directory. MediaPlayer.create returns null when the source cannot be prepared,
     * so start is guarded.
     */
    public static void  play(Context context, String fileName) {

        Uri uri = Uri.parse(context.getFilesDir().getPath() + "/" + fileName);
        if (!isInFilesDir(context, uri)) {
            return;
        }
        player = MediaPlayer.create(context, uri);
        if (player != null) player.start();

    }

    /**
     * A null path or a failed canonicalisation counts as outside.
     */
    private static boolean isInFilesDir(Context context, Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            String base = context.getFilesDir().getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Parses filePath as a Uri exactly as given, without the directory check that play applies.
     */
    public static void  playWithFullpath(Context context, String filePath) {
        player = MediaPlayer.create(context, Uri.parse(filePath));
        if (player != null) player.start();
    }


    /**
     * Stops the player only while it is playing; the instance is not released.
     */
    public static void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

}
