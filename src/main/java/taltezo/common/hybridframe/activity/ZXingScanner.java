/*
 * Scans barcodes with a ZXingScannerView placed in the layout and returns the decoded text to the
 * caller as a "message" extra with RESULT_OK. The view owns the camera and the decoding, and it
 * delivers each result to handleResult through the ResultHandler interface. onPause only stops the
 * camera and onResume restarts it. release clears the handler, stops the camera and nulls the
 * view, after which pause and resume do nothing. The close button returns RESULT_CANCELED.
 */
package taltezo.common.hybridframe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import taltezo.common.hybridframe.data.DataConfig;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import tw.org.taitra.miceiti.R;

public class ZXingScanner extends BasicActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView zXingScannerView;

    private Button scanButton;
    private ImageView btnClose;

    private boolean barcodeScanned = false;
    private boolean previewing = true;
    private boolean cameraPaused = false;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner);
        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), "ZXingScanner");

        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.cameraPreview);
        // Built with the application context and added by code into the cameraPreview frame; the
        // camera is started once this activity is set as the result handler.
        zXingScannerView = new ZXingScannerView(getApplicationContext());

        frameLayout.addView(zXingScannerView);
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();

        scanButton = (Button)findViewById(R.id.ScanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only after a decode and asks the view to deliver results to this handler
                // again.
                if (barcodeScanned) {
                    barcodeScanned = false;
                    zXingScannerView.resumeCameraPreview(ZXingScanner.this);
                    previewing = true;
                }
            }
        });

        btnClose = findViewById(R.id.iv_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                release();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the camera is let go while another screen is in front, and opened again on resume
        if (zXingScannerView != null) {
            zXingScannerView.stopCamera();
            cameraPaused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only if onPause stopped the camera and release has not nulled the view.
        if (zXingScannerView != null && cameraPaused) {
            cameraPaused = false;
            zXingScannerView.startCamera();
        }
    }

    @Override
    public void handleResult(Result result) {
        // Stops and drops the view before returning, so no second result reaches this handler. The
        // text goes into the launching intent, which is returned as the result data.
        barcodeScanned = true;

        release();
        Intent data = getIntent();
        data.putExtra("message", result.getText());
        setResult(RESULT_OK, data);
        ZXingScanner.this.finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera stops before the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            release();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void release() {
        if (zXingScannerView != null) {
            previewing = false;
            // The handler is cleared before the camera stops so a late decode is not delivered.
            // Nulling the view makes repeat calls and the lifecycle checks do nothing.
            zXingScannerView.setResultHandler(null);
            zXingScannerView.stopCamera();
            zXingScannerView = null;
        }
    }

    /**
     * OK releases the view and returns the given text; Cancel resumes the preview only when a
     * decode had set barcodeScanned.
     */
    private void showAlertDialog(final String message) {
        new AlertDialog.Builder(ZXingScanner.this)
                .setTitle(DataConfig.getInstance().getApp_name())
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                release();
                                Intent data = getIntent();
                                data.putExtra("message", message);
                                setResult(RESULT_OK, data);
                                ZXingScanner.this.finish();
                            }
                        })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (barcodeScanned) {
                                    barcodeScanned = false;
                                    zXingScannerView.resumeCameraPreview(ZXingScanner.this);
                                    previewing = true;
                                }
                            }
                        })
                .show();
    }
}
