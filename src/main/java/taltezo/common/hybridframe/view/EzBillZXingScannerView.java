/*
 * Turns camera preview frames into barcode results. Each frame is rotated when the display needs
 * it, cropped to the framing rectangle and decoded. A hit clears the handler, stops the preview
 * and posts the result to the main thread, while a miss asks the camera for one more frame. The
 * handler acts as the on-switch: frames that arrive with no handler set are dropped, and
 * resumeCameraPreview sets it again before restarting.
 */
package taltezo.common.hybridframe.view;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;

/**
 * 帳單掃描用的相機畫面：每一格預覽畫面以 zxing 解碼，解到條碼時在主執行緒交給 ResultHandler，
 * 並停止預覽，直到 resumeCameraPreview 再開始。
 */
public class EzBillZXingScannerView extends BarcodeScannerView {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    private ResultHandler resultHandler;

    public EzBillZXingScannerView(Context context) {
        this(context, null);
    }

    public EzBillZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER has zxing spend more effort on each frame in exchange for accuracy.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        multiFormatReader.setHints(hints);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        // The handler is set before the preview restarts, so the first new frame is not dropped by
        // the null check.
        this.resultHandler = resultHandler;
        super.resumeCameraPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (resultHandler == null) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;
            // An odd rotation count is a quarter turn, so width and height swap, e.g. 1920x1080
            // becomes 1080x1920.
            if (getRotationCount() % 2 == 1) {
                data = getRotatedData(data, camera);
                int tmp = width;
                width = height;
                height = tmp;
            }
            Result rawResult = decode(data, width, height);
            if (rawResult != null) {
                // The handler is copied and then cleared, so later frames are ignored until
                // resumeCameraPreview supplies a new one.
                final ResultHandler handler = resultHandler;
                resultHandler = null;
                stopCameraPreview();
                final Result result = rawResult;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (handler != null) {
                        handler.handleResult(result);
                    }
                });
            } else {
                // A one-shot callback delivers a single frame, so it must be re-armed after every
                // miss or scanning stops.
                camera.setOneShotPreviewCallback(this);
            }
        } catch (RuntimeException e) {
            Log.e("EzBillZXingScannerView", e.toString());
        }
    }

    private Result decode(byte[] data, int width, int height) {
        // With no framing rectangle the whole frame is decoded; otherwise only the rectangle, in
        // preview coordinates.
        Rect rect = getFramingRectInPreview(width, height);
        PlanarYUVLuminanceSource source = rect == null
                ? new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
                : new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
        try {
            return multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reset runs in finally, so state from one attempt, hit or miss, does not carry
            // into the next frame.
            multiFormatReader.reset();
        }
    }
}
