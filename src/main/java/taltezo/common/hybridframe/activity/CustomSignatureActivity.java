/*
 * Lets the user draw over a background picture, or over a blank transparent canvas, and saves the
 * merged result as a JPEG, reporting the outcome to the caller through the result intent. onCreate
 * chooses the background from the intent extras or the DataConfig singleton, fits it to the screen
 * and wires the toolbar buttons. The pad's listener keeps save and clear disabled until a stroke
 * exists. saveImage scales the strokes from pad size to background size, writes the file and
 * finishes. onResume may show a dialog that saves at once, and onDestroy recycles the background.
 */
package taltezo.common.hybridframe.activity;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.AlertDialog;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.view.CustomSignaturePad;
import taltezo.common.hybridframe.view.TouchImageView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import tw.org.taitra.miceiti.R;

public class CustomSignatureActivity extends BasicActivity {
    CustomSignaturePad signaturePad;

    String TAG = CustomSignatureActivity.class.getName();

    Button scaleButton, drawButton, saveButton, clearButton;

    /**
     * Background that saveImage draws under the strokes; its width and height set the size of the
     * saved image, and onDestroy recycles it.
     */
    Bitmap bgBitmap = null;

    RelativeLayout rl_panel;

    TouchImageView bgImageView;

    /**
     * Upper bound for the picture's longer side: first read from the extras, replaced by the
     * screen height when the picture comes from DataConfig, then lowered to the configured image
     * maximum if that is smaller.
     */
    int maxSidePixcal = 0;

    /**
     * Looked up through ActivitySet and may be null; its functionName decides the pen colour.
     */
    MainActivity mainActivity = null;

