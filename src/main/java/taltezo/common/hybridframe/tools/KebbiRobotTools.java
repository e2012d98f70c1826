/*
 * Connects a robot service API to WebView pages. It creates the robot client and registers one
 * robot-event listener and one voice-event listener. Those listeners pass service, motion, touch,
 * wakeup, speech and recognition events to named JavaScript callbacks, each on the WebviewView set
 * for its channel. Public methods let the page speak, listen, build command grammars and play
 * timed motion sequences. The sequence state (motion_list, motion_index, stopMotionList) is shared
 * by playMotions, the Runnables posted on mHandler and onCompleteOfMotionPlay. sttCancel links
 * letUserAskRobot, cancelAsr and onSpeech2TextComplete, and onTouch_or_ASRCancelListen makes the
 * ASR and touch callbacks fire only once.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import taltezo.common.hybridframe.data.MotionData;
import taltezo.common.hybridframe.view.WebviewView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.service.IClientId;
import com.braririo.service.agent.BnfData;
import com.braririo.service.agent.NuwaRobotAPI;
import com.braririo.service.agent.RobotEventListener;
import com.braririo.service.agent.VoiceEventListener;

import java.util.List;
import java.util.Map;

import tw.org.taitra.miceiti.R;

public class KebbiRobotTools {
    private String TAG = KebbiRobotTools.class.getName();

    private Context context;
    private NuwaRobotAPI mRobot;

    /**
     * One view per event channel. A channel reports to the page only while both its view and the
     * matching callback name below are non-null, so either one set to null silences that channel.
     */
    private WebviewView kebbiWvv;
    private WebviewView wakeupWvv;
    private WebviewView motionWvv;
    private WebviewView ttsWvv;
    private WebviewView asrWvv;
    private WebviewView touchWvv;

    /**
     * Names of the JavaScript functions passed to callBackToHTMLByString or callBackToHTML. The
     * one-shot logic in the listeners sets asrCallback and touchCallback back to null.
     */
    private String kebbiCallback;
    private String wakeupCallback;
    private String touchCallback;
    private String motionCallback;
    private String ttsCallback;
    private String asrCallback;

    /**
     * Does not call initRobot, so mRobot stays null and every method guarded by an mRobot null
     * check does nothing.
     */
    public KebbiRobotTools(Context context) {
        this.context = context;
    }

    /**
     * The same view serves both the service channel and the wakeup channel. The views, callback
     * names and welcome_text are stored before initRobot registers the listeners, so events that
     * arrive afterwards can find them.
     */
    public KebbiRobotTools(Context context, WebviewView kebbiWvv, String kebbiCallback, String wakeupCallback, String welcome_text) {
        this.context = context;
        this.welcome_text = StringTools.replaceNullToEmpty(welcome_text);
        setKebbiWvv(kebbiWvv);
        setWakeupWvv(kebbiWvv);
        setKebbiCallback(kebbiCallback);
        setWakeupCallback(wakeupCallback);
        initRobot();
    }

    /**
     * The client id joins the package name and the context's class name with an underscore, for
     * example "com.example.app_com.example.app.MainActivity". Any exception is only logged, which
     * can leave mRobot null or leave the listeners unregistered.
     */
    private void initRobot() {
        Log.d(TAG, "initRobot");
        try {
            mClientId = new IClientId(context.getPackageName() + "_" + context.getClass().getName());
            Log.d(TAG, "mClientId:" + mClientId.toString());
            mRobot = new NuwaRobotAPI(context, mClientId);
            registerNuwaRobotListener();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Registers the listeners in two steps, robot events first and voice events second. Several
     * handlers hop onto mHandler before they touch state or LEDs.
     */
    private void registerNuwaRobotListener() {
        mRobot.registerRobotEventListener(new RobotEventListener() {
            @Override
            public void onWikiServiceStart() {
                Log.d(TAG, "onWikiServiceStart");
                ledRGB_normal();
                //判斷網路
                if (!NetworkTools.checkInternetConnection(context)) {
                    mRobot.stopListen();
                    mRobot.startTTS("網路未連線，請您先檢查網路。");
                } else {
                    if (welcome_text.length() > 0)
                        mRobot.startTTS(welcome_text);
                }

                mRobot.hideWindow(false);
                mRobot.startWakeUp(true);

                mRobot.motionReset();
                mRobot.requestSensor(3);

                if (kebbiWvv != null && kebbiCallback != null)
                    kebbiWvv.callBackToHTMLByString(kebbiCallback, "WikiServiceStart");

                mHandler.post(
                        () -> {
                            Log.d(TAG, "mHandler post ........ ");

                        }
                );

            }

            @Override
            public void onWikiServiceStop() {
                Log.d(TAG, "onWikiServiceStop");
                if (kebbiWvv != null && kebbiCallback != null)
                    kebbiWvv.callBackToHTMLByString(kebbiCallback, "WikiServiceStop");
            }

            @Override
            public void onWikiServiceCrash() {
                Log.d(TAG, "onWikiServiceCrash");
                if (kebbiWvv != null && kebbiCallback != null)
                    kebbiWvv.callBackToHTMLByString(kebbiCallback, "WikiServiceCrash");
            }

            // Recovery is only logged; the page gets no callback for it.
            @Override
            public void onWikiServiceRecovery() {
                Log.d(TAG, "onWikiServiceRecovery");
            }

            @Override
            public void onStartOfMotionPlay(String s) {
                Log.d(TAG, "onStartOfMotionPlay:" + s);
                if (motionWvv != null && motionCallback != null)
                    motionWvv.callBackToHTMLByString(motionCallback, "StartOfMotionPlay");
            }

            @Override
            public void onPauseOfMotionPlay(String s) {
                Log.d(TAG, "onPauseOfMotionPlay:" + s);
                if (motionWvv != null && motionCallback != null)
                    motionWvv.callBackToHTMLByString(motionCallback, "PauseOfMotionPlay");
            }

            // A stopped motion re-arms wakeup listening and resets the posture before the page
            // hears "StopOfMotionPlay".
            @Override
            public void onStopOfMotionPlay(String s) {
                Log.d(TAG, "onStopOfMotionPlay:" + s);
                mRobot.startWakeUp(true);
                resetMotion();
                if (motionWvv != null && motionCallback != null)
                    motionWvv.callBackToHTMLByString(motionCallback, "StopOfMotionPlay");
            }

            // Moves a playMotions sequence forward. For a three-item list, index 0 is played by
            // playMotions, and each completion bumps the index and schedules the next item. At the
            // third completion the index reaches 3, which is >= 3, so the posture is reset and
            // "CompleteOfMotionPlay" is sent once.
            @Override
            public void onCompleteOfMotionPlay(String s) {
                Log.d(TAG, "onCompleteOfMotionPlay:" + s);
                mRobot.hideWindow(false);

                if (motion_list != null && motion_list.size() > 0 && !stopMotionList) {
                    motion_index++;
                    Log.d("motion_index", motion_index + "");
                    if (motion_index >= motion_list.size()) {
                        //完成動作
                        resetMotion();
                        if (motionWvv != null && motionCallback != null)
                            motionWvv.callBackToHTMLByString(motionCallback, "CompleteOfMotionPlay");
                    } else {
                        MotionData motionData = motion_list.get(motion_index);
                        String motion_name = motionData.getCode();
                        int motion_delay = motionData.getSecondsOfDelay();
                        Log.d(TAG, "motion_index:" + motion_index + ", motion_name:" + motion_name + ", motion_delay:" + motion_delay);
                        // The Runnable checks stopMotionList when it runs, so a stopMotion() during
                        // the delay stops the list. The delay is given in seconds, so 2 becomes
                        // 2000 ms.
                        mHandler.postDelayed(playMotionRunnable(motion_name), motion_delay * 1000);
                    }

                } else {
                    // Reached for a single startMotion call, or for a list that stopMotion has
                    // cleared. Setting stopMotionList here makes any Runnable still pending reset
                    // the posture instead of playing.
                    stopMotionList = true;
                    resetMotion();
                    if (motionWvv != null && motionCallback != null)
                        motionWvv.callBackToHTMLByString(motionCallback, "CompleteOfMotionPlay");
                }

            }

            /**
             * 暫不使用。
             */
            @Override
            public void onPlayBackOfMotionPlay(String s) {
                Log.d(TAG, "onPlayBackOfMotionPlay:" + s);
            }

            // Any play error resets the posture and reports "ErrorOfMotionPlay" on the motion
            // channel.
            @Override
            public void onErrorOfMotionPlay(int i) {
                Log.d(TAG, "onErrorOfMotionPlay:" + i);
                mRobot.hideWindow(false);
                resetMotion();
                if (motionWvv != null && motionCallback != null)
                    motionWvv.callBackToHTMLByString(motionCallback, "ErrorOfMotionPlay");
            }

            @Override
            public void onCameraOfMotionPlay(String s) {
                Log.d(TAG, "onCameraOfMotionPlay:" + s);
            }

            @Override
            public void onGetCameraPose(float v, float v1, float v2, float v3, float v4, float v5, float v6, float v7, float v8, float v9, float v10, float v11) {

            }

            // Maps sensor id i to a name: for example i=3 gives "right_arm". An id of 0 or one
            // outside 1..6 leaves position as "", and that empty string is still sent. Only press
            // events (i1 == 0) act; release and long-press are ignored.
            @Override
            public void onTouchEvent(int i, int i1) {
                Log.d(TAG, "onTouchEvent:" + i + ", touch:" + i1);
                String position = "";
                //0無意義,1頭,2身體 肚子,3右手,4 左手,5 右臉 ,6左臉
                if (i == 1) position = "head";
                else if (i == 2) position = "belly";
                else if (i == 3) position = "right_arm";
                else if (i == 4) position = "left_arm";
                else if (i == 5) position = "right_face";
                else if (i == 6) position = "left_face";

                if (i1 == 0) { //0 按下(一般觸碰事件), 1 放開, 2 長按
                    // When wakeupListen is on, a touch acts like a wake word: the robot stops
                    // speaking and says wakeup_respon.
                    if (isWakeupListen()) {
                        robotOnWakeup(wakeup_respon);
                    }

                    if (wakeupWvv != null && wakeupCallback != null)
                        wakeupWvv.callBackToHTMLByString(wakeupCallback, position);

                    if (touchWvv != null && touchCallback != null) {
                        touchWvv.callBackToHTMLByString(touchCallback, position);

                        // One-shot mode: a touch cancels the running recognition and clears both
                        // the ASR and touch callbacks, so neither fires again until the page sets
                        // new names.
                        if (isOnTouch_or_ASRCancelListen()) {
                            cancelAsr();
                            setAsrCallback(null);
                            setTouchCallback(null);
                            setOnTouch_or_ASRCancelListen(false);
                        }
                    }
                }
            }

            @Override
            public void onTap(int i) {
                Log.d(TAG, "onTap:" + i);
            }

            @Override
            public void onLongPress(int i) {
                Log.d(TAG, "onLongPress:" + i);
            }

            // The inner if has no braces and belongs to the i == 0 test, so only "motion detected"
            // sends "pir" on the touch channel.
            @Override
            public void onPIREvent(int i) {
                Log.d(TAG, "onPIREvent:" + i);
                if (i == 0) //0 有移動, 1 沒有移動
                if (touchWvv != null && touchCallback != null) {
                    touchWvv.callBackToHTMLByString(touchCallback, "pir");
                }

            }

            @Override
            public void onWindowSurfaceReady() {
                Log.d(TAG, "onWindowSurfaceReady");
            }

            @Override
            public void onWindowSurfaceDestroy() {
                Log.d(TAG, "onWindowSurfaceDestroy");
            }

            // Any id other than 2 is reported as "right_eye". As in onTouchEvent, only a press
            // triggers the callback and the one-shot cancel.
            @Override
            public void onTouchEyes(int i, int i1) {
//                    1 = right 右眼, 2 = left 左眼,  0 = 按下, 1放開, 2長按
                Log.d(TAG, "onTouchEyes:" + i + ", type:" + i1);
                String position = "right_eye";
                if (i == 2) {
                    position = "left_eye";
                }
                if (i1 == 0) {
                    if (touchWvv != null && touchCallback != null) {
                        touchWvv.callBackToHTMLByString(touchCallback, position);

                        if (isOnTouch_or_ASRCancelListen()) {
                            cancelAsr();
                            setAsrCallback(null);
                            setTouchCallback(null);
                            setOnTouch_or_ASRCancelListen(false);
                        }
                    }
                }
            }

            @Override
            public void onFaceSpeaker(float v) {
                Log.d(TAG, "onFaceSpeaker:" + v);
            }

            @Override
            public void onActionEvent(int i, int i1) {
                Log.d(TAG, "onActionEvent:" + i + "," + i1);
            }

            @Override
            public void onDropSensorEvent(int i) {
                Log.d(TAG, "onDropSensorEvent:" + i);
            }

            @Override
            public void onPrepareMotion(boolean b, String s, float v) {

            }

            @Override
            public void onRawTouch(int i, int i1, int i2) {

            }

            @Override
            public void onMotorErrorEvent(int i, int i1) {
                Log.d(TAG, "onMotorErrorEvent:" + i);
            }
        });


        mRobot.registerVoiceEventListener(new VoiceEventListener() {
            @Override
            public void onWakeup(boolean isError, String score, float bestAngle) {
                Log.d(TAG, "onWakeup:" + !isError + ", score:" + score);
                if (!isError) {

                    robotOnWakeup(wakeup_respon);

                    if (wakeupWvv != null && wakeupCallback != null)
                        wakeupWvv.callBackToHTMLByString(wakeupCallback, "speak");

                } else {
                    if (wakeupWvv != null && wakeupCallback != null)
                        wakeupWvv.callBackToHTMLByString(wakeupCallback, score);
                }
            }


            // Uses callBackToHTML, not the ByString variant, and sends "true" when speech finished
            // without error. Wakeup listening is re-armed whether or not a TTS callback is set.
            @Override
            public void onTTSComplete(boolean isError) {
                Log.d(TAG, "onTTSComplete:" + !isError);
                if (ttsWvv != null && ttsCallback != null) {
                    Log.d(TAG, "onTTSComplete 回傳狀態給 " + ttsCallback);
                    ttsWvv.callBackToHTML(ttsCallback, "" + !isError);
                }
                mRobot.startWakeUp(true);

            }


            // Passes the raw result string s through unparsed, then re-arms wakeup listening.
            @Override
            public void onSpeechRecognizeComplete(boolean b, ResultType resultType, String s) {
                Log.d(TAG, "onSpeechRecognizeComplete:" + !b + ", json:" + s);
                if (asrWvv != null && asrCallback != null) {
                    asrWvv.callBackToHTMLByString(asrCallback, s);

                    if (isOnTouch_or_ASRCancelListen()) {
                        setAsrCallback(null);
                        setTouchCallback(null);
                        setOnTouch_or_ASRCancelListen(false);
                    }
                }
                mRobot.startWakeUp(true);

            }


            // Handles the free speech-to-text result started by letUserAskRobot or letRobotSTT.
            // After cancelAsr it only re-arms wakeup and reports nothing.
            @Override
            public void onSpeech2TextComplete(boolean isError, String result) {
                Log.d(TAG, "sttCancel:" + sttCancel);
                if(sttCancel){//已經被按鈕關閉了，這邊就不應該動作了。
                    mRobot.startWakeUp(true);
                    return;
                }
                Log.d(TAG, "onSpeech2TextComplete isError:" + isError + ", json:" + result + ", invalid_times:" + invalid_times);
                // Success needs both no error and a non-empty result. The JSON is parsed only to
                // log its "result" field; the page receives the full JSON string.
                if (!isError && !StringTools.replaceNullToEmpty(result).isEmpty()) {
                    sttSuccess = true;
                    ledRGB_normal();

                    if (asrWvv != null && asrCallback != null) {
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            String jsonString = result;
                            Map map;

                            map = mapper.readValue(jsonString, Map.class);
                            String text = StringTools.replaceNullToEmpty(map.get("result"));
                            Log.d(TAG, "onSpeech2TextComplete: result:" + text);
                            asrWvv.callBackToHTMLByString(asrCallback, result);

                            if (isOnTouch_or_ASRCancelListen()) {
                                setAsrCallback(null);
                                setTouchCallback(null);
                                setOnTouch_or_ASRCancelListen(false);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mRobot.startWakeUp(true);

                } else {
                    // On error or empty text the page gets "" on the ASR channel. This branch does
                    // not re-arm wakeup listening.
                    mHandler.post(() -> {
                        ledRGB_normal();
                        if (asrWvv != null && asrCallback != null) {
                            asrWvv.callBackToHTMLByString(asrCallback, "");

                            if (isOnTouch_or_ASRCancelListen()) {
                                setAsrCallback(null);
                                setTouchCallback(null);
                                setOnTouch_or_ASRCancelListen(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onSpeechState(ListenType listenType, SpeechState speechState) {
                Log.d(TAG, "onSpeechState:" + listenType + ", state:" + speechState);

            }

            @Override
            public void onListenVolumeChanged(ListenType listenType, int i) {

            }

            @Override
            public void onSpeakState(SpeakType speakType, SpeakState speakState) {
                Log.d(TAG, "onSpeakState:" + speakType + ", state:" + speakState);
            }

            // Unlike onSpeechRecognizeComplete, this sends only the extracted "result" field. For
            // example '{"result":"open"}' becomes "open", and unparsable input becomes "".
            @Override
            public void onMixUnderstandComplete(boolean isError, ResultType resultType, String result) {
                Log.d(TAG, "onMixUnderstandComplete isError:" + isError + ", json:" + result);
                String asr_result = toAsrResultProcess(result);
                if (asrWvv != null && asrCallback != null) {
                    asrWvv.callBackToHTMLByString(asrCallback, asr_result);

                    if (isOnTouch_or_ASRCancelListen()) {
                        setAsrCallback(null);
                        setTouchCallback(null);
                        setOnTouch_or_ASRCancelListen(false);
                    }
                }
            }

            // Second half of buildGrammar. On success it marks the grammar ready and starts the
            // recognizer chosen by mMixAsr; on failure it restores the normal LEDs and speaks an
            // error. Both paths run on mHandler.
            @Override
            public void onGrammarState(boolean isError, String errorMessage) {
                Log.d(TAG, "onGrammarState isError:" + isError + ", info:" + errorMessage);
                mHandler.post(() -> {
                    if (!isError) {
                        mBuildGrammar = true;
                        startLocalORMixASR();
                    } else {
                        ledRGB_normal();
                        mRobot.startTTS("語法建立失敗");
                    }
                });
            }

            @Override
            public void onHotwordChange(HotwordState hotwordState, HotwordType hotwordType, String s) {

            }
        });
    }

    /**
     * Spoken by robotOnWakeup after a wake word or a wake touch. That method falls back to a
     * built-in phrase only when this is null.
     */
    private String wakeup_respon = "";
    /**
     * True only after onGrammarState reports success. buildGrammar and letUserAskRobot clear it,
     * so a stale grammar cannot start the command recognizer.
     */
    private boolean mBuildGrammar = false;
    private boolean mMixAsr = false;

    /**
     * The mode is stored before the build because the recognizer starts later, in onGrammarState,
     * once the grammar is accepted.
     */
    public void startMixCommandASR(String[] commands) {
        mMixAsr = true;
        buildGrammar(commands);
    }

    public void startLocalCommandASR(String[] commands) {
        mMixAsr = false;
        buildGrammar(commands);
    }

    /**
     * Stops any current listening before it starts the mixed or the local command recognizer, so
     * only one listen session runs.
     */
    private void startLocalORMixASR() {
        if (mBuildGrammar) {
            mRobot.stopListen();
            if (mMixAsr)
                mRobot.startMixUnderstand();
            else
                mRobot.startLocalCommand();
        }
    }

    /**
     * Puts every command into one slot named "cmd". For example {"open","close"} gives two addSlot
     * calls. The generated body is then sent to createCrammer, whose result arrives in
     * onGrammarState. commands must be non-null. With no robot the method returns before it clears
     * mBuildGrammar.
     */
    private void buildGrammar(String[] commands) {
        if (mRobot == null) return;

        mBuildGrammar = false;
        String cmd = "cmd";
        BnfData bnf = new BnfData(cmd);
        for (String command : commands) {
            Log.d("localasr_cmd", command);
            bnf.addSlot(cmd, true, 1, command);
        }
        bnf.updateBody();
        Log.d(TAG, bnf.body);
        mRobot.createCrammer(cmd, bnf.body);
    }

    /**
     * Motion codes that startMotion("random") picks from.
     */
    private final String[] motion = new String[]{
            "666_SP_Shot",
            "666_SP_Run",
            "666_SP_Rope",
            "666_SP_RaceWalk",
            "666_SP_Karate",
            "666_SP_HorizontalBar",
            "666_SP_Gymnastics",
            "666_SP_Dumbbell",
            "666_SP_Dribble",
            "666_SP_Climb",
            "666_SP_Chest",
            "666_SP_Cheer",
            "666_SP_Bowling",
            "666_SP_Boat",
            "666_LE_Yoyo",
            "666_LE_Read",
            "666_LE_Mahjong",
            "666_LE_ListenSong",
            "666_LE_Fishing",
            "666_PE_Wave",
            "666_PE_Ultraman",
            "666_PE_Triangel",
            "666_PE_Titanic",
            "666_PE_Sorcery",
            "666_PE_Sneak",
            "666_PE_Singing",
            "666_PE_Shrink",
            "666_PE_ShakeFart",
            "666_PE_RotateC",
            "666_PE_RotateB",
            "666_PE_RotateA",
            "666_PE_PushGlasses",
            "666_PE_Puff",
            "666_PE_Power",
            "666_PE_PlayGuitar",
            "666_PE_PlayCello",
            "666_PE_Pikachu",
            "666_PE_Phubbing",
            "666_PE_PGuitar",
            "666_PE_OperaFace",
            "666_PE_OperaFaceB",
            "666_PE_NijaRun",
            "666_PE_Kiss",
            "666_PE_Killed",
            "666_PE_Kill",
            "666_PE_Hug",
            "666_PE_Hercules",
            "666_PE_Harmonica",
            "666_PE_Hadouken",
            "666_PE_Gun",
            "666_PE_Drums",
            "666_PE_Dance02",
            "666_PE_Dance",
            "666_PE_DJ",
            "666_PE_Curse",
            "666_PE_Changing",
            "666_PE_Brewing",
            "666_PE_AirGun",
            "666_PE_Abuse",
            "666_IM_Train",
            "666_IM_Rooster",
            "666_IM_PenguinWalk",
            "666_IM_Mario",
            "666_IM_Gorilla",
            "666_IM_Bird",
            "666_FI_Whistle",
            "666_FI_Surrender",
            "666_FI_Scare",
            "666_FI_Fight",
            "666_FI_Draw",
            "666_FI_Dodge",
            "666_FI_Defense",
            "666_SP_Swim",
            "666_SP_Swim02",
            "666_SP_Tennis",
            "666_SP_Throw",
            "666_SP_Walk",
            "666_TA_Fault",
            "666_TA_YoL",
            "666_TA_YoR",
            "666_TA_TalkY",
            "666_TA_DrawCircle",
            "666_TA_TalkRL",
            "666_TA_TalkS",
            "666_TA_TalkL",
            "666_TA_TalkR",
            "666_TA_Roar",
            "666_TA_Yell",
            "666_TA_LookDnU",
            "666_TA_LookRL",
            "666_TA_LookUnD",
            "666_TA_LookLR",
            "666_TA_DictateL",
            "666_TA_DictateR",
            "666_BA_TurnHead",
            "666_BA_TurnR360",
            "666_BA_TurnR270",
            "666_BA_TurnR180",
            "666_BA_TurnR90",
            "666_BA_TurnL180",
            "666_BA_TurnL270",
            "666_BA_TurnL360",
            "666_BA_RzArmS45",
            "666_BA_TurnL90",
            "666_BA_RzArmL45",
            "666_BA_RzArmR45",
            "666_EM_Blush",
            "666_EM_Curse",
            "666_EM_IntimidateB",
            "666_DA_Catch",
            "666_EM_Happy02",
            "666_EM_IntimidateA",
            "666_EM_Happy03",
            "666_EM_Fear01",
            "666_EM_Fear03",
            "666_EM_Mad01",
            "666_EM_Disgusted01",
            "666_EM_Sad02",
            "666_EM_Sad01",
            "666_EM_Sad03",
            "666_EM_Happy01",
            "666_EM_Fear02",
            "666_SA_DiscoverR",
            "666_EM_Disgusted02",
            "666_SA_Discover",
            "666_EM_Disgusted03",
            "666_SA_Sick",
            "666_EM_Mad02",
            "666_SA_Sneeze",
            "666_SA_Think",
            "666_EM_Disdain",
            "666_SA_Getit",
            "666_EM_Perverse",
            "666_SA_Find",
            "666_SA_Shocked",
            "666_EM_Shameless",
            "666_EM_Laugh",
            "666_DA_Brushteeth",
            "666_DA_Washhair",
            "666_DA_Washface",
            "666_DA_Give",
            "666_DA_Take",
            "666_DA_Eat",
            "666_DA_Drink",
            "666_DA_LookFor",
            "666_DA_Listen",
            "666_RE_Bow",
            "666_DA_Splash",
            "666_DA_PushFast",
            "666_RE_Baoquan",
            "666_DA_PushSlowly",
            "666_RE_Thanks",
            "666_DA_PickUp",
            "666_DA_Sleep",
            "666_RE_OpenDoor",
            "666_RE_Change",
            "666_DA_SearchF",
            "666_DA_Full",
            "666_RE_Embrace",
            "666_DA_Applaud",
            "666_DA_Phone",
            "666_DA_Think",
            "666_RE_Prayer",
            "666_DA_Excrement",
            "666_DA_WBPetted",
            "666_RE_Request",
            "666_DA_Bathe",
            "666_RE_Hello",
            "666_RE_HiR",
            "666_RE_HiL",
            "666_RE_Cheer",
            "666_RE_KnockDoor",
            "666_DA_Tidy",
            "666_RE_Encourage",
            "666_WO_HitKeyboard",
            "666_DA_Press",
            "666_RE_Ask",
            "666_DA_Wear",
            "666_RE_Welcome",
            "666_DA_MakeUp",
            "666_DA_Intospace",
            "666_RE_Bye",
            "666_DA_Scratching",
            "666_DA_Hit",
            "666_WO_SweepFloor",
            "666_WO_Cook",
            "666_WO_Handling",
            "666_WO_Traffic",
            "666_WO_Drive",
            "666_WO_WipeTable",
            "666_WO_Saw",
            "666_WO_Watering"

    };

    /**
     * Reset by letUserAskRobot and written to the speech-to-text log.
     */
    private int invalid_times = 0;
    /**
     * Set when a speech-to-text result is accepted, and cleared by letUserAskRobot.
     */
    private boolean sttSuccess = false;
    /**
     * Set by cancelAsr and cleared only by letUserAskRobot. While it is true, both the delayed
     * listen start and the speech-to-text result are ignored.
     */
    private boolean sttCancel = false;
    private String welcome_text = "";

    /**
     * Android's no-argument Handler binds to the Looper of the thread that builds this object, so
     * all posted motion steps and LED changes run on that thread. The object must be created on a
     * thread that has a Looper.
     */
    private Handler mHandler = new Handler();
    /**
     * When true, the first touch, eye touch or recognition result clears both the ASR and touch
     * callbacks and then turns this flag off.
     */
    private boolean onTouch_or_ASRCancelListen = false;
    /**
     * When true, a touch press triggers the same spoken wakeup response as a wake word.
     */
    private boolean wakeupListen = false;

    /**
     * Reads the "result" entry of the JSON object. Any parse failure, including JSON that is not
     * an object, returns "".
     */
    private String toAsrResultProcess(String result) {
        try {
            String asr_result = "";
            ObjectMapper mapper = new ObjectMapper();
            String jsonString = result;
            Map map;

            map = mapper.readValue(jsonString, Map.class);
            asr_result = StringTools.replaceNullToEmpty(map.get("result"));
            Log.d("result", asr_result);
            return asr_result;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    private int motion_index = 0;
    /**
     * Starts true, so a motion begun with startMotion alone is treated as a single motion when it
     * completes.
     */
    private boolean stopMotionList = true;
    private List<MotionData> motion_list = null;

    /**
     * The first motion also waits its own delay before it plays. motionData must hold at least one
     * item, since get(0) throws on an empty list. The list is kept by reference, so
     * onCompleteOfMotionPlay reads later entries from the caller's list.
     */
    public void playMotions(List<MotionData> motionData) {
        Log.d(TAG, "playMotions : " + motionData.toString());
        motion_list = motionData;
        motion_index = 0;
        stopMotionList = false;
        MotionData motionData1 = motionData.get(0);
        String motion_name = motionData1.getCode();
        int motion_delay = motionData1.getSecondsOfDelay();
        Log.d(TAG, "motion_index:" + motion_index + ", motion_name:" + motion_name + ", motion_delay:" + motion_delay);
        mHandler.postDelayed(playMotionRunnable(motion_name), motion_delay * 1000);
    }


    /**
     * Returns a Runnable that reads stopMotionList when it runs. If the list is stopped by then, it
     * halts and resets the motion instead of playing motion_name.
     */
    private Runnable playMotionRunnable(String motion_name) {
        Log.d(TAG, "playMotionRunnable:" + motion_name);
        return () -> {
            if (stopMotionList) {
                Log.d(TAG, "resetMotion!");
                mRobot.motionStop(true);
                resetMotion();
            } else {
                Log.d("motion", motion_name);
                startMotion(motion_name);
            }
        };
    }

    /**
     * "random" picks index (int)(Math.random() * length). Math.random() is below 1, so 0.999 maps
     * to the last index and never past it. motion must be non-null because equals is called on it.
     * Wakeup listening is re-armed before the motion plays.
     */
    public void startMotion(String motion) {
        Log.d(TAG, "startMotion:" + motion);
        String str = motion;
        if (motion.equals("random")) {
            str = this.motion[(int) (Math.random() * this.motion.length)];
        }
        if (mRobot != null) {

            mRobot.startWakeUp(true);
            mRobot.motionPlay(str, true);
        } else {
            Log.d(TAG, "mRobot is null");
        }

    }

    /**
     * Errors from the robot are printed and swallowed; with no robot the call does nothing.
     */
    public void pauseMotion() {
        if (mRobot != null) {
            try {
                mRobot.motionPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void resumeMotion() {
        if (mRobot != null) {
            try {
                mRobot.motionResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Sets the flag first, so any pending Runnable resets instead of playing. It then moves the
     * index past the end and drops the list, so the next completion takes the single-motion
     * branch. A null motion_list skips this part and only stops the current motion.
     */
    public void stopMotion() {
        if (motion_list != null) {
            stopMotionList = true;
            motion_index = motion_list.size();
            motion_list = null;
        }
        if (mRobot != null) {
            try {
                mRobot.motionStop(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the robot to its rest posture and keeps the robot's window shown in its normal
     * state. Exceptions are printed and ignored.
     */
    public void resetMotion() {
        if (mRobot != null) {
            try {
                mRobot.motionReset();
                mRobot.hideWindow(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Gives all six LED ids the same enable and colour arguments. This pattern marks "waiting for
     * a question" and is set just before speech-to-text starts.
     */
    private void ledRGB_WaitAsk() {
        Log.d(TAG, "ledRGB_WaitAsk");
        if (mRobot == null) return;
        mRobot.enableLed(1, 1);    // index id set of the led status
        mRobot.enableLed(2, 1);
        mRobot.enableLed(3, 1);
        mRobot.enableLed(4, 1);
        mRobot.enableLed(5, 1);
        mRobot.enableLed(6, 1);
        mRobot.setLedColor(1, 255, 255, 255, 0);
        mRobot.setLedColor(2, 255, 255, 255, 0);
        mRobot.setLedColor(3, 255, 255, 255, 0);
        mRobot.setLedColor(4, 255, 255, 255, 0);
        mRobot.setLedColor(5, 255, 255, 255, 0);
        mRobot.setLedColor(6, 255, 255, 255, 0);

    }

    /**
     * Pattern restored when listening ends, on wakeup and on service start.
     */
    void ledRGB_normal() {
        Log.d(TAG, "ledRGB_normal");
        if (mRobot == null) return;
        mRobot.enableLed(1, 1);    // index id set of the led status
        mRobot.enableLed(2, 1);
        mRobot.enableLed(3, 1);
        mRobot.enableLed(4, 1);
        mRobot.enableLed(5, 1);
        mRobot.enableLed(6, 1);
        mRobot.setLedColor(1, 255, 0, 0, 255);
        mRobot.setLedColor(2, 255, 0, 0, 255);
        mRobot.setLedColor(3, 255, 0, 0, 255);
        mRobot.setLedColor(4, 255, 0, 0, 255);
        mRobot.setLedColor(5, 255, 0, 0, 255);
        mRobot.setLedColor(6, 255, 0, 0, 255);

    }

    void ledRGB() {
        Log.d(TAG, "ledRGB");
        mRobot.enableLed(1, 1);    // index id set of the led status
        mRobot.enableLed(2, 1);
        mRobot.enableLed(3, 1);
        mRobot.enableLed(4, 1);
        mRobot.enableLed(5, 1);
        mRobot.enableLed(6, 1);
        mRobot.setLedColor(1, 255, 255, 0, 0);
        mRobot.setLedColor(2, 255, 255, 0, 0);
        mRobot.setLedColor(3, 255, 255, 0, 0);
        mRobot.setLedColor(4, 255, 255, 0, 0);
        mRobot.setLedColor(5, 255, 255, 0, 0);
        mRobot.setLedColor(6, 255, 255, 0, 0);
    }

    /**
     * Disables ids 1 to 4 only; ids 5 and 6 keep their state.
     */
    void offled() {
        Log.d(TAG, "offled");
        mRobot.enableLed(1, 0);    // index id set of the led status
        mRobot.enableLed(2, 0);
        mRobot.enableLed(3, 0);
        mRobot.enableLed(4, 0);
    }


    /**
     * Stops any ongoing speech first. Without a network it speaks the network_error string
     * resource and skips the LED reset and the response.
     */
    private void robotOnWakeup(String sayResponse) {

        mRobot.stopTTS();
        if (!NetworkTools.checkInternetConnection(context)) {
            mRobot.startTTS(context.getResources().getString(R.string.network_error));
        } else {
            ledRGB_normal();
            if (sayResponse != null)
                mRobot.startTTS(sayResponse);
            else
                mRobot.startTTS("我在聽");
        }

    }


    /**
     * letAsk_delay is in milliseconds, so 1500 waits 1.5 s. Unlike letUserAskRobot it does not
     * check sttCancel, and it stops listening before it starts speech-to-text.
     */
    private void letRobotSTT(int letAsk_delay) {
        mHandler.postDelayed(() -> {
            ledRGB_WaitAsk();
            mRobot.stopListen();
            mRobot.startSpeech2Text(false);//開始動作時，不撥放tts提示語音
        }, letAsk_delay);
    }

    /**
     * letAsk_delay is in milliseconds. The result arrives in onSpeech2TextComplete.
     */
    public void letUserAskRobot(int letAsk_delay) {
        mBuildGrammar = false;
        invalid_times = 0;
        // sttCancel and sttSuccess are reset now, so a cancelAsr() made during the delay keeps
        // listening from starting.
        sttCancel = sttSuccess = false;
        mHandler.postDelayed(() -> {
            if (sttCancel) return;
            ledRGB_WaitAsk();
            if (mRobot != null)
                mRobot.startSpeech2Text(false);//開始動作時，不撥放tts提示語音
        }, letAsk_delay);
    }

    /**
     * sttCancel is set even when stopListen does nothing because the service is not ready. A later
     * speech-to-text result is then still ignored.
     */
    public void cancelAsr() {
        ledRGB_normal();
        stopListen();
        sttCancel = true;
    }

    private void mixUnderstandComplete() {

    }

    public NuwaRobotAPI getmRobot() {
        return mRobot;
    }

    /**
     * Stops motion, listening and speech before release so that nothing is left running on the
     * service. Any exception aborts the remaining steps silently.
     */
    public void releaseKebbi() {
        //使用中要stop 所有的資源。
        if (mRobot != null) {
            try {
                mRobot.motionStop(true);
                mRobot.stopListen();
                mRobot.stopTTS();
                mRobot.hideWindow(false);
                mRobot.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built in initRobot and passed to the robot API.
     */
    private IClientId mClientId;

    /**
     * The text is dropped without notice when the service is not ready, so the TTS callback will
     * not fire for it.
     */
    public void startTTS(String text) {
        Log.d(TAG, "call startTTS:" + text);
        if (mRobot != null && mRobot.isKiWiServiceReady()) {
            Log.d(TAG, " ready startTTS:" + text);
            mRobot.startTTS(text);
        }

    }

    public void stopTTS() {
        Log.d(TAG, "call stopTTS");
        if (mRobot != null && mRobot.isKiWiServiceReady()) {
            Log.d(TAG, " read stopTTS");
            mRobot.stopTTS();
        }
    }

    public void pauseTTS() {
        if (mRobot != null && mRobot.isKiWiServiceReady()) {
            mRobot.pauseTTS();
        }
    }

    public void resumeTTS() {
        if (mRobot != null && mRobot.isKiWiServiceReady()) {
            mRobot.resumeTTS();
        }
    }

    public void stopListen() {
        if (mRobot != null && mRobot.isKiWiServiceReady()) {
            mRobot.stopListen();
        }
    }

    /**
     * Sets the "language" parameter of the RECOGNIZE listen type. It has no effect before the
     * service is ready.
     */
    public void setLocale(String language) {
        if (mRobot != null && mRobot.isKiWiServiceReady()) {
            mRobot.setListenParameter(VoiceEventListener.ListenType.RECOGNIZE, "language", language);
        }
    }

    public void setWakeup_respon(String wakeup_respon) {
        this.wakeup_respon = wakeup_respon;
    }

    public WebviewView getKebbiWvv() {
        return kebbiWvv;
    }

    public void setKebbiWvv(WebviewView kebbiWvv) {
        this.kebbiWvv = kebbiWvv;
    }

    public WebviewView getWakeupWvv() {
        return wakeupWvv;
    }

    public void setWakeupWvv(WebviewView wakeupWvv) {
        this.wakeupWvv = wakeupWvv;
    }

    public WebviewView getMotionWvv() {
        return motionWvv;
    }

    public void setMotionWvv(WebviewView motionWvv) {
        this.motionWvv = motionWvv;
    }

    public WebviewView getTtsWvv() {
        return ttsWvv;
    }

    public void setTtsWvv(WebviewView ttsWvv) {
        this.ttsWvv = ttsWvv;
    }

    public WebviewView getAsrWvv() {
        return asrWvv;
    }

    public void setAsrWvv(WebviewView asrWvv) {
        this.asrWvv = asrWvv;
    }

    public WebviewView getTouchWvv() {
        return touchWvv;
    }

    public void setTouchWvv(WebviewView touchWvv) {
        this.touchWvv = touchWvv;
    }

    public String getKebbiCallback() {
        return kebbiCallback;
    }

    public void setKebbiCallback(String kebbiCallback) {
        this.kebbiCallback = kebbiCallback;
    }

    public String getWakeupCallback() {
        return wakeupCallback;
    }

    public void setWakeupCallback(String wakeupCallback) {
        this.wakeupCallback = wakeupCallback;
    }

    public String getTouchCallback() {
        return touchCallback;
    }

    public void setTouchCallback(String touchCallback) {
        this.touchCallback = touchCallback;
    }

    public String getMotionCallback() {
        return motionCallback;
    }

    public void setMotionCallback(String motionCallback) {
        this.motionCallback = motionCallback;
    }

    public String getTtsCallback() {
        return ttsCallback;
    }

    public void setTtsCallback(String ttsCallback) {
        this.ttsCallback = ttsCallback;
    }

    public String getAsrCallback() {
        return asrCallback;
    }

    public void setAsrCallback(String asrCallback) {
        this.asrCallback = asrCallback;
    }

    public List<MotionData> getMotion_list() {
        return motion_list;
    }

    /**
     * Replaces the list without resetting motion_index or stopMotionList, so a running sequence
     * continues from its current index in the new list.
     */
    public void setMotion_list(List<MotionData> motion_list) {
        this.motion_list = motion_list;
    }

    public boolean isWakeupListen() {
        return wakeupListen;
    }

    public void setWakeupListen(boolean wakeupListen) {
        this.wakeupListen = wakeupListen;
    }

    public boolean isOnTouch_or_ASRCancelListen() {
        return onTouch_or_ASRCancelListen;
    }

    /**
     * Set this together with the ASR and touch callbacks to have them fire once and then clear
     * themselves.
     */
    public void setOnTouch_or_ASRCancelListen(boolean onTouch_or_ASRCancelListen) {
        this.onTouch_or_ASRCancelListen = onTouch_or_ASRCancelListen;
    }
}
