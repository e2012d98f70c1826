/*
 * Drives the robot features through the page bridge and checks what comes back. Each robot test
 * opens the home page, calls bridge functions by name with callBridge, and moves the main looper's
 * clock with time() so delayed robot callbacks run. It then checks either the JavaScript last sent
 * to the page or fields on the robot API object, such as the spoken list, the listen parameters,
 * the motion and the released flag. robotLibraryParts works differently: it binds services on the
 * shadow application and calls the voice, media, face and scene-parsing library classes directly.
 */
package taltezo.common.hybridframe.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririo.app.facepresenter.service.FaceReceiverSDKService;
import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.voice2.SpeakVoiceAction;
import com.braririo.lib.action.manager.MediaPlayerManager;
import com.braririo.lib.action.manager.MusicMediaPlayerManager;
import com.braririo.lib.action.manager.VoiceSDKManager;
import com.braririo.lib.voice.ifly.model.AnswerScene;
import com.braririo.lib.voice.ifly.model.MusicScene;
import com.braririo.lib.voice.ifly.model.PlayScene;
import com.braririo.lib.voice.ifly.model.WeatherScene;
import com.braririo.service.agent.NuwaRobotAPI;
import com.braririo.service.agent.VoiceResultJsonParser;
import com.braririo.service.facecontrol.FaceControlManager;
import com.braririo.service.voice.service.VoiceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.view.WebviewView;