    LinearLayout ll_baseToolbar, ll_scaleToolbar;
    Button scale1Button, scale2Button, scale3Button, closeScaleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_signature);
        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), this.getClass().getSimpleName());

        // Registers this activity by class name so other code can reach it; onDestroy removes the
        // entry.
        ActivitySet.add(CustomSignatureActivity.class.getName(), this);
        mainActivity = (MainActivity)ActivitySet.get(MainActivity.class.getName());

        bgImageView = new TouchImageView(this);
        signaturePad = (CustomSignaturePad) findViewById(R.id.signaturePad);
        scaleButton = (Button)findViewById(R.id.scaleButton);
        drawButton = (Button)findViewById(R.id.drawButton);
        saveButton = (Button)findViewById(R.id.saveButton);
        clearButton = (Button)findViewById(R.id.clearButton);

        rl_panel = (RelativeLayout) findViewById(R.id.rl_panel);
        // Empties the panel and re-adds only the pad found above, so the pad is the panel's single
        // child.
        rl_panel.removeAllViews();

        rl_panel.addView(signaturePad);

        // Both start disabled and are enabled by onSigned, so nothing can be saved before the
        // first stroke.
        saveButton.setEnabled(false);
        clearButton.setEnabled(false);

        ll_baseToolbar = (LinearLayout)findViewById(R.id.baseToolbar);
        ll_scaleToolbar = (LinearLayout)findViewById(R.id.scaleToolbar);

        scale1Button = (Button)findViewById(R.id.scale1);
        scale2Button = (Button)findViewById(R.id.scale2);
        scale3Button = (Button)findViewById(R.id.scale3);
        closeScaleButton = (Button)findViewById(R.id.closeScale);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null)
        {
            String base64 = bundle.getString("base64");
            // An empty or missing "base64" extra skips this branch; otherwise the decoded picture
            // becomes the pad's background.
            if((base64!=null)&&(base64.length()>0))
            {
                bgBitmap = ImageTools.decodeBase64(base64);
                Log.d("x 載入圖片大小",bgBitmap.getWidth()+","+bgBitmap.getHeight());
                signaturePad.setSignatureBitmap(bgBitmap);
                signaturePad.setPenColor(Color.RED);
            }

            maxSidePixcal = bundle.getInt("maxSidePixcal");

            String base64Flag = StringTools.replaceNullToEmpty(bundle.getString("getBase64"));
            String bitmapFlag = StringTools.replaceNullToEmpty(bundle.getString("getBitmap"));

            // If both flags say "DataConfig", the base64 source wins and the stored bitmap is
            // ignored.
            if(base64Flag.equals("DataConfig") || bitmapFlag.equals("DataConfig"))
            {
                if(base64Flag.equals("DataConfig"))
                    bgBitmap = ImageTools.decodeBase64(DataConfig.getInstance().getBase64());
                else if(bitmapFlag.equals("DataConfig"))
                    bgBitmap = DataConfig.getInstance().getBitmap();

                Log.d("載入圖片大小",bgBitmap.getWidth()+","+bgBitmap.getHeight());

                maxSidePixcal = DataConfig.getInstance().getScreenHeight();
                Log.d(TAG,"maxSidePixcal:" + maxSidePixcal);
                if(maxSidePixcal > 0)
                {
                    // Example with a screen height of 1920: a 4000x3000 picture is wider than tall
                    // and over the bound, so it is scaled by width; a square picture larger than
                    // 1920 matches neither branch and keeps its size.
                    if((bgBitmap.getWidth() > maxSidePixcal)&&(bgBitmap.getWidth() > bgBitmap.getHeight()))
                        bgBitmap = ImageTools.scaleBitmapByWidth(bgBitmap,maxSidePixcal);
                    else if((bgBitmap.getHeight() > maxSidePixcal)&&(bgBitmap.getHeight() > bgBitmap.getWidth()))
                        bgBitmap = ImageTools.scaleBitmapByHeight(bgBitmap,maxSidePixcal);
                    Log.d("調整圖片大小",bgBitmap.getWidth()+","+bgBitmap.getHeight());
                    signaturePad.setSignatureBitmap(bgBitmap);
                }

                // The pad keeps the picture's aspect ratio at full screen width: with a 1080-wide
                // screen and a 1920x1440 picture, scale is 0.5625 and scaleHeight is 810.
                float scale = ((float)DataConfig.getInstance().getScreenWidth())/((float)bgBitmap.getWidth());
                int scaleHeight = (int)((float)bgBitmap.getHeight() * scale);

                Log.d(TAG,"screenWidth:" + DataConfig.getInstance().getScreenWidth());
                Log.d(TAG,"scale:" + scale);
                Log.d(TAG,"scaleHeight:" + scaleHeight);
                signaturePad.setLayoutParams(new RelativeLayout.LayoutParams(DataConfig.getInstance().getScreenWidth(), scaleHeight));
                bgImageView.setLayoutParams(new RelativeLayout.LayoutParams(DataConfig.getInstance().getScreenWidth(), scaleHeight));
                bgImageView.setImageBitmap(bgBitmap);

                signaturePad.setPenColor(Color.RED);
            }
        }
        if (bgBitmap == null)
        {
            Log.d(TAG,"no picture given");
            // Without a picture in the extras, a transparent ARGB bitmap of screen size, so
            // saveImage has a background to draw onto.
            bgBitmap = Bitmap.createBitmap(DataConfig.getInstance().getScreenWidth(), DataConfig.getInstance().getScreenHeight(), Bitmap.Config.ARGB_8888);
            // With no picture, the pad covers the whole screen, matching the blank bitmap's size.
            signaturePad.setLayoutParams(new RelativeLayout.LayoutParams(DataConfig.getInstance().getScreenWidth(), DataConfig.getInstance().getScreenHeight()));
            bgImageView.setLayoutParams(new RelativeLayout.LayoutParams(DataConfig.getInstance().getScreenWidth(), DataConfig.getInstance().getScreenHeight()));
            bgImageView.setImageBitmap(bgBitmap);

            signaturePad.setPenColor(Color.RED);
        }

        // Placed after every red assignment so that the blue pen for this function is the colour
        // that remains.
        if((mainActivity!=null)&&(mainActivity.functionName.equals("openGoingRepairImageFunction")))
            signaturePad.setPenColor(Color.BLUE);

        // setting中控制image put的最大像素
        if((DataConfig.getInstance().getImageMaxSidePixel() > 0) && (DataConfig.getInstance().getImageMaxSidePixel()<maxSidePixcal))
            maxSidePixcal = DataConfig.getInstance().getImageMaxSidePixel(); // setting getImagePutMaxSidePixel 再跟螢幕最大寬高比較 哪一個小要用哪一個

        // Ties the save and clear buttons to whether the pad currently holds strokes.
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
            Log.d(TAG,"saveButton clicked");
            saveImage();
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After clearing the strokes, the background is put back on the pad so the user
                // still sees the picture.
                signaturePad.clear();
                if(bgBitmap!=null)
                    signaturePad.setSignatureBitmap(bgBitmap);
            }
        });

        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.setMode(CustomSignaturePad.MODE_DRAW);
            }
        });

        // Swaps in the zoom toolbar; closeScale swaps back and returns to drawing.
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the pad from drawing to zooming and shows the zoom toolbar in place of
                // the main one.
                signaturePad.setMode(CustomSignaturePad.MODE_SCALE);
                ll_baseToolbar.setVisibility(View.GONE);
                ll_scaleToolbar.setVisibility(View.VISIBLE);
            }
        });

        scale1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three zoom buttons set fixed levels of 1x, 2x and 3x.
                signaturePad.setScale(1f);
            }
        });

        scale2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.setScale(2f);
            }
        });

        scale3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.setScale(3f);
            }
        });

        closeScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_baseToolbar.setVisibility(View.VISIBLE);
                ll_scaleToolbar.setVisibility(View.GONE);
                signaturePad.setMode(CustomSignaturePad.MODE_DRAW);
            }
        });
    }

    /**
     * Writes to the app-specific external Downloads directory, in the folder and file named by
     * MainActivity constants. The result code is RESULT_OK whether or not the write works; the
     * boolean "flag" extra tells the caller which happened.
     */
    private void saveImage()
    {
        File dir = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File dir2 = new File(dir, MainActivity.FOLDER_NAME);
        String filename = dir2.getAbsolutePath() + File.separator + MainActivity.FILE_NAME;
        Log.d(TAG, "save filename:" + filename);
        Log.d(TAG, "signaturePad:" + signaturePad.getSignatureBitmap().getWidth() + "," + signaturePad.getSignatureBitmap().getHeight());
        Log.d(TAG, "bgBitmap:" + bgBitmap.getWidth() +"," + bgBitmap.getHeight() );

        RectF originRect = new RectF();
        RectF destRect = new RectF();
        originRect.set(0, 0, signaturePad.getSignatureBitmap().getWidth(), signaturePad.getSignatureBitmap().getHeight());
        destRect.set(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());

        // 將簽名區域對應到背景圖大小
        Matrix matrix = new Matrix();
        // CENTER scales both axes by the same factor and centres the result: a 1080x810 pad on a
        // 1920x1440 background is scaled by about 1.778 with no offset, while a pad with a
        // different aspect ratio fits inside and leaves equal margins.
        matrix.setRectToRect(originRect , destRect , Matrix.ScaleToFit.CENTER);

        Bitmap bitmap = Bitmap.createBitmap(bgBitmap.getWidth(),bgBitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is drawn first and the transparent stroke layer on top, so the picture
        // shows through wherever nothing was drawn.
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        canvas.drawBitmap(signaturePad.getTransparentSignatureBitmap(), matrix, null);
        canvas.save();

        Log.d(TAG, "bitmap size:" + bitmap.getByteCount());
        // JPEG holds no alpha channel, so the transparent blank canvas used when no picture was
        // given does not stay transparent in the saved file.
        if(ImageTools.saveBitmapToFile(bitmap,filename, Bitmap.CompressFormat.JPEG))
        {
            File file = new File(filename);
            Log.d(TAG,"file size:" + file.length());
            Intent resultIntent = new Intent();
            resultIntent.putExtra("flag", true);
            setResult(RESULT_OK, resultIntent);
        }
        else
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("flag", false);
            setResult(RESULT_OK, resultIntent);
        }
        // Finishes after either outcome, so a single save returns the user to the caller.
        this.finish();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "xxxxx onResume");
        super.onResume();

        // The dialog appears only for the repair function and runs on every resume. Its message is
        // MainActivity's imageSignMessage when that is non-empty and the default sign prompt
        // otherwise.
        MainActivity activity = (MainActivity)ActivitySet.get(MainActivity.class.getName());
        if(activity!=null)
        {
            String originalContent = getString(R.string.please_sign_thank_you);
            if(StringTools.replaceNullToEmpty(activity.imageSignMessage).length() > 0)
                originalContent = StringTools.replaceNullToEmpty(activity.imageSignMessage);
            if(activity.functionName.equals("openGoingRepairImageFunction")) {
                AlertDialog dialog = new AlertDialog(this);
                dialog.setTitle(getString(R.string.alertmessage));
                dialog.setMessage(originalContent);
                // "Yes" only closes the dialog so the user can keep drawing.
                dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setNeutralButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // "No" saves whatever is on the pad at once, which also finishes the
                        // activity.
                        saveImage();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checks isRecycled first so an already recycled bitmap is not recycled again.
        if((bgBitmap!=null)&&(!bgBitmap.isRecycled()))
            bgBitmap.recycle();

        ActivitySet.remove(CustomSignatureActivity.class.getName());
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "taltezo test onBackPressed");

        // Back leaves without saving, so the caller receives RESULT_CANCELED and no "flag" extra.
        setResult(RESULT_CANCELED);
        finish();
    }
}
