/*
 * Opens the camera, scans preview frames with ZBar and returns the first decoded text to the
 * caller as a "message" extra with RESULT_OK. initControls opens the camera, builds a
 * CameraPreview wired to previewCb and autoFocusCB, and adds it to the layout. autoFocusCB and
 * doAutoFocus then refocus every second while previewing is true. The camera is released on pause,
 * back, close and destroy, and onResume rebuilds the preview only after onPause released one. The
 * close button returns RESULT_CANCELED.
 */
package taltezo.common.hybridframe.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.MatomoTools;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import tw.org.taitra.miceiti.R;

public class ZBarScanner extends BasicActivity {
    static {
        // Loads the native iconv library when the class is loaded, before any ZBar scanning runs.
        System.loadLibrary("iconv");
    }

    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;

    private Button scanButton;
    private ImageView btnClose;

    private ImageScanner scanner;
    /**
     * barcodeScanned marks that a frame was decoded and gates the restart paths; previewing gates
     * the focus loop; cameraPaused records that onPause released a camera.
     */
    private boolean barcodeScanned = false;
    private boolean previewing = true;
    private boolean cameraPaused = false;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the camera is let go while another screen is in front, and opened again on resume
        if (mCamera != null) {
            releaseCamera();
            cameraPaused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraPaused) {
            cameraPaused = false;
            previewing = true;
            ((FrameLayout) findViewById(R.id.cameraPreview)).removeView(mPreview);
            initControls();
        }
    }

    @Override
    protected   void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner);
        Log.d("ZBarScanner", "onCreate");
        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), "ZBarScanner");

        initControls();

    }

    private void initControls() {
        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        autoFocusHandler = new Handler();
        mCamera = getCameraInstance(this);

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // A density of 3 on both axes makes ZBar scan every third row and column, which trades
        // detail for speed.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // mCamera is null when opening failed, and that null is passed into CameraPreview.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        scanButton = (Button)findViewById(R.id.ScanButton);

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only after a decode: it re-attaches the frame callback, restarts the
                // preview and restarts the focus loop.
                if (barcodeScanned) {
                    barcodeScanned = false;
                    mCamera.setPreviewCallback(previewCb);
                    mCamera.startPreview();
                    previewing = true;
                    mCamera.autoFocus(autoFocusCB);
                }
            }
        });

        btnClose = findViewById(R.id.iv_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseCamera();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera is released before the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            releaseCamera();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Returns null when Camera.open throws, after reporting the exception through Matomo; callers
     * get no other sign of the failure.
     */
    public static Camera getCameraInstance(Context context) {
        Camera c = null;

        try {
            c = Camera.open();
        } catch (Exception e) {
            MatomoTools.matomoTrackException(new Exception("Exception"), e.getMessage().toString(), context);
        }

        return c;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // previewing is cleared first so a pending doAutoFocus does nothing. mCamera is nulled
            // so later calls and the onPause check treat the camera as gone.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // Runs through the Handler; together with autoFocusCB it forms a loop that ends once
            // previewing is false.
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // The raw preview bytes are wrapped as a Y800 image of the preview size, which ZBar
            // reads as 8-bit gray values.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // On a non-zero scan result the callback is removed and the preview stopped before the
            // results are read, so no further frames arrive.
            if (result != 0) {
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // Only the first symbol is used. Its text goes into the launching intent, which is
                // returned as the result data.
                for (Symbol sym : syms) {
                    Log.i("<<<<<<Asset Code>>>>> ",
                            "<<<<Bar Code>>> " + sym.getData());
                    String message = sym.getData();

                    Intent data2 = getIntent();
                    data2.putExtra("message", message);
                    setResult(RESULT_OK, data2);
                    ZBarScanner.this.finish();
                    barcodeScanned = true;
                    break;
                }

            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        // Each finished focus, successful or not, schedules the next one 1000 ms later.
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * OK releases the camera and returns the given text as the result; Cancel restarts scanning
     * only when a decode had stopped it.
     */
    private void showAlertDialog(final String message) {
        new AlertDialog.Builder(ZBarScanner.this)
            .setTitle(DataConfig.getInstance().getApp_name())
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        releaseCamera();
                        Intent data = getIntent();
                        data.putExtra("message", message);
                        setResult(RESULT_OK, data);
                        ZBarScanner.this.finish();
                    }
                })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (barcodeScanned) {
                                    barcodeScanned = false;
                                    mCamera.setPreviewCallback(previewCb);
                                    mCamera.startPreview();
                                    previewing = true;
                                    mCamera.autoFocus(autoFocusCB);
                                }
                            }
                        })
                .show();
    }
}
