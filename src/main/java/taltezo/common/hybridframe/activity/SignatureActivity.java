/*
 * Shows a picture under a signature pad, lets the user draw on it in red or blue, and on save
 * merges the strokes onto the picture and writes a JPEG for the caller. onCreate takes the
 * background from the "base64" extra, or from DataConfig when "getBase64" or "getBitmap" equals
 * "DataConfig". It sizes the pad and the image view to the same box and falls back to a blank
 * screen-sized bitmap when no picture is found. The OnSignedListener enables the buttons once a
 * stroke exists. saveImage then fits the pad's bitmap onto bgBitmap's size and returns RESULT_OK
 * with a boolean "flag" extra, while back returns RESULT_CANCELED with no extras.
 */
package taltezo.common.hybridframe.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.AlertDialog;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.StringTools;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import tw.org.taitra.miceiti.R;

public class SignatureActivity extends BasicActivity {
    String TAG = SignatureActivity.class.getName();
    SignaturePad signaturePad;
    Button saveButton;
    Button clearButton;
    ImageView bgImageView;
    /**
     * Background picture; its width and height also set the size of the saved image, and onDestroy
     * recycles it if it is not already recycled.
     */
    Bitmap bgBitmap = null;
    /**
     * Starts at 0 and comes from the "maxSidePixcal" extra. On the DataConfig path it is replaced
     * by the screen height, and it may then be lowered to the configured image max side.
     */
    int maxSidePixcal = 0;
    /**
     * Looked up through ActivitySet, so it is null when no MainActivity is registered; its
     * functionName chooses the pen color and the onResume prompt.
     */
    MainActivity mainActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), "SignatureActivity");
        // Registers this instance under its class name so other screens can find it; onDestroy
        // removes the entry.
        ActivitySet.add(SignatureActivity.class.getName(), this);

        mainActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());

        bgImageView = findViewById(R.id.bgImageView);
        signaturePad = findViewById(R.id.signaturePad);
        saveButton = findViewById(R.id.saveButton);
        clearButton = findViewById(R.id.clearButton);
        // Both buttons start disabled and only onSigned enables them, so nothing can be saved or
        // cleared through them before the first stroke.
        saveButton.setEnabled(false);
        clearButton.setEnabled(false);

        Bundle bundle  = getIntent().getExtras();
        if(bundle != null) {
            String imgBase64 = bundle.getString("base64");
            if(imgBase64 != null && imgBase64.length() > 0) {
                // A picture passed as base64 goes into the pad itself as its signature bitmap, not
                // into bgImageView; because bgBitmap is now non-null, the blank fallback below is
                // skipped.
                bgBitmap = ImageTools.decodeBase64(imgBase64);
                signaturePad.setSignatureBitmap(bgBitmap);
                signaturePad.setPenColor(Color.RED);
            }
            maxSidePixcal = bundle.getInt("maxSidePixcal");
            String base64Flag = StringTools.replaceNullToEmpty(bundle.getString("getBase64"));
            String bitmapFlag = StringTools.replaceNullToEmpty(bundle.getString("getBitmap"));
            // "getBase64" wins over "getBitmap" when both are "DataConfig". The sizing below
            // dereferences bgBitmap, so the chosen DataConfig source has to hold a decodable
            // picture.
            if(base64Flag.equals("DataConfig") || bitmapFlag.equals("DataConfig")) {
                if(base64Flag.equals("DataConfig")) {
                    bgBitmap = ImageTools.decodeBase64(DataConfig.getInstance().getBase64());
                } else {
                    if(bitmapFlag.equals("DataConfig")) {
                        bgBitmap = DataConfig.getInstance().getBitmap();
                    }
                }
                Log.d("載入圖片大小", bgBitmap.getWidth() + "," + bgBitmap.getHeight());
                maxSidePixcal = DataConfig.getInstance().getScreenHeight();
                Log.d(TAG, "maxSidePixcal:" + maxSidePixcal);
                if(maxSidePixcal > 0) {
                    // Only the longer side is capped, and only when it strictly exceeds the limit.
                    // With a limit of 1920, a 3000x2000 image is scaled by width, a 1000x2500
                    // image by height, and a 2500x2500 square by neither.
                    if(bgBitmap.getWidth() > maxSidePixcal && bgBitmap.getWidth() > bgBitmap.getHeight() ) {
                        bgBitmap = ImageTools.scaleBitmapByWidth(bgBitmap, maxSidePixcal);
                    } else {
                        if(bgBitmap.getHeight() > maxSidePixcal && bgBitmap.getHeight() > bgBitmap.getWidth() ) {
                            bgBitmap = ImageTools.scaleBitmapByHeight(bgBitmap, maxSidePixcal);
                        }
                    }
                    Log.d("調整圖片大小", bgBitmap.getWidth() + "," + bgBitmap.getHeight());
                }
                // The pad and the image view get the same size, full screen width and the height
                // that keeps the picture's aspect, so strokes line up with the picture. A screen
                // 1080 wide and a 1920x1280 bitmap give scale 0.5625 and height 720.
                float scale = (float)DataConfig.getInstance().getScreenWidth() / bgBitmap.getWidth();
                int scaleHeight = (int)(bgBitmap.getHeight() * scale);
                Log.d(TAG, "screenWidth:" + DataConfig.getInstance().getScreenWidth());
                Log.d(TAG, "scale:" + scale);
                Log.d(TAG, "scaleHeight:" + scaleHeight);
                RelativeLayout.LayoutParams rrLayoutParams = new RelativeLayout.LayoutParams(DataConfig.getInstance().getScreenWidth(), scaleHeight);
                signaturePad.setLayoutParams(rrLayoutParams);
                bgImageView.setLayoutParams(new RelativeLayout.LayoutParams(DataConfig.getInstance().getScreenWidth(), scaleHeight));
                bgImageView.setImageBitmap(bgBitmap);
                signaturePad.setPenColor(Color.RED);
            }
        }
        if (bgBitmap == null) {
            Log.d(TAG, "no picture given");
            // With no extras, or extras that give no picture, a blank transparent screen-sized
            // bitmap is the background, so saveImage still has dimensions to draw into.
            bgBitmap = Bitmap.createBitmap(DataConfig.getInstance().getScreenWidth(), DataConfig.getInstance().getScreenHeight(), Bitmap.Config.ARGB_8888);
            RelativeLayout.LayoutParams rrLayoutParams = new RelativeLayout.LayoutParams(DataConfig.getInstance().getScreenWidth(), DataConfig.getInstance().getScreenHeight());
            signaturePad.setLayoutParams(rrLayoutParams);
            bgImageView.setLayoutParams(new RelativeLayout.LayoutParams(DataConfig.getInstance().getScreenWidth(), DataConfig.getInstance().getScreenHeight()));
            bgImageView.setImageBitmap(bgBitmap);
            signaturePad.setPenColor(Color.RED);
        }

        // The pen turns blue instead of red in the "openGoingRepairImageFunction" flow;
        // functionName must be non-null here because equals is called on it.
        if(mainActivity != null) {
            if(mainActivity.functionName.equals("openGoingRepairImageFunction")) {
                signaturePad.setPenColor(Color.BLUE);
            }
        }

        // Lowers the limit to the configured image max side only when that value is positive and
        // smaller than the current one.
        if(DataConfig.getInstance().getImageMaxSidePixel() > 0 && DataConfig.getInstance().getImageMaxSidePixel() < maxSidePixcal) {
            maxSidePixcal = DataConfig.getInstance().getImageMaxSidePixel();
        }

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }
        });

        saveButton.setOnClickListener(v -> {
            Log.d(TAG, "saveButton clicked");

            saveImage();
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
    }

    /**
     * Called from the save button and from the onResume dialog. It finishes the activity in both
     * success and failure, and reports the outcome only through the "flag" extra.
     */
    private void saveImage() {
        // 存檔路徑
        File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String folderName = MainActivity.FOLDER_NAME;
        File folder = new File(externalFilesDir, folderName);
        String filename = folder.getAbsolutePath() + File.separator + MainActivity.FILE_NAME;
        Log.d(TAG, "save filename:" + filename);
        Log.d(TAG, "signaturePad:" + signaturePad.getSignatureBitmap().getWidth() + "," + signaturePad.getSignatureBitmap().getHeight());
        Log.d(TAG, "bgBitmap:" + bgBitmap.getWidth() + "," + bgBitmap.getHeight());

        // The matrix maps the pad bitmap onto the background's full size, keeping the aspect ratio
        // and centering it. A 1080x720 pad on a 1920x1280 background scales by about 1.78 and
        // fills it exactly, while a different ratio leaves margins.
        RectF src = new RectF();
        RectF dst = new RectF();
        src.set(0, 0, signaturePad.getSignatureBitmap().getWidth(), signaturePad.getSignatureBitmap().getHeight());
        dst.set(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        // The output starts as a fresh ARGB bitmap of the background's size. The background is
        // drawn first and the transparent-background signature second, so the strokes lie on top
        // of the picture.
        Bitmap bitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        canvas.drawBitmap(signaturePad.getTransparentSignatureBitmap(),matrix,null);
        canvas.save();

        Log.d(TAG, "bitmap size:" + bitmap.getByteCount());
        // JPEG keeps no alpha channel. Both outcomes send RESULT_OK, so the caller must read
        // "flag" to learn whether the file was written.
        if(ImageTools.saveBitmapToFile(bitmap, filename, Bitmap.CompressFormat.JPEG)) {
            File file = new File(filename);
            Log.d(TAG, "file size:" + file.length());
            Intent intent = new Intent();
            intent.putExtra("flag", true);
            setResult(Activity.RESULT_OK, intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("flag", false);
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "xxxxx onResume");
        super.onResume();

        MainActivity mainActivity = (MainActivity) ActivitySet.get(MainActivity.class.getName());
        if(mainActivity != null) {
            // The message defaults to the string resource and is replaced by MainActivity's
            // imageSignMessage when that is non-empty.
            String imageSignMessage = getString(R.string.please_sign_thank_you);
            if(StringTools.replaceNullToEmpty(mainActivity.imageSignMessage).length() > 0) {
                imageSignMessage = StringTools.replaceNullToEmpty(mainActivity.imageSignMessage);
            }
            // In the "openGoingRepairImageFunction" flow the prompt appears on every resume. The
            // positive button only dismisses it so the user can keep drawing, while the neutral
            // button saves at once, even with no strokes, and ends the screen.
            if(mainActivity.functionName.equals("openGoingRepairImageFunction")) {
                // 顯示警告訊息提醒
                AlertDialog alertDialog = new AlertDialog(SignatureActivity.this);
                alertDialog.setTitle(getString(R.string.alertmessage));
                alertDialog.setMessage(imageSignMessage);
                alertDialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNeutralButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveImage();

                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(bgBitmap != null) {
            if (bgBitmap.isRecycled() == false) {
                bgBitmap.recycle();
            }
        }

        ActivitySet.remove(SignatureActivity.class.getName());
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "taltezo test onBackPressed");
        // No intent is attached, so the caller gets RESULT_CANCELED without a "flag" extra.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
