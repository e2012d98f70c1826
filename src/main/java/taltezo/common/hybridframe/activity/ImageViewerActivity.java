/*
 * Displays a single image in a zoomable TouchImageView. The source comes from intent extras: a key
 * into DataConfig's temp map, a local file path, a bitmap held by DataConfig, or a URL that is
 * downloaded and cached under the app's Downloads folder. onCreate reads the extras and initView
 * builds and colors the chrome. Then one loader runs, and each loader ends in loadImageBitmap. A
 * URL download runs on a worker thread and reports back through mHandler on the main thread. Mode
 * 1 adds rotate, cancel and OK controls, and the caller gets RESULT_OK or RESULT_CANCELED.
 */
package taltezo.common.hybridframe.activity;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.view.ViewCompat;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.ToastTools;
import taltezo.common.hybridframe.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import tw.org.taitra.miceiti.R;

public class ImageViewerActivity extends BasicActivity {
    private final static String TAG = ImageViewerActivity.class.getSimpleName();
    private TextView tvPages, tvTitle;
    private Button btn_back, btn_rotate, btn_menu,btn_cancel,btn_ok;
    private ViewFlipper vf_images;
    private TouchImageView touchImageView;
    private LinearLayout ll_bottom_bar;
    private RelativeLayout rl_top_title;
    /**
     * Message codes for mHandler: URL_ERROR is posted only for a malformed URL, and DOWN_OVER
     * after a finished download or when a cached copy already exists.
     */
    public static final int URL_ERROR = -1;
    private static final int DOWN_OVER = 1;
    /**
     * Set in onCreate to MainActivity.FOLDER_NAME under the app-specific Downloads directory;
     * cached file names are appended straight onto this string.
     */
    private String savePath = "";
    private boolean interceptFlag = false;
    /**
     * Set by initData before any download and read later by mHandler: the URL's hash code is both
     * the shared-preferences key for the cached version and the stem of the cached file name.
     */
    private String download_IMAGE_fileName, download_IMAGE_hashCode;
    private int download_IMAGE_newVersion;
    private boolean isfullscreen = false;
    private String base64;
    /**
     * 1 turns on the editing controls (rotate, cancel, OK) and the bottom bar; any other value
     * gives view-only chrome.
     */
    private int mode = 0;
    private String image_url;
    private String title;
    private int version = 0;
    private String image_path;
    private boolean useSourceFromBitmap = false;
    /**
     * Holds the image currently shown; rotation replaces it with a rotated copy, so a loader must
     * have set it before the rotate button is pressed.
     */
    private Bitmap bitmap = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivitySet.remove(ImageViewerActivity.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        // A viewer still registered from earlier is finished before this one takes its slot in
        // ActivitySet, and onDestroy frees the slot again.
        ImageViewerActivity imageViewerActivity = (ImageViewerActivity) ActivitySet.get(ImageViewerActivity.class.getName());
        if (null != imageViewerActivity) {
            imageViewerActivity.finish();
        }
        ActivitySet.add(ImageViewerActivity.class.getName(), this);
        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(),TAG);
        // requireNonNull makes onCreate throw if external storage is unavailable instead of
        // building a path from null; mkdir creates only the last folder level.
        savePath = new File(Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).getAbsolutePath(), MainActivity.FOLDER_NAME).getAbsolutePath();
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdir();
        }
        Bundle bundle = this.getIntent().getExtras();
        // finish() only schedules closing, so onCreate returns at once.
        if (bundle == null) {
            Log.d("onCreate", "bundle is null");
            this.finish();
            return;
        } else {
            base64 = bundle.getString("base64");
            Log.d("onCreate", "base64 is " + base64);
            version = bundle.getInt("version");
            image_url = bundle.getString("url");
            title = bundle.getString("title");
            mode = bundle.getInt("mode", 0);
            image_path = bundle.getString("path");
            useSourceFromBitmap = bundle.getBoolean("use_bitmap");
        }
        // initView must run before any loader, because loadImageBitmap writes into vf_images and
        // the title is set on tvTitle right after.
        initView();
        if (title != null) {
            tvTitle.setText(title);
        } else {
            tvTitle.setText("照片預覽編輯");
        }
        // The sources are tried in a fixed order (map key, then file path, then DataConfig's
        // bitmap, then URL), so the first one present wins.
        if (base64 != null) {
            this.loadImageViewForBase64(base64);
        } else if (image_path != null) {
            this.initFile();
        } else if (useSourceFromBitmap) {
            // The bitmap from DataConfig is also kept in the field so the rotate button can work
            // on it.
            this.loadImageBitmap(bitmap = DataConfig.getInstance().getBitmap());
        } else {
            // Fallback path: initData reads the url extra, so a caller that sets no other source
            // must pass a url.
            initData();
        }
    }

    private void initView() {
        vf_images = this.findViewById(R.id.vf_images);
        vf_images.setOnClickListener(this.clickEvent());
        tvTitle = this.findViewById(R.id.tv_title);
        btn_back = this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this.clickEvent());
        ll_bottom_bar = this.findViewById(R.id.ll_bottom_bar);
        // Colors come from DataConfig settings as strings for Color.parseColor, such as "#RRGGBB";
        // a string it cannot parse throws IllegalArgumentException.
        int target_layout_color = Color.parseColor(DataConfig.getInstance().getSettings().getBottom_bg_color());
        ll_bottom_bar.setBackgroundColor(target_layout_color);
        // Cancel and OK get listeners only in mode 1; in other modes btn_cancel and btn_ok stay
        // null and never match a click.
        if (mode == 1) {
            btn_rotate = this.findViewById(R.id.btn_rotate);
            btn_rotate.setVisibility(View.VISIBLE);
            btn_rotate.setOnClickListener(this.clickEvent());
            btn_menu = this.findViewById(R.id.btn_menu);
            btn_menu.setVisibility(View.GONE);
            btn_cancel = this.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(this.clickEvent());
            btn_ok = this.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(this.clickEvent());
            ll_bottom_bar.setVisibility(View.VISIBLE);
        } else {
            btn_menu = this.findViewById(R.id.btn_menu);
            btn_menu.setVisibility(View.INVISIBLE);
            btn_rotate = this.findViewById(R.id.btn_rotate);
            btn_rotate.setVisibility(View.GONE);
            ll_bottom_bar.setVisibility(View.GONE);
        }
        rl_top_title = this.findViewById(R.id.rl_top_title);

        rl_top_title.setBackgroundColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_bg_color()));
        // The root view gets the title bar color too, so the area behind the transparent status
        // bar matches the title bar.
        View rootview = rl_top_title.getRootView();
        rootview.setBackgroundColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_bg_color()));
        tvTitle.setTextColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()));

        // The empty state set matches every state and comes first, so its color is used in every
        // state; all three colors are the same top text color anyway.
        int[][] states = new int[3][];
        states[0] = new int[]{};
        states[1] = new int[]{android.R.attr.state_focused, android.R.attr.state_pressed};
        states[2] = new int[]{android.R.attr.state_selected};
        int[] colors = null;
        ColorStateList colorStateList = null;
        if (DataConfig.getInstance().getSettings().getTop_text_color() != null) {
            colors = new int[]{
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()),
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()),
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color())
            };
            colorStateList = new ColorStateList(states, colors);
        }
        if (colorStateList != null) {
            // On API 21 the framework setter is called directly; on other levels the tint goes
            // through ViewCompat.
            if (Build.VERSION.SDK_INT == 21) {
                btn_back.setBackgroundTintList(colorStateList);
                btn_menu.setBackgroundTintList(colorStateList);
                btn_rotate.setBackgroundTintList(colorStateList);
            } else {
                ViewCompat.setBackgroundTintList(btn_back, colorStateList);
                ViewCompat.setBackgroundTintList(btn_menu, colorStateList);
                ViewCompat.setBackgroundTintList(btn_rotate, colorStateList);
            }
        }

        int c = Color.parseColor(DataConfig.getInstance().getSettings().getTop_bg_color());
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // perceived brightness of the title bar color; light backgrounds get dark status bar icons
        float y = (float) (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c));
        Log.d("yValue", "" + y);
        getWindow().getDecorView().getSystemUiVisibility();
        // Example: white (255,255,255) gives y = 255 > 192, so dark status bar icons are
        // requested; pure red (255,0,0) gives y ≈ 76.2, so flags is 0 and the icons stay light.
        // This call replaces any system UI flags set earlier.
        int flags = y > 192f ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }


    private void initData() {
        // Shared Dropbox page links are rewritten to the direct-download host, and the dl=0 query
        // is dropped, so the response body is the image itself.
        image_url = image_url.replace("www.dropbox.com", "dl.dropboxusercontent.com");
        image_url = image_url.replace("?dl=0", "");
        Log.d("image_url", image_url);
        String Id = String.valueOf(image_url.hashCode());
        String urlEnd[] = image_url.split("\\.");
        String fileName = urlEnd[urlEnd.length - 1];
        this.download_IMAGE_hashCode = Id;
        this.download_IMAGE_fileName = Id + "." + fileName;
        this.download_IMAGE_newVersion = version;
        // A stored version defaults to 0, so an image never cached downloads whenever the version
        // extra is positive; an equal or lower version reuses the cached file if it exists.
        final int download_IMAGE_oldVersion = DataConfig.getInstance().getSharedPref().getInt(Id, 0);
        if (version > download_IMAGE_oldVersion) {
            Log.d("version", "有新版本");
            downloadImage_File(image_url);
        } else {
            String targetFile = savePath + download_IMAGE_fileName;
            File f = new File(StringTools.cleanString(targetFile));
            if (!f.exists()) {
                Log.d("檔案不存在", targetFile);
                downloadImage_File(image_url);
            } else {
                Log.d("檔案存在", targetFile);
                // Posting DOWN_OVER instead of loading here sends the cached case through the same
                // handler path that stores the version and decodes the file.
                Message message = new Message();
                message.what = DOWN_OVER;
                mHandler.sendMessage(message);
            }
        }
    }

    private void initFile() {
        Log.d("image_path", image_path);
        File f = new File(image_path);
        if (f.exists()) {
            this.loadImageViewForFilePath(image_path);
        }

    }

    private void loadImageViewForFilePath(String filename) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // decodeFile returns null for a missing or non-image file, and then the flipper keeps
        // whatever it showed before.
        bitmap = BitmapFactory.decodeFile(filename, opts);
        if (bitmap != null) {
            this.loadImageBitmap(bitmap);
        }
    }

    private void loadImageView(String filename) {
        bitmap = BitmapFactory.decodeFile(filename);
        if (bitmap != null) {
            this.loadImageBitmap(bitmap);
        }
    }

    /**
     * The id must be a key present in DataConfig's temp map, whose value is the Base64 text that
     * gets decoded.
     */
    private void loadImageViewForBase64(String id) {
        Log.d("loadOpenImage", id);
        // The base64 extra is a key into DataConfig's temp map, not the image data itself.
        byte[] decodedString = Base64.decode(DataConfig.getInstance().getMapTemp().get(id).getBytes(), Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (bitmap != null) {
            this.loadImageBitmap(bitmap);
        }
    }

    /**
     * Each call builds a fresh TouchImageView with zoom capped at 4x and makes it the flipper's
     * only child, so touchImageView is the view on screen that the click handler compares against.
     */
    private void loadImageBitmap(Bitmap bitmap) {
        Log.d("loadImageBitmap", bitmap.getGenerationId() + "");
        touchImageView = new TouchImageView(this);
        touchImageView.setImageBitmap(bitmap);
        touchImageView.setMaxZoom(4f);
        touchImageView.setOnClickListener(ImageViewerActivity.this.clickEvent());
        vf_images.removeAllViews();
        vf_images.addView(touchImageView);
        vf_images.setDisplayedChild(0);
    }

    /**
     * Leaving fullscreen brings the bottom bar back only in mode 1, which keeps it consistent with
     * initView.
     */
    private void switchFullscreen() {
        isfullscreen = (!isfullscreen);
        if (isfullscreen) {
            rl_top_title.setVisibility(View.GONE);
            ll_bottom_bar.setVisibility(View.GONE);
        } else {
            rl_top_title.setVisibility(View.VISIBLE);
            if (mode == 1) {
                ll_bottom_bar.setVisibility(View.VISIBLE);
            } else {
                ll_bottom_bar.setVisibility(View.GONE);
            }

        }
    }

    /**
     * One listener is shared by every clickable view; it identifies the source by reference, and
     * each check below runs on its own.
     */
    private View.OnClickListener clickEvent() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (v == btn_back) {
                    // The back button goes to MainActivity through toActivity instead of returning
                    // a result to the caller.
                    ImageViewerActivity.this.toActivity(MainActivity.class);
                }
                if (v == btn_rotate) {
                    Log.d(TAG, "rotate!!!!!!!");
                    Matrix matrix = new Matrix();
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    matrix.setRotate(90);
                    // Example: a 400x300 bitmap becomes 300x400, with filtering on; the copy
                    // replaces the field, so each press turns the image another 90 degrees.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

                    FileOutputStream fileOutputStream = null;
                    try {
                        // The rotated bitmap overwrites the file at image_path, when the image
                        // came from one, as JPEG at quality 90, so every rotation recompresses it.
                        if (image_path != null) {
                            fileOutputStream = new FileOutputStream(image_path);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                        }

                        ImageViewerActivity.this.loadImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ImageViewerActivity.this.matomoTrackException(new Exception("Exception"), e.getMessage().toString());
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            ImageViewerActivity.this.matomoTrackException(new Exception("Exception"), e.getMessage().toString());
                        }
                    }
                }
                if (v == vf_images) {
                    ImageViewerActivity.this.switchFullscreen();
                }
                if (v == touchImageView) {
                    ImageViewerActivity.this.switchFullscreen();
                }
                if(v == btn_cancel){
                    // Cancel reuses onBackPressed, which sets RESULT_CANCELED before finishing.
                    onBackPressed();
                }
                if(v == btn_ok){
                    // OK returns success with no data; when the image came from a file path, any
                    // rotation has already been written to that file.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
    }

    /**
     * Runs the whole download on a new thread; onLoadingWait and onLoadingClose bracket it, and
     * the close call is in finally, so it runs whether the download succeeds or throws.
     */
    private void downloadImage_File(final String ServletUrl) {
        Log.d("url", ServletUrl);
        Thread downLoadThread = new Thread(new Runnable() {
            public void run() {
                try {
                    onLoadingWait();
                    String saveFile = savePath + download_IMAGE_fileName;
                    Log.i("saveFile", saveFile);
                    URL url = new URL(ServletUrl);
                
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Up to 30 s to connect and 300 s for each read.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(300000);
                    conn.connect();

                    // The HTTP status is not read; an IOException from here or from the copy is
                    // logged and tracked but posts no message, so no toast is shown.
                    InputStream is = conn.getInputStream();
                    conn.getContentLength();
                    int readLen = 0;
                    // The body is copied in 1 KB chunks straight into the cache file.
                    byte[] buffer = new byte[1024];
                    File f = new File(StringTools.cleanString(saveFile));
                    FileOutputStream fos = new FileOutputStream(f);
                    while ((readLen = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, readLen);
                        if (interceptFlag) {
                            break;
                        }
                    }
                    fos.close();
                    is.close();
                    // only a download that reached the end of the stream is reported as finished
                    if (readLen <= 0) {
                        Message message = new Message();
                        message.what = DOWN_OVER;
                        mHandler.sendMessage(message);
                    }
                    
                } catch (MalformedURLException e) {
                    // A malformed URL is the only failure that reaches the user, as a toast
                    // through URL_ERROR.
                    Message message = new Message();
                    message.what = URL_ERROR;
                    mHandler.sendMessage(message);
                    e.printStackTrace();
                    ImageViewerActivity.this.matomoTrackException(new Exception("Exception"), String.valueOf(e.getMessage()));
                } catch (IOException e) {
                    Log.e("IOException", String.valueOf(e.getMessage()));
                    e.printStackTrace();
                    ImageViewerActivity.this.matomoTrackException(new Exception("Exception"), String.valueOf(e.getMessage()));
                } catch (Exception e) {
                    Log.e("Exception", String.valueOf(e.getMessage()));
                    e.printStackTrace();
                    ImageViewerActivity.this.matomoTrackException(new Exception("Exception"), String.valueOf(e.getMessage()));
                } finally {
                    onLoadingClose();
                }
            }
        });
        downLoadThread.start();
    }

    /**
     * Created while the activity is being constructed on the main thread, so its messages run
     * there and can touch views that the worker thread must not.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_OVER:
                    // The version is saved only on DOWN_OVER, so after a failed download the image
                    // is fetched again the next time it is opened.
                    DataConfig.getInstance().getSharedPref().edit().putInt(download_IMAGE_hashCode, download_IMAGE_newVersion).apply();
                    loadImageView(savePath + download_IMAGE_fileName);
                    break;
                case URL_ERROR:
                    ToastTools.showToast(ImageViewerActivity.this, getString(R.string.download_path_error), Toast.LENGTH_SHORT);
                    break;
            }
        }
    };
    @Override
    public void onBackPressed() {
        Log.d(TAG,"taltezo test onBackPressed");
        setResult(RESULT_CANCELED);
        finish();
    }
}
