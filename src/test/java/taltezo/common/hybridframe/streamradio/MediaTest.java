/*
 * Opens the home screen under Robolectric with audio recording granted, drives radio, media
 * players, volume, shake, recording and speech through the page bridge, and checks what the page
 * is sent back. Audio comes from ShadowMediaPlayer, so a source plays only when media info is
 * registered for it. Sensors, text to speech and speech recognition are shadows that the test
 * triggers by hand. Robolectric only records service starts, so runServices builds the
 * ForegroundService the app asked for, and playerOf reads a MediaController's player by reflection
 * from the media manager's map.
 */
package taltezo.common.hybridframe.streamradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.receiver.MediaNotificationReceiver;
import taltezo.common.hybridframe.view.WebviewView;

/**
 * Radio, media players, volume and shake, recording and speech; the device's audio is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private AppHost host;
    private MainActivity main;
    private WebviewView page;

    @Before
    public void open() {
        host = new AppHost();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    /** The services the app started, run by the host. */
    private void runServices() {
        Intent service;
        // Only ForegroundService starts are run; every other queued start is taken off and
        // dropped, and 200 ms of looper time then lets the service's posted work finish.
        while ((service = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            if (ForegroundService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The media player that the manager keeps under this id. */
    private android.media.MediaPlayer playerOf(String id) {
        // Reads the private playerMap field by reflection and returns the player field of that
        // id's MediaController; an unknown id throws NullPointerException.
        return ((java.util.Map<String, taltezo.common.hybridframe.tools.MediaController>)
                org.robolectric.util.ReflectionHelpers.getField(main.getMediaCtrManager(), "playerMap")).get(id).player;
    }

    @Test
    public void radioPlaysReportsItsStatusAndStops() throws Exception {
        String url = "http://127.0.0.1:8000/stream.mp3";
        // Registers a 60000 ms duration and a preparation delay of 10 for the stream URL, so
        // ShadowMediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), android.net.Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 10));
        callBridge(page, "playBoardcastURL", "電台", "", url, "onRadio");
        runServices();
        assertTrue(MusicPlayer.isPlayerStatus());
        assertEquals("javascript:window.ExtCall.responseResult(onRadio('playing'))", lastSentToPage(page));

        // MEDIA_PAUSE through the notification's receiver stops playback, and the page is told
        // stopped.
        new MediaNotificationReceiver().onReceive(AppHost.app(), new Intent().putExtra("notify_id", MediaNotificationReceiver.MEDIA_PAUSE));
        runServices();
        assertTrue(!MusicPlayer.isPlayerStatus());
        assertEquals("javascript:window.ExtCall.responseResult(onRadio('stopped'))", lastSentToPage(page));

        // played again, then stopped when the timer comes due
        callBridge(page, "playBoardcastURL", "電台", "", url, "onRadio");
        runServices();
        assertEquals("javascript:window.ExtCall.responseResult(onRadio('playing'))", lastSentToPage(page));
        // Arms the stop timer with 1; after two seconds of looper time it has come due, the ready
        // flag is cleared and the service reports stopped.
        callBridge(page, "setStopPlayRadio", true, 1);
        assertEquals(true, callBridge(page, "getReadyStopPlayRadioStatus"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(false, callBridge(page, "getReadyStopPlayRadioStatus"));
        runServices();
        assertEquals("javascript:window.ExtCall.responseResult(onRadio('stopped'))", lastSentToPage(page));
        callBridge(page, "stopBoardcast");
        callBridge(page, "pushStream", "home");
        // pushStream answers with a toast instead of streaming, and its exact text is checked.
        assertEquals("此功能無效", AppHost.latestToastText());
    }

    @Test
    public void mediaPlayersByIdReportTheirStatus() throws Exception {
        // a sound that cannot be played is left silent
        callBridge(page, "playSound", "missing.mp3");
        callBridge(page, "playSoundWithFullpath", "/missing/sound.mp3");
        // From here every source plays, as a 1000 ms sound with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the alarm ring played twice: the first is let go, and stopping lets the second go
        main.playRing(1);
        android.media.MediaPlayer ring = taltezo.common.hybridframe.tools.RingTools.mMediaPlayer;
        main.playRing(1);
        // The second playRing releases the first player into state END, and the static
        // RingTools.mMediaPlayer now holds the new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        ring = taltezo.common.hybridframe.tools.RingTools.mMediaPlayer;
        main.stopPlayRing();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        main.playRing(1);
        // After stopping, a third playRing starts a player that is playing again.
        assertTrue(taltezo.common.hybridframe.tools.RingTools.mMediaPlayer.isPlaying());
        main.stopPlayRing();
        // the app's own test sound, a WAV
        String base64 = (String) callBridge(page, "getTestBase64Code");
        assertTrue(base64.startsWith("UklGR"));
        // initMediaPlayer takes the Base64 sound, two booleans, volume 0.5 and a callback, and
        // returns the id that the other calls use.
        String id = (String) callBridge(page, "initMediaPlayer", base64, false, false, 0.5f, "onMedia");
        assertNotNull(id);
        callBridge(page, "playMediaplayWithID", id);
        callBridge(page, "pauseMediaplayWithID", id);
        callBridge(page, "setVolumeMediaplayWithID", id, 0.2f);
        callBridge(page, "muteMediaplayWithID", id);
        callBridge(page, "stopMediaplayWithID", id);
        // Status changes reach onMedia as a JSON object inside a quoted string.
        assertTrue(lastSentToPage(page), lastSentToPage(page).contains("onMedia('{"));

        // the same sound set up again lets the earlier player go
        String again = (String) callBridge(page, "initMediaPlayer", base64, true, true, 0.5f, "onRepeat");
        shadowOf(Looper.getMainLooper()).idle();
        // The player just built under again; set up a second time with the same sound, this one
        // must be released.
        android.media.MediaPlayer earlier = playerOf(again);
        callBridge(page, "initMediaPlayer", base64, true, true, 0.5f, "onRepeat");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(earlier).getState());
        // a repeating player that fails is not started again
        shadowOf(Looper.getMainLooper()).idle();
        android.media.MediaPlayer player = playerOf(again);
        // Raises an error on the repeating player, after which the page must be sent JSON with
        // status error.
        shadowOf(player).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastSentToPage(page), lastSentToPage(page).contains("\"status\":\"error\""));
    }

    @Test
    public void volumeAndShakeReachThePage() throws Exception {
        // Half the stream maximum, rounded down by integer division: a maximum of 15 gives 7.
        int max = (int) callBridge(page, "getMusicMaxVolume");
        callBridge(page, "setMusicVolume", max / 2);
        assertEquals(max / 2, callBridge(page, "getMusicCurrentVolume"));
        callBridge(page, "startListenMusicVolume", "onVolume");
        // A change notice on the system settings URI makes the volume observer report the current
        // level to onVolume.
        main.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onVolume(" + (max / 2) + "))", lastSentToPage(page));

        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        callBridge(page, "startListenShake", "onShake");
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A reading at rest, with z about 9.8 from gravity, is followed by one with x at 40; that
        // jump between the two readings is what must register as a shake.
        shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.8f}).build());
        shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{40f, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onShake())", lastSentToPage(page));
        callBridge(page, "stopListenShake");
        callBridge(page, "stopListenMusicVolume");
    }

    @Test
    public void recordingGivesAWavFile() throws Exception {
        // Storage is reported mounted before recording starts.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        callBridge(page, "startRecordVoiceWithCallback", "onRec");
        assertEquals("javascript:window.ExtCall.responseResult(onRec(true))", lastSentToPage(page));
        // 200 ms of real time pass between the start and stop of recording.
        Thread.sleep(200);
        callBridge(page, "stopRecordVoiceWithCallback", "onRec");
        String wav = (String) callBridge(page, "getRecordSource");
        assertTrue(wav, wav.startsWith("UklGR"));
        // postMessage with function getRecordSource and a callback sends the same Base64 text to
        // onWav instead of returning it.
        callBridge(page, "postMessage", "{\"function\":\"getRecordSource\",\"callback\":\"onWav\"}");
        assertEquals("javascript:window.ExtCall.responseResult(onWav('" + wav + "'))", lastSentToPage(page));
    }

    @Test
    public void speechSpeaksAndListens() throws Exception {
        callBridge(page, "startTTS", "你好", "onSpoken");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init listener is called by hand with SUCCESS; after idling, the text has been spoken
        // and onSpoken gets true.
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你好", tts.getLastSpokenText());
        assertEquals("javascript:window.ExtCall.responseResult(onSpoken(true))", lastSentToPage(page));
        // spoken into a file, whose path the page gets
        callBridge(page, "startTTSForRecodeMP3", "早安", "onMp3");
        String js = lastSentToPage(page);
        // indexOf plus 7 skips the seven characters of onMp3(' so the path runs up to the closing
        // '')).
        String path = js.substring(js.indexOf("onMp3('") + 7, js.lastIndexOf("'))"));
        assertTrue(js, new java.io.File(path).exists());
        assertEquals("早安", tts.getLastSynthesizeToFileText());
        callBridge(page, "setRateForGoogleTTS", 1.5f);
        callBridge(page, "setPitchForGoogleTTS", 0.8f);

        // The listen call creates a speech recognizer; its results are delivered by hand through
        // the shadow, and the heard phrase reaches onHeard.
        callBridge(page, "callSpeech", "listen", "zh-TW", "", "onHeard");
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        ArrayList<String> heard = new ArrayList<>();
        heard.add("今天天氣");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        shadowOf(recognizer).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.ExtCall.responseResult(onHeard('今天天氣'))", lastSentToPage(page));
    }
}
