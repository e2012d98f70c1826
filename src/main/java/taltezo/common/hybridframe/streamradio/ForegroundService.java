/*
 * Runs stream-radio playback in a started Android service driven by intents from MusicPlayer: the
 * start action plays a URL and posts a foreground notification, the player-stop action halts
 * audio, and the full stop action also drops the notification and ends the service. Playback goes
 * through a static ExoPlayer; on a player error before Lollipop it switches to a static AAC
 * MultiPlayer for the same URL. Both players' callbacks write MusicPlayer.playerStatus, which
 * MusicPlayer's metadata poller reads. ExoPlayer state changes also notify MainActivity when
 * ActivitySet holds it. The players are static, so they outlive any one service instance and every
 * start command shares them.
 */
package taltezo.common.hybridframe.streamradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.MainActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import tw.pelnovia.taltezo.hybridframe.Start;
import tw.org.taitra.miceiti.R;

public class ForegroundService extends Service {
    private String TAG = getClass().getName();
    /**
     * Static so that a later start command, even on a recreated service instance, can release or
     * stop the player an earlier one left. It is null until the first play.
     */
    private static SimpleExoPlayer player;
    /**
     * Assigned only in the pre-Lollipop error fallback and null otherwise, which is why every stop
     * call on it sits in its own try.
     */
    private static MultiPlayer multiPlayer;