/**
 * The robot jobs, against the robot stand-in, and the robot SDK parts the first commit holds.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {

    /**
     * The home page, opened again before each test, so every callBridge and lastSentToPage in a
     * test works on one page.
     */
    private WebviewView page;

    @Before
    public void open() {
        page = new AppHost().openHome().getCurrentWebviewView();
    }

    /**
     * Advances the shadow main looper's clock by ms, running every task due by then. Tests pass
     * SPEAK_MS or MOTION_MS plus 10 ms to get just past the point where a speech or motion
     * callback is due.
     */
    private static void time(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void initWelcomeWakeupTouchAndOfflineNotice() throws Exception {
        // The arguments are the welcome text, the text said on wake-up and the callback name. The
        // page is told of the start as WikiServiceStart, and the welcome is the first entry in
        // spoken.
        callBridge(page, "initKebbi", "歡迎光臨", "我在聽", "onKebbi");
        time(10);
        NuwaRobotAPI robot = NuwaRobotAPI.last();
        assertEquals("javascript:window.ExtCall.responseResult(onKebbi('WikiServiceStart'))", lastSentToPage(page));
        assertEquals("歡迎光臨", robot.spoken.get(0));

        callBridge(page, "enableListenWakeup", "onWake");
        // After wake-up listening is enabled, a wake-up makes the robot say the wake-up text given
        // at init, which is checked as the latest spoken entry.
        robot.wakeUp();
        time(10);
        assertEquals("我在聽", robot.spoken.get(robot.spoken.size() - 1));
        callBridge(page, "enableListenTouchEvent", "onTouch");
        // touch(1, 0) reaches the page as the string 'head'.
        robot.touch(1, 0);
        time(10);
        assertEquals("javascript:window.ExtCall.responseResult(onTouch('head'))", lastSentToPage(page));
        callBridge(page, "setKebbiResponText", "請說");
        callBridge(page, "switchKebbiListenLanguage", "en_US");
        // The language switch is checked through the robot's RECOGNIZE.language listen parameter.
        assertEquals("en_US", robot.listenParameters.get("RECOGNIZE.language"));
        callBridge(page, "disableListenTouchEvent");
        callBridge(page, "disableListenWakeup");
        callBridge(page, "releaseKebbi");
        assertTrue(robot.released);

        // With no active network, the next init speaks the offline notice as its first text.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        callBridge(page, "initKebbiWithoutListen", "", "onKebbi");
        time(10);
        assertEquals("網路未連線，請您先檢查網路。", NuwaRobotAPI.last().spoken.get(0));
    }

    @Test
    public void speakingListeningAndMotions() throws Exception {
        callBridge(page, "initKebbi", "", "", "onKebbi");
        time(10);
        NuwaRobotAPI robot = NuwaRobotAPI.last();

        callBridge(page, "startKebbiTTS", "你好", "onTts");
        callBridge(page, "pauseKebbiTTS");
        // The speech is paused for twice SPEAK_MS, then resumed and given SPEAK_MS + 10 ms before
        // onTts(true) is expected.
        time(NuwaRobotAPI.SPEAK_MS * 2);
        callBridge(page, "resumeKebbiTTS");
        time(NuwaRobotAPI.SPEAK_MS + 10);
        assertEquals("javascript:window.ExtCall.responseResult(onTts(true))", lastSentToPage(page));
        callBridge(page, "stopKebbiTTS");

        // The heard text is set before listening starts, and the result reaches the page as a JSON
        // string with a result key.
        robot.setHeardText("開燈");
        callBridge(page, "startKebbiASR", "onAsr");
        time(NuwaRobotAPI.SPEAK_MS + 10);
        assertEquals("javascript:window.ExtCall.responseResult(onAsr('{\"result\":\"開燈\"}'))", lastSentToPage(page));
        // The array is cast to Object so that it goes in as one argument rather than being spread
        // into the varargs. A heard text outside the list gives the page an empty string, while
        // one in the list gives the JSON result.
        callBridge(page, "startKebbiLocalASR", (Object) new String[]{"開燈", "關燈"}, "onLocal");
        time(10);
        robot.setHeardText("打開電視");
        time(NuwaRobotAPI.SPEAK_MS);
        assertEquals("javascript:window.ExtCall.responseResult(onLocal(''))", lastSentToPage(page));
        callBridge(page, "startKebbiLocalASR", (Object) new String[]{"開燈", "關燈"}, "onLocal");
        time(10);
        robot.setHeardText("關燈");
        time(NuwaRobotAPI.SPEAK_MS);
        assertEquals("javascript:window.ExtCall.responseResult(onLocal('{\"result\":\"關燈\"}'))", lastSentToPage(page));
        callBridge(page, "startKebbiMixASR", (Object) new String[]{"開燈"}, "onMix");
        time(10);
        robot.setHeardText("今天天氣如何");
        time(NuwaRobotAPI.SPEAK_MS);
        // Mixed mode hands text outside its list back as plain text, not as JSON.
        assertEquals("javascript:window.ExtCall.responseResult(onMix('今天天氣如何'))", lastSentToPage(page));
        // cancelled before listening starts: nothing is heard for the page
        robot.setHeardText("關燈");
        // The web view's context is the MainActivity, so the cast reaches startKebbiASR and
        // cancelKebbiASR directly, without going through the bridge.
        taltezo.common.hybridframe.activity.MainActivity main = (taltezo.common.hybridframe.activity.MainActivity) page.getWebView().getContext();
        main.startKebbiASR(page, "onCancelled");
        main.cancelKebbiASR();
        time(NuwaRobotAPI.SPEAK_MS + 10);
        // The last sent script is used as the failure message, so a failure shows what was
        // actually sent.
        assertFalse(lastSentToPage(page), lastSentToPage(page).contains("onCancelled"));
        // without a robot, asking and cancelling do nothing
        KebbiRobotTools none = new KebbiRobotTools(AppHost.app());
        none.letUserAskRobot(0);
        time(10);
        none.cancelAsr();

        // A single motion code reports StartOfMotionPlay at once and PauseOfMotionPlay on pause.
        // It reports CompleteOfMotionPlay once it has been resumed and MOTION_MS has passed.
        callBridge(page, "startKebbiMotion", "666_PE_Wave", "onMotion");
        time(10);
        assertEquals("javascript:window.ExtCall.responseResult(onMotion('StartOfMotionPlay'))", lastSentToPage(page));
        callBridge(page, "pauseKebbiMotion");
        time(10);
        assertEquals("javascript:window.ExtCall.responseResult(onMotion('PauseOfMotionPlay'))", lastSentToPage(page));
        callBridge(page, "resumeKebbiMotion");
        time(NuwaRobotAPI.MOTION_MS + 10);
        assertTrue(lastSentToPage(page).contains("CompleteOfMotionPlay"));
        // The 'random' code and an empty JSON list are accepted, and no result is checked for
        // them.
        callBridge(page, "startKebbiMotion", "random", "onMotion");
        callBridge(page, "stopKebbiMotion");
        time(10);
        callBridge(page, "startKebbiMotion", "[]", "onMotion");
        time(10);
        // A list entry waits secondsOfDelay before it plays. With 1 s, the motion is set by
        // time(1010) and completes after a further MOTION_MS.
        callBridge(page, "startKebbiMotion", "[{\"code\":\"666_SP_Run\",\"secondsOfDelay\":1}]", "onMotion");
        time(1010);
        assertEquals("666_SP_Run", robot.motion);
        time(NuwaRobotAPI.MOTION_MS + 10);
        assertTrue(lastSentToPage(page).contains("CompleteOfMotionPlay"));
        // stopped between two entries: the next one does not play
        callBridge(page, "startKebbiMotion", "[{\"code\":\"666_SP_Run\",\"secondsOfDelay\":0},"
                + "{\"code\":\"666_PE_Wave\",\"secondsOfDelay\":1}]", "onMotion");
        // The first entry has no delay and runs its MOTION_MS. The stop then comes before the
        // second entry's 1 s delay has ended.
        time(NuwaRobotAPI.MOTION_MS + 10);
        callBridge(page, "stopKebbiMotion");
        time(1010);
        assertNotEquals("666_PE_Wave", robot.motion);
    }

    @Test
    public void robotLibraryParts() throws Exception {
        android.app.Application app = AppHost.app();
        // Binding to this component returns the binder of a VoiceService set up by Robolectric, so
        // VoiceSDKManager.init can connect in the test. idle() delivers the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.braririo.service.voice", "com.braririo.service.voice.service.VoiceService"),
                Robolectric.setupService(VoiceService.class).onBind(new Intent()));
        VoiceSDKManager.getInstance().init(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> done = new ArrayList<>();
        // Records the what of each message the action posts, so the first entry shows how the
        // speech ended.
        Handler results = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done.add(msg.what);
            }
        };
        MediaPlayerManager.getInstance().init(app);
        // start returns true when the action is accepted. Its completion message only arrives once
        // the looper idles.
        assertTrue(new SpeakVoiceAction("您好").start(results, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Action.MSG_COMPLETE, (int) done.get(0));
        // the media player is back at full volume once speaking ends
        assertEquals(MediaPlayerManager.HiddenLevel.NONE, ReflectionHelpers.getField(MediaPlayerManager.getInstance(), "mHiddenLevel"));

        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.braririo.app.facepresenter", "com.braririo.app.facepresenter.service.FaceReceiverSDKService"),
                Robolectric.setupService(FaceReceiverSDKService.class).onBind(new Intent()));
        // a listener may remove itself when told of the connection
        FaceControlManager face = FaceControlManager.init(app, "a", (name, connected) -> FaceControlManager.getInstance().removeServiceConnectCallback("a"));
        FaceControlManager.init(app, "b", (name, connected) -> { });
        face.registerFaceControlService("test");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(face.isServiceConnected());
        // Opening an effect makes it the current effect and adds it to the decoration list.
        face.openEffect("hearts");
        assertEquals("hearts", face.getCurrectEffectId());
        assertEquals("[hearts]", face.getAddDecorationList().toString());
        // unregistering twice unbinds once; unregistering before the connection still unbinds
        face.unRegisterFaceControlService("test");
        face.unRegisterFaceControlService("test");
        face.registerFaceControlService("test");
        face.unRegisterFaceControlService("test");
        // There are two unbinds: one from the double unregister and one from the
        // register-then-unregister pair.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        // Every media source reports a 1000 ms duration and no preparation delay, so play calls
        // can prepare straight away.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File sound = new File(app.getCacheDir(), "s.mp3");
        java.nio.file.Files.write(sound.toPath(), new byte[]{1});
        assertTrue(MediaPlayerManager.getInstance().playFile(sound.getPath()));
        // a source that cannot be set is reported, not prepared
        String unreachable = "http://127.0.0.1:1/none.mp3";
        // Registering an IOException for this data source makes setting it throw, for both
        // managers.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new java.io.IOException("unreachable"));
        assertFalse(MediaPlayerManager.getInstance().playUrl(unreachable));
        assertFalse(MusicMediaPlayerManager.getInstance().init(app).playUrl(unreachable));
        // the music player: one player however often it is set up; a new file replaces the one playing
        MusicMediaPlayerManager music = MusicMediaPlayerManager.getInstance().init(app);
        // The private player is read by reflection so the same object can be compared across init
        // calls, and its data source can be checked later.
        MediaPlayer player = ReflectionHelpers.getField(music, "mMusicMediaPlayer");
        assertSame(player, ReflectionHelpers.getField(music.init(app), "mMusicMediaPlayer"));
        assertTrue(music.playFile(sound.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        // paused and resumed by a play call, then a new file replaces it
        music.pause();
        assertTrue(music.playFile(sound.getPath()));
        File next = new File(app.getCacheDir(), "t.mp3");
        java.nio.file.Files.write(next.toPath(), new byte[]{2});
        assertTrue(music.playFile(next.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        // The data source is read on the player object taken earlier, which shows that replacing
        // the file reused that player.
        assertEquals(DataSource.toDataSource(next.getPath()), shadowOf(player).getDataSource());
        music.stop();
        assertFalse(player.isPlaying());
        // a Uri source is prepared as the others are
        assertTrue(music.playUri(android.net.Uri.fromFile(sound)));
        shadowOf(Looper.getMainLooper()).idle();
        // The private prepared flag is read after idle() has run the preparation.
        assertTrue((boolean) ReflectionHelpers.getField(music, "mIsPrepared"));

        // Each scene loader maps result JSON onto fields: answer text, service name, semantic
        // block and the more-results list. The unknown extra key does not stop the load.
        assertEquals("明天晴", AnswerScene.load("{\"rc\":0,\"service\":\"openQA\",\"answer\":{\"type\":\"T\",\"text\":\"明天晴\"},\"extra\":1}").answer.text);
        assertEquals("weather", WeatherScene.load("{\"rc\":0,\"service\":\"weather\",\"data\":{\"result\":[{\"city\":\"台北\"}]}}").service);
        assertNotNull(MusicScene.load("{\"rc\":0,\"semantic\":{\"intent\":\"PLAY\",\"slots\":[]}}").semantic);
        assertEquals(1, PlayScene.load("{\"rc\":0,\"moreResults\":[{\"service\":\"story\",\"rc\":0}]}").moreResults.size());
        // The voice parser reads result and type out of the same JSON in separate calls.
        assertEquals("開燈", VoiceResultJsonParser.parseVoiceResult("{\"result\":\"開燈\",\"type\":2}"));
        assertEquals(2, VoiceResultJsonParser.parseVoiceType("{\"result\":\"開燈\",\"type\":2}"));
    }
}
