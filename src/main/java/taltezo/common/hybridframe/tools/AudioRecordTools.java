/*
 * Singleton recorder that works in two phases. startRecordAndFile opens AudioRecord and starts a
 * thread that streams PCM into the raw file. stopRecordAndFile clears the volatile isRecord flag,
 * waits for that thread, releases the recorder, then copies the raw data behind a 44-byte WAV
 * header. The paths, buffer size and recorder are instance state shared by the two calls, so a
 * stop belongs after a successful start. Start reports problems through the int codes instead of
 * throwing.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import taltezo.common.hybridframe.tools_not_used.AudioFileTools;
import taltezo.common.hybridframe.view.WebviewView;

/**
 * 以 AudioRecord 錄音：錄音時寫入 AudioFileTools 的 raw 檔，停止時轉成它播放與編碼的 WAV 檔。
 */
public class AudioRecordTools {

    /**
     * Result codes of startRecordAndFile. E_UNKNOWN covers any exception while building or
     * starting the recorder.
     */
    public static final int SUCCESS = 1000;
    public static final int E_NOSDCARD = 1001;
    public static final int E_STATE_RECODING = 1002;
    public static final int E_UNKNOWN = 1003;

    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static AudioRecordTools instance;

    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * volatile because the recording thread polls it while the caller's thread clears it.
     */
    private volatile boolean isRecord = false;
    private int bufferSize;
    private String rawPath;
    private String wavPath;

    public static synchronized AudioRecordTools getInstance() {
        if (instance == null) {
            instance = new AudioRecordTools();
        }
        return instance;
    }

    /**
     * Checks run in order, storage first and then an active recording. Only after both pass are
     * the paths taken and the recorder built.
     */
    public int startRecordAndFile(Context context) {
        if (!AudioFileTools.isSdcardExit()) {
            return E_NOSDCARD;
        }
        if (isRecord) {
            return E_STATE_RECODING;
        }
        try {
            rawPath = AudioFileTools.getRawFilePath(context);
            wavPath = AudioFileTools.getWavFilePath(context);
            // The buffer is at least 4096 bytes. getMinBufferSize returns a negative error code
            // for unsupported settings, and max replaces that with 4096 as well.
            bufferSize = Math.max(AudioRecord.getMinBufferSize(AudioFileTools.AUDIO_SAMPLE_RATE, CHANNEL, ENCODING), 4096);
            audioRecord = new AudioRecord(AudioFileTools.AUDIO_INPUT, AudioFileTools.AUDIO_SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            audioRecord.startRecording();
            // The flag is set before the thread starts, so the thread's loop does not exit at
            // once.
            isRecord = true;
            recordThread = new Thread(this::writeRawData);
            recordThread.start();
            return SUCCESS;
        } catch (Exception e) {
            Log.e("AudioRecordTools", "start: " + e);
            return E_UNKNOWN;
        }
    }

    public void stopRecordAndFile() {
        // With no recorder there is nothing to stop, so a stop before any start, or a second stop,
        // returns here.
        if (audioRecord == null) {
            return;
        }
        // Clearing the flag ends the writer loop after its current read. join waits until the raw
        // file is closed, so the WAV copy sees all of the data.
        isRecord = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status. The recorder is still stopped and the WAV still
            // written.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        copyWaveFile(rawPath, wavPath);
    }

    /**
     * 停止錄音並寫好 WAV 檔，之後由呼叫的網頁 (wvv 的 callback) 取用。
     */
    public void stopRecordAndFile(WebviewView wvv, String callback) {
        stopRecordAndFile();
    }

    private void writeRawData() {
        byte[] buffer = new byte[bufferSize];
        try (OutputStream out = new FileOutputStream(rawPath)) {
            while (isRecord) {
                // read blocks until audio is available. Zero or a negative error code is skipped
                // rather than written.
                int read = audioRecord.read(buffer, 0, bufferSize);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            Log.e("AudioRecordTools", "write: " + e);
        }
    }

    private void copyWaveFile(String inFilename, String outFilename) {
        byte[] buffer = new byte[bufferSize];
        try (FileInputStream in = new FileInputStream(inFilename); OutputStream out = new FileOutputStream(outFilename)) {
            // The header's data length is the raw file's size in bytes, taken before copying.
            long audioLength = in.getChannel().size();
            // 1 channel, matching the CHANNEL_IN_MONO used for recording.
            writeWaveFileHeader(out, audioLength, AudioFileTools.AUDIO_SAMPLE_RATE, 1);
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("AudioRecordTools", "wav: " + e);
        }
    }

    // 44 位元組的 PCM WAV 標頭，16 位元
    private void writeWaveFileHeader(OutputStream out, long audioLength, int sampleRate, int channels) throws IOException {
        // Bytes per second for 16-bit samples: at a 16000 Hz rate in mono that is 16*16000*1/8 =
        // 32000.
        long byteRate = 16L * sampleRate * channels / 8;
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        long totalLength = audioLength + 36;
        byte[] header = new byte[44];
        System.arraycopy("RIFF".getBytes(), 0, header, 0, 4);
        putInt(header, 4, totalLength);
        System.arraycopy("WAVEfmt ".getBytes(), 0, header, 8, 8);
        // fmt chunk size is 16 for PCM. Only the low byte of each 2-byte field below is set, and
        // the upper byte stays zero from array initialization. Format 1 means uncompressed PCM.
        putInt(header, 16, 16);
        header[20] = 1;
        header[22] = (byte) channels;
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        // Block align is 2 bytes per 16-bit sample times the channel count. header[34] is bits per
        // sample.
        header[32] = (byte) (2 * channels);
        header[34] = 16;
        System.arraycopy("data".getBytes(), 0, header, 36, 4);
        putInt(header, 40, audioLength);
        out.write(header, 0, 44);
    }

    /**
     * Writes the low 32 bits in little-endian order, as WAV requires: 32000 becomes 00 7D 00 00.
     */
    private static void putInt(byte[] header, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            header[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
        }
    }
}