    public ForegroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any action other than the three constants is ignored. With START_STICKY the system may
        // restart the service with a null intent; getAction then throws, and the catch leaves the
        // service doing nothing.
        try {
            if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
                Log.d(ForegroundService.class.getSimpleName(), "STARTFOREGROUND_ACTION");
                // Playback starts first; showNotification then calls startForeground, which keeps
                // the service in the foreground while the stream plays.
                play(intent.getStringExtra("url"));
                showNotification(true, intent.getStringExtra("name"));
            } else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_PLAYER)) {
                Log.d(ForegroundService.class.getSimpleName(), "STOPFOREGROUND_PLAYER");
                // Stops audio only; the service and its notification stay, so MusicPlayer can send
                // a new start right after.
                stopMediaPlayer();
            } else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
                Log.d(ForegroundService.class.getSimpleName(), "STOPFOREGROUND_ACTION");
                // Teardown order: drop the notification, leave the foreground state, stop both
                // players, then stop the service.
                closeNotification();
                stopForeground(true);
                stopMediaPlayer();
                stopSelf();
            }
        }
        catch (Exception e){
            e.getMessage();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void play(String url){
        // The same meter goes to the track selector and to the data source factory.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Each call replaces the static player, letting the old one go; callers send
        // STOPFOREGROUND_PLAYER first, as MusicPlayer.playMusic does, so its stop is reported.
        if (player != null) {
            player.release();
        }
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(new Handler(), new AdaptiveVideoTrackSelection.Factory(bandwidthMeter)), new DefaultLoadControl(), getString(R.string.item_purchase_code));
        // HTTP requests carry a user agent built from the app and the name streamradio.
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this,Util.getUserAgent(this, "streamradio"), bandwidthMeter);
        DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();
        ExtractorMediaSource extractorMediaSource = new ExtractorMediaSource(Uri.parse(url), defaultDataSourceFactory, defaultExtractorsFactory, null, null);
        player.prepare(extractorMediaSource);
        // Playback begins by itself once prepare has buffered enough; no separate start call
        // follows.
        player.setPlayWhenReady(true);
        player.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onPositionDiscontinuity() {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.d("onLoadingChanged",""+isLoading);
            }


            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only playback state 3 marks the stream as playing; every other state clears the
                // flag.
                if(playbackState==3){
                    MusicPlayer.playerStatus=true;
                }else{
                    MusicPlayer.playerStatus=false;
                }
                Log.d("PlayStatus", ""+MusicPlayer.playerStatus);

                // The flag is set before MainActivity is told, so its callback reads the new
                // value. If ActivitySet holds no MainActivity, only the flag changes.
                MainActivity mainActivity = (MainActivity)ActivitySet.get(MainActivity.class.getName());
                if(mainActivity!=null){
                    Log.d("mainActivity", "listenPlayStatusChangeCallback");
                    mainActivity.listenPlayStatusChangeCallback();
                }

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Fall back to the AAC decoder player on older devices
                    try{
                        // Stops a MultiPlayer left from an earlier error. On the first fallback it
                        // is null and the exception is caught, so setup goes on.
                        multiPlayer.stop();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        // These callbacks keep MusicPlayer.playerStatus in step the way
                        // ExoPlayer's state changes do: a start sets it, and a stop or an
                        // exception clears it.
                        multiPlayer = new MultiPlayer(new PlayerCallback() {
                            @Override
                            public void playerStarted() {
                                MusicPlayer.playerStatus=true;
                            }
                            @Override
                            public void playerPCMFeedBuffer(boolean b, int i, int i1) {

                            }
                            @Override
                            public void playerStopped(int perf) {
                                MusicPlayer.playerStatus=false;
                            }
                            @Override
                            public void playerException(Throwable t) {
                                MusicPlayer.playerStatus=false;

                            }
                            @Override
                            public void playerMetadata(String key, String value) {

                            }
                            @Override
                            public void playerAudioTrackCreated(AudioTrack at) {

                            }
                        }, 750, 700);
                        // The fallback plays the same url the ExoPlayer failed on.
                        multiPlayer.playAsync(url);
                        try {
                            // URL.setURLStreamHandlerFactory may be set only once per JVM. On a
                            // second fallback it throws an Error, which the Throwable catch
                            // absorbs, and the first factory stays in place.
                            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                                public URLStreamHandler createURLStreamHandler(String protocol) {
                                    if ("icy".equals(protocol))
                                        return new IcyURLStreamHandler();

                                    // Other protocols keep the system's own handlers.
                                    return null;
                                }
                            });
                        }
                        catch(Throwable e){
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                } else {
                    // On Lollipop and later an error only clears the flag and leaves the stream
                    // stopped.
                    MusicPlayer.playerStatus=false;
                }
            }
        });
    }

    /**
     * Builds the ongoing playback notification, titled with the station name, and makes the
     * service foreground with it.
     */
    public void showNotification(boolean isForeground, String name) {

        // From Android O a notification channel is required, so one is created first; creating an
        // existing channel again does not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "skd_int > O");
            String NOTIFICATION_CHANNEL_ID = "xxx";
            String channelName = "xxx";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the method returns before startForeground, so the
            // service is not made foreground.
            if (manager == null) { return; }

            manager.createNotificationChannel(notificationChannel);

            // Tapping the notification reopens MainActivity if ActivitySet still holds it, and
            // otherwise launches Start.
            MainActivity mainActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());
            Intent openMainIntent;

            if (mainActivity != null) {
                openMainIntent = new Intent(this, MainActivity.class);
            } else {
                openMainIntent = new Intent(this, Start.class);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openMainIntent, 0);

            // This branch posts under ID 100. The stop action's stopForeground(true) removes the
            // foreground notification whatever its ID.
            Notification notification =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(name)
                            .setContentText("")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(pendingIntent)
                            .setWhen(0)
                            .setOngoing(true)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setAutoCancel(true)
                            .build();

            // Notification ID cannot be 0.
            startForeground(100, notification);

        } else {
            // Before O the notification always opens MainActivity. Its flags bring an existing
            // instance to the top instead of stacking a new one.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0x40000000);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(name)
                    .setContentText("")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setWhen(0)
                    .setOngoing(true)
                    .build();

            notification.flags |= 0x20;
            // Notification ID cannot be 0.
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);


        }
    }

    public void closeNotification(){
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification with the FOREGROUND_SERVICE ID, the one the pre-O branch
        // posts.
        nManager.cancel(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
    }

    public void stopMediaPlayer(){
        // The flag is cleared first, so the metadata poller stops fetching even if a player stop
        // below throws.
        MusicPlayer.playerStatus=false;
        // Each stop has its own try, so a null or failing ExoPlayer does not keep the MultiPlayer
        // from stopping. The players are stopped, not released; play releases the ExoPlayer on its
        // next call.
        try{
            player.stop();
        }catch (Exception e){
            e.getMessage();
        }
        try{
            multiPlayer.stop();
        }catch (Exception e){
            e.getMessage();
        }

    }
}
