/*
 * Shows a camera's live preview on a SurfaceView and passes each preview frame and the autofocus
 * result to callbacks supplied by its creator. The view registers itself as its own surface
 * callback. surfaceCreated binds the new surface to the camera, and every size change restarts the
 * preview, rotated 90 degrees, with the frame callback and one autofocus request. It never opens
 * or releases the camera, so the owner must do both around this view's lifetime.
 */
package taltezo.common.hybridframe.activity;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * ZBarScanner 的相機預覽：畫面準備好時開始預覽，並把每一格畫面與對焦結果交給掃描器。
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The preview is stopped first because orientation and display surface are reset on
            // each change; a failure anywhere in the chain is only logged.
            mCamera.stopPreview();
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // ZBarScanner 自己釋放相機
    }
}
