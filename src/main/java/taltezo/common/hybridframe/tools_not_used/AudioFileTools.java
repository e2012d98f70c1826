/*
 * Static helpers for one audio recording in the app's external Downloads folder. They build the
 * raw, WAV and AMR file paths, play the WAV at 80% of music volume, stop it, and read the WAV into
 * Base64. play stores its player in a shared static field, which stop later checks. Each path
 * getter returns "" when external storage is not mounted.
 */
package taltezo.common.hybridframe.tools_not_used;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class AudioFileTools {
	
	public static MediaPlayer player;

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as absent.
	 */
	public static boolean isSdcardExit() {
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	private static final String AUDIO_RAW_FILENAME = "record.raw";
	private static final String AUDIO_WAV_FILENAME = "record.wav";
	public static final String AUDIO_AMR_FILENAME = "record.amr";

	// 获取文件手机路径
	public static String getRawFilePath(Context context) {
		String mAudio_Raw_FilePath = "";
		if (isSdcardExit()) {
			mAudio_Raw_FilePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+AUDIO_RAW_FILENAME;
		}
		return mAudio_Raw_FilePath;
	}

	// 获取文件手机路径
	public static String getWavFilePath(Context context) {
		String mAudio_Wav_FilePath = "";
		if (isSdcardExit()) {
			File dir =context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			// A null folder fails here with a NullPointerException rather than in getAbsolutePath.
			Objects.requireNonNull(dir);
			mAudio_Wav_FilePath = dir.getAbsolutePath()+"/"+AUDIO_WAV_FILENAME;
		}
		return mAudio_Wav_FilePath;
	}

	// 获取文件手机路径
	public static  String getAMRFilePath(Context context) {
		String mAudio_AMR_FilePath = "";
		if (isSdcardExit()) {
			mAudio_AMR_FilePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+AUDIO_AMR_FILENAME;
		}
		return mAudio_AMR_FilePath;
	}



	/**
	 * -1 marks a missing file, so it is not confused with an existing empty file of length 0.
	 */
	public static long getFileSize(String path) {
		File mFile = new File(path);
		if (!mFile.exists())
			return -1;
		return mFile.length();
	}

	public static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;

	public static final int AUDIO_SAMPLE_RATE = 44100; // 44.1KHz,普遍使用的频率


	
	//播放音频文件
	public static void play(Context context) {
		AudioManager mAudioManager= (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
		// The value is truncated to an int: a maximum of 15 gives 12.
		int curVolume = (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, AudioManager.FLAG_PLAY_SOUND);
		
		// create returns null when the file cannot be opened, for example when the path is ""
		// because storage is unmounted. Nothing then plays.
		player = MediaPlayer.create(context, Uri.parse(getWavFilePath(context)));
		if (player != null) player.start();
	}
	public static void stop(){
		// Stopping keeps the player assigned, and a paused player is left untouched.
		if(player!=null && player.isPlaying()){
			player.stop();
		}		
	}
	
	/**
	 * 
	 * @return base64编码，String类型
	 */
	public static String getBase64Code(Context context){
		// Any failure, such as a missing file, yields "". Base64.DEFAULT breaks the output into
		// lines of 76 characters.
		String encodeStr= "";
		try {
				 byte[] mybyte=loadFile(new File(getWavFilePath(context)));
				 encodeStr=	Base64.encodeToString(mybyte, Base64.DEFAULT);
				 Log.d("Encoded String: ", encodeStr);		
	                }catch (Exception e) {
	            	e.printStackTrace();
	                }					
		return encodeStr;
	}
	
	
	private static byte[] loadFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
 
        long length = file.length();
        // The buffer is sized from the file length when the file is opened. The loop fills it
        // until it is full or the stream ends, and a short read throws below.
        byte[] bytes = new byte[(int) length];
 
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
 
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "
                    + file.getName());
        }
 
        is.close();
        return bytes;
    }
}
