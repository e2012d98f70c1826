package taltezo.common.hybridframe.tools_not_used;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Holds one recorder per instance, and stopRecord must follow startRecord.
 */
public class MediaRecordTools {
    private MediaRecorder mediaRecorder = null;
    private String fileName = "record.amr";

    public MediaRecordTools() {
        super();
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        // MediaRecorder needs source, output format, encoder and output file set in this order
        // before prepare(), and prepare() before start().
        try {
            File mediaFile;
            //获取SD卡路径
            File sdCardDir = Environment.getExternalStorageDirectory();
            // This writes to the shared storage root's download folder, not the app-specific
            // directory.
            File fileFolder = new File(sdCardDir.getAbsolutePath() + "/download");
            //判断文件夹目录是否存在
            if (!fileFolder.exists()) {
                //不存在则创建文件夹
                fileFolder.mkdirs();
            }
            //创建空白的音频文件
            mediaFile = new File(sdCardDir.getAbsolutePath() + "/download/" + fileName);
            //初始化音频录音组件
            mediaRecorder = new MediaRecorder();
            //设置音频源（音频录音输入方式）
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置文件输出格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            //设置音频编码器（格式）
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            //设置指定音频文件输出路径
            mediaRecorder.setOutputFile(mediaFile.getAbsolutePath());
            //录音准备
            mediaRecorder.prepare();
            //开始录音
            mediaRecorder.start();
        } catch (IOException e) {
            // A failed prepare is only printed, and no error reaches the caller; the recorder is
            // let go, so a later stopRecord does nothing.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     *
     * 停止录音
     */
    public void stopRecord() {
        if (mediaRecorder != null) {
            //停止录音
            mediaRecorder.stop();
            //释放录音器资源
            mediaRecorder.release();
            // Cleared so that a repeated stopRecord does nothing and startRecord creates a fresh
            // recorder.
            mediaRecorder = null;
        }
    }
}
