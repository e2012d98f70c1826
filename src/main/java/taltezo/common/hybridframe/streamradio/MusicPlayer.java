/*
 * Drives stream-radio playback from the app side: it sends start and stop intents to
 * ForegroundService and polls the playing station's metadata for a track title. Most state is
 * static, so the getters and stopRealMediaPlayer work without an instance, but a MusicPlayer must
 * be constructed first to supply the Context. ForegroundService's player callbacks write
 * playerStatus, and the poller reads it to decide whether to fetch.
 */
package taltezo.common.hybridframe.streamradio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayer {
    private static String urlUpdater = "default";
    private static String trackTitle= "";
    private RadioElement radioListElement;
    private static Context context;
    private Timer timer = new Timer();
    public static boolean playerStatus= false;
    private static String location = "";
    private boolean timerIndicator=false;

    public MusicPlayer(Context context){
        MusicPlayer.context = context;
    }

    public void startThread(){
        // timerIndicator allows one polling task per instance. It is never reset, so the Timer
        // runs for the life of the instance, every 5000 ms starting at once, on the Timer's own
        // thread.
        if(!timerIndicator){
            timerIndicator=true;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(playerStatus){
                        try {
                            IcyStreamMeta icyMeta = new IcyStreamMeta(new URL(radioListElement.getUrl()));
                            Log.d("icy artist", icyMeta.getArtist());
                            Log.d("icy title", icyMeta.getTitle());
                            Log.d("icy streamURL", icyMeta.getStreamUrl().toString());
                            // Artist and title are joined with " - " only when both are non-empty;
                            // otherwise they are concatenated. Artist A with title B gives "A -
                            // B", and an empty artist with title B gives "B". The text is re-read
                            // from ISO-8859-1 bytes as UTF-8, and playerStatus is checked again,
                            // so a stop during the fetch leaves the title empty.
                            if (icyMeta.getArtist().length()>0 && icyMeta.getTitle().length()>0){
                                trackTitle = playerStatus ? new String((icyMeta.getArtist()+" - "+icyMeta.getTitle()).getBytes("ISO-8859-1"), "UTF-8") : "";
                            }else{
                                trackTitle = playerStatus ? new String((icyMeta.getArtist()+icyMeta.getTitle()).getBytes("ISO-8859-1"), "UTF-8") : "";
                            }

                        } catch (Exception e) {
                            // A fetch or decode failure clears the title rather than keeping a
                            // stale one.
                            e.printStackTrace();
                            trackTitle="";

                        }
                    }else{
                        trackTitle="";
                    }
                }
            }, 0, 5000);
        }
    }

    public static boolean isPlayerStatus() {
        return playerStatus;
    }

    public static String getTrackTitle() {
        return trackTitle;
    }

    public static String getUrl() {
        return urlUpdater;
    }

    public static String getLocation() {
        return location;
    }

    public void play(RadioElement radioListElement) {
        this.radioListElement = radioListElement;
        this.playMusic(this.radioListElement.getUrl(), this.radioListElement.getTitle());
    }

    public void goOnPlay(){
        // Replays the last station given to play; called before play, it throws on the null
        // radioListElement.
        this.playMusic(this.radioListElement.getUrl(), this.radioListElement.getTitle());
    }

    public void goOnPause(){
        // Stops audio only; the service and its notification stay up.
        stopRealMediaPlayer();
    }
    public static void stopRealMediaPlayer(){
        Intent startStopServiceIntent = new Intent(context, ForegroundService.class);
        startStopServiceIntent.setAction(Constants.ACTION.STOPFOREGROUND_PLAYER);
        context.startService(startStopServiceIntent);
    }

    public void playMusic(String url, String title) {
        // Status and title are reset before the switch, so readers do not see the previous
        // station's values.
        playerStatus = false;
        trackTitle= "";
        // Polling starts only when a station came through play. A direct playMusic call with no
        // station set plays without track titles.
        if (this.radioListElement != null) {
            this.startThread();
        }

        stopRealMediaPlayer();

        Intent startServiceIntent = new Intent(context, ForegroundService.class);
        startServiceIntent.putExtra("url", url);
        startServiceIntent.putExtra("name", title);
        startServiceIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        context.startService(startServiceIntent);
    }

}
