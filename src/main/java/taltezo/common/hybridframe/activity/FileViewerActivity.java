/*
 * Shows one file, either a PDF or an image, or a "format not supported" notice, from a local path
 * or a URL given in the intent extras. onCreate reads the extras and styles the bars in initView,
 * then picks a loader. A URL with a key is cached under the key's hash and checked against a
 * stored timestamp; a URL without a key is checked against a stored version number; a local path
 * is shown directly. Downloads run on a worker thread and report only through mHandler, whose
 * DOWN_OVER case stores the cache marker and then either shows the file (mode 0) or returns its
 * path to the caller (modes 1 and 2). The share and barcode buttons pass the file, or a decoded
 * code, to a registered MainActivity.
 */
package taltezo.common.hybridframe.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.view.ViewCompat;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.AlertDialog;
import taltezo.common.hybridframe.tools.BarcodeTools;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.MediaPlayerTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.ToastTools;
import taltezo.common.hybridframe.view.TouchImageView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import tw.org.taitra.miceiti.R;

/**
 * Acts as the PDF view's load, page-change and error listener, so those callbacks drive the page
 * label, the seek bar and the password prompt.
 */
public class FileViewerActivity extends BasicActivity implements OnPageChangeListener, OnLoadCompleteListener, OnErrorListener {
    private static final String TAG = "FileViewerActivity";

    /**
     * Values of the "format" extra. Only pdf and image change how a local path is shown; the share
     * button sends the file path for every format except image.
     */
    public static final String FILE_FORMAT_AUDIO = "audio";
    public static final String FILE_FORMAT_FILE = "file";
    public static final String FILE_FORMAT_IMAGE = "image";
    public static final String FILE_FORMAT_PDF = "pdf";
    public static final String FILE_FORMAT_VIDEO = "video";
    /**
     * Message codes for mHandler, kept apart from DOWN_OVER, which is 1.
     */
    public static final int OPEN_ERROR = -2;
    public static final int URL_ERROR = -1;

    /**
     * Download folder ending in a separator. onCreate sets it to the app's external Downloads
     * folder, and initDataByURL appends a per-URL subfolder to it.
     */
    private String savePath = "";
    private String file_url;
    private String file_key;
    private String timestamp;
    /**
     * Name, cache key and freshness marker of the file being fetched. DOWN_OVER reads them to
     * write the marker to shared preferences and to build the path it shows.
     */
    private String download_File_fileName;
    private String download_File_hashCode;
    private String download_File_timestamp;
    private int download_File_newVersion;
    //設定是否要中斷下載
    private boolean interceptFlag = false;

    private RelativeLayout relativeLayoutPdfContent;
    private PDFView pdfView;
    private TextView tvPages;
    private TextView tvFileNotSupport;
    private TextView tvTitle;
    private SeekBar seekBar;
    private LinearLayout ll_bottom_bar;
    private RelativeLayout rl_top_title;
    private ViewFlipper vf_images;
    private ImageView img_notfound;
    private RelativeLayout rl_not_found;
    /**
     * isSeeking is true while the user drags the seek bar, which stops onPageChanged from pushing
     * progress back into it during the drag.
     */
    private int currentPage = 0;
    private int totalPage = 0;
    private boolean isSeeking = false;
    private boolean isfullscreen = false;

    private Button btn_back;
    private Button btn_share;
    private Button btn_barcode;
    private Button btn_menu;

    /**
     * Version from the extras. For URLs without a key it is compared with the version stored under
     * the URL's hash.
     */
    private int version = 0;
    private String title;
    private String hash_code = "";
    private String file_path;
    /**
     * The default "file" is neither pdf nor image, so a local path with no format extra is judged
     * by its extension alone.
     */
    private String file_format = FILE_FORMAT_FILE;
    private TouchImageView touchImageView;
    /**
     * define_message replaces the default text in the unsupported-format panel and in the
     * no-code-found panel; define_filename replaces the shortened file name shown under it.
     */
    private String define_message = null;
    private String define_filename = null;
    /**
     * button_action "share" or "barcode" selects which extra button appears. barcode_callback
     * names the web callback that receives a scan result.
     */
    private String button_action;
    private String barcode_callback;
    /**
     * 0 shows the file once it is ready. 1 or 2 return the downloaded path to the caller instead,
     * and any other value does nothing after the download.
     */
    private int mode=0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the registration that onCreate made under the class name.
        ActivitySet.remove(FileViewerActivity.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_viewer);

        //判斷是否已經建立體驗。有的話結束重新建立體驗
        FileViewerActivity fileViewerActivity=(FileViewerActivity) ActivitySet.get(FileViewerActivity.class.getName()) ;
        // Only one viewer stays registered: an earlier instance found under the same key is
        // finished before this one takes its place.
        if(fileViewerActivity!=null)
        {
            fileViewerActivity.finish();
        }
        ActivitySet.add(FileViewerActivity.class.getName(),this);

        matomoTrackScreen ("onCreate:" + DataConfig.getInstance().getUserid (), "FileViewerActivity");

        // requireNonNull makes an unavailable external files folder fail here with an exception
        // instead of producing a "null/..." path later.
        savePath = Objects.requireNonNull(this.getExternalFilesDir (Environment.DIRECTORY_DOWNLOADS)).getAbsolutePath () + File.separator ;
        //取得Bundle中的資訊
        Bundle bundle = this.getIntent ().getExtras ();
        // finish() only schedules the close. The code below still runs with every extra field
        // null, so initView runs and no loader is chosen.
        if (bundle == null) {
            this.finish ();
        } else {
            title = bundle.getString ("title");
            version = bundle.getInt ("version");
            file_url = bundle.getString ("url");
            file_path = bundle.getString ("path");
            file_key = bundle.getString ("key");
            // When the format extra is absent, the current default "file" is kept.
            file_format = bundle.getString ("format", file_format);
            timestamp = bundle.getString ("timestamp");
            mode = bundle.getInt("mode",0);
            define_filename = bundle.getString ("filename");
            define_message = bundle.getString ("message");
            button_action = bundle.getString ("button_action");
            barcode_callback = bundle.getString ("callback");

        }
        initView ();
        // A URL takes priority over a local path. With neither, the screen stays empty apart from
        // the bars.
        if (file_url != null) {
            if (file_key != null) {
                initDataByURLWithKey ();
            } else {
                initDataByURL ();
            }
        } else {
            if(file_path != null){
                initDataByFilePath ();
            }
        }
    }

    //初始化元件
    private void initView() {
        rl_not_found = findViewById (R.id.rl_not_found);
        rl_not_found.setVisibility (View.GONE);
        img_notfound = findViewById (R.id.img_notfound);
        img_notfound.setVisibility (View.GONE);
        pdfView = findViewById (R.id.pdfView);
        vf_images = findViewById (R.id.vf_images);
        relativeLayoutPdfContent = findViewById (R.id.rl_pdf_content);
        seekBar = findViewById (R.id.seekBar);
        tvPages = findViewById (R.id.tvPages);
        tvTitle = findViewById (R.id.tv_title);

        btn_back = findViewById (R.id.btn_back);
        btn_back.setOnClickListener (buttonClickEvent ());

        tvFileNotSupport = findViewById (R.id.tvFileNotSupport);
        tvFileNotSupport.setVisibility (View.GONE);


        // The share and barcode buttons are looked up and wired only when requested, so otherwise
        // btn_share and btn_barcode stay null. The click handler compares against them, and the
        // tint code below checks them for null. Barcode also needs a non-empty callback name,
        // because the scan result has nowhere else to go.
        if ("share".equals (button_action)) {
            btn_share = findViewById (R.id.btn_share);
            btn_share.setOnClickListener (buttonClickEvent ());
            btn_share.setVisibility (View.VISIBLE);
        }

        if ("barcode".equals (button_action) && StringTools.replaceNullToEmpty(barcode_callback).length() > 0) {
            btn_barcode = findViewById (R.id.btn_barcode);
            btn_barcode.setOnClickListener (buttonClickEvent ());
            btn_barcode.setVisibility (View.VISIBLE);
        }

        btn_menu = findViewById (R.id.btn_menu);
        // INVISIBLE rather than GONE, so the menu button keeps its space in the title bar.
        btn_menu.setVisibility (View.INVISIBLE);

        rl_top_title = findViewById (R.id.rl_top_title);
        // The configured top color paints both the title bar and the root view, so the area behind
        // the bars has the same color.
        rl_top_title.setBackgroundColor (Color.parseColor (DataConfig.getInstance ().getSettings ().getTop_bg_color ()));
        rl_top_title.getRootView ().setBackgroundColor (Color.parseColor (DataConfig.getInstance ().getSettings ().getTop_bg_color ()));
        ll_bottom_bar = findViewById (R.id.ll_bottom_bar);
        tvTitle.setTextColor (Color.parseColor (DataConfig.getInstance ().getSettings ().getTop_text_color()));

        // All three states get the same text color below, so the buttons are tinted with that one
        // color whatever their state.
        int[][] states = new int[][] {
                new int[] { },
                new int[] {android.R.attr.state_focused, android.R.attr.state_pressed},
                new int[] { android.R.attr.state_selected}
        };
        ColorStateList list = null;
        // The tint list is built only when a text color is configured; otherwise the buttons keep
        // their default tint.
        if(DataConfig.getInstance ().getSettings ().getTop_text_color() != null){
            int[] colors = new int[] {
                    Color.parseColor (DataConfig.getInstance ().getSettings ().getTop_text_color()),
                    Color.parseColor (DataConfig.getInstance ().getSettings ().getTop_text_color()),
                    Color.parseColor (DataConfig.getInstance ().getSettings ().getTop_text_color()),
            };
            list = new ColorStateList(states, colors);
        }
        if(list != null){
            ViewCompat.setBackgroundTintList(btn_back,list);
            if(btn_share != null){
                ViewCompat.setBackgroundTintList(btn_share,list);
            }
            if(btn_barcode != null){
                ViewCompat.setBackgroundTintList(btn_barcode,list);
            }
        }
    }

    private void initDataByFilePath() {
        // The file name is the part after the last slash, for example "docs/a.PDF" gives "a.PDF".
        // The format extra, or the lowercased ending of that name, decides which viewer is used.
        String[] temp = file_path.split ("/");
        String filename = temp[temp.length-1];
        if(file_format.equals (FILE_FORMAT_PDF) || filename.toLowerCase ().endsWith ("pdf") ) {
            vf_images.setVisibility (View.GONE);
            pdfView.setVisibility (View.VISIBLE);
            loadPdfView (file_path);
        }else if(file_format.equals (FILE_FORMAT_IMAGE) || filename.toLowerCase ().endsWith ("jpg") || filename.toLowerCase ().endsWith ("png") || filename.toLowerCase ().endsWith ("jpeg")
                 || filename.toLowerCase ().endsWith ("gif")){
            vf_images.setVisibility (View.VISIBLE);
            pdfView.setVisibility (View.GONE);
            tvPages.setVisibility (View.GONE);
            ll_bottom_bar.setVisibility (View.GONE);
            // Set to image so that the share and barcode buttons treat a file recognised only by
            // its extension as an image.
            file_format = FILE_FORMAT_IMAGE ;
            loadImageView (file_path) ;
        }else{
            if(define_message == null){
                define_message = getResources().getString (R.string.not_suport_format) ;
            }
            tvFileNotSupport.setText (define_message);
            tvFileNotSupport.setVisibility (View.VISIBLE);
            if(define_filename != null){
                tvPages.setText (define_filename);
            }else{
                String showName = filename ;
                // Names longer than 25 characters keep their first 10 and last 10 characters
                // around "....."; a 30-character name becomes 10 + 5 + 10 = 25 characters.
                if(filename.length () > 25){
                    showName = filename.substring (0,10) + "....." + filename.substring (filename.length ()-10,filename.length ());
                }
                tvPages.setText (showName);
            }
            ll_bottom_bar.setVisibility (View.GONE);
            rl_not_found.setVisibility (View.VISIBLE);
        }
        // A non-empty title extra is shown. For a PDF, loadComplete sets the title again, falling
        // back to the document's metadata title.
        if(StringTools.replaceNullToEmpty(title).length()>0) {
            tvTitle.setText(StringTools.replaceNullToEmpty(title));
        }
    }

    private void initDataByURL() {
        // Rewrites a share-page host to the direct content host and removes the "?dl=0" query, so
        // the link points at the file itself.
        file_url = file_url.replace ("www.dropbox.com","dl.dropboxusercontent.com");
        file_url = file_url.replace ("?dl=0","");
        // The last path segment becomes the saved file name, and the URL's String.hashCode in
        // decimal names both the subfolder and the shared-preferences key. For example, a URL
        // ending in /doc.pdf is saved as savePath + hash + "/doc.pdf".
        String[] temp = file_url.split ("/");
        String filename = temp[temp.length-1];
        String[] file = filename.split("\\.");
        String file_name= file[0];
        String file_format = file[file.length-1];
        download_File_hashCode = String.valueOf (file_url.hashCode ());
        download_File_fileName = filename;
        // each URL has its own folder, so two URLs ending in the same file name do not share a file
        savePath = savePath + download_File_hashCode + File.separator;

        download_File_newVersion = version;
        // A missing stored version reads as 0, and so does a missing version extra, so 0 never
        // forces a download. Only a larger version does; otherwise a download happens only when
        // the file is missing.
        int old_version = DataConfig.getInstance ().getSharedPref ().getInt(download_File_hashCode , 0);
        if(version > old_version){
            Log.d ("version","有新版本");
            downloadPDF_File (file_url) ;
        }else{
            String fullpath = savePath + download_File_fileName ;
            File f = new File(fullpath);
            if(!f.exists()){
                Log.d(TAG,"檔案不存在:" + fullpath);
                downloadPDF_File (file_url) ;
            }else{
                Log.d(TAG,"檔案存在:" + fullpath);
                // A cache hit runs exactly the same display path as a finished download.
                mHandler.sendEmptyMessage (DOWN_OVER);
            }
        }
    }

    private void initDataByURLWithKey() {
        file_url = file_url.replace ("www.dropbox.com","dl.dropboxusercontent.com");
        file_url = file_url.replace ("?dl=0","");
        // The extension is whatever follows the last dot of the whole URL, e.g. ".../report.pdf"
        // gives "pdf". The file is saved as the key's hash plus that extension, directly in
        // savePath with no subfolder.
        String[] temp = file_url.split ("\\.");
        String file_format = temp[temp.length-1];

        download_File_hashCode = String.valueOf (file_key.hashCode ());
        download_File_fileName = download_File_hashCode + "." + file_format;
        download_File_timestamp = timestamp;
        String old_timestamp = DataConfig.getInstance ().getSharedPref ().getString(download_File_hashCode , null);
        // The timestamp extra is required here because it is dereferenced. A key never downloaded
        // before has a null stored value, so its timestamp always differs and a download starts.
        if(!timestamp.equals (old_timestamp)){
            Log.d ("timestamp","時間標記不同");
            downloadPDF_File (file_url) ;
        }else{
            //檔案名稱為key的hashcode+副檔名
            String fullpath = savePath + download_File_fileName ;
            File f = new File(fullpath);
            if(!f.exists()){
                Log.d("檔案不存在",fullpath);
                downloadPDF_File (file_url) ;
            }else{
                Log.d("檔案存在",fullpath);
                mHandler.sendEmptyMessage (DOWN_OVER);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///Action
    private void loadPdfView(String fullpath) {
        File mFile = new File(fullpath);
        // Opens page 0 with horizontal swiping and registers this activity for the load, page and
        // error callbacks. Any failure reaches onError, which opens the password prompt.
        pdfView.fromFile(mFile)
                .defaultPage (0)
                .enableAnnotationRendering (true)
                .onError (this)
                .onLoad (this)
                .onPageChange (this)
                .swipeHorizontal (true)
                .enableSwipe(true)
                .load();
    }

    private void loadPdfView(String fullpath, String password) {
        File mFile = new File(fullpath);
        // Same setup with a password, used from the prompt's OK button. A wrong password fails
        // again and the prompt reopens through onError.
        pdfView.fromFile(mFile)
                .defaultPage (0)
                .enableAnnotationRendering (true)
                .onError (this)
                .password (password)
                .onLoad (this)
                .onPageChange (this)
                .swipeHorizontal (true)
                .enableSwipe(true)
                .load();
    }

    private Bitmap getBitmapFromRelativeLayout(RelativeLayout currentView){
        // Captures the PDF area as it is drawn right now, so only the page on screen is scanned
        // for a code, not the whole document.
        currentView.setDrawingCacheEnabled (true);
        currentView.buildDrawingCache ();
        //取得Bitmap
        Bitmap finalbm = Bitmap.createBitmap (currentView.getDrawingCache ());
        currentView.setDrawingCacheEnabled (false);
        return finalbm;
    }

    private void switchFullscreen() {
        isfullscreen = !isfullscreen;
        if (isfullscreen) {
            rl_top_title.setVisibility (View.GONE);
            ll_bottom_bar.setVisibility (View.GONE);
        } else {
            rl_top_title.setVisibility (View.VISIBLE);
            ll_bottom_bar.setVisibility (View.VISIBLE);
        }
    }

    private View.OnClickListener buttonClickEvent() {
        // One listener serves every button and tells them apart by identity. The checks are
        // separate ifs, and a null btn_share or btn_barcode can never equal the clicked view.
        return new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                if(v == btn_back)
                {
                    FileViewerActivity.this.finish ();
                }
                // Sharing goes through MainActivity and does nothing if it is not registered.
                // Images are sent as a decoded bitmap, and every other format as the file's path.
                if(v == btn_share)
                {
                    MainActivity mainActivity = (MainActivity) (ActivitySet.get (MainActivity.class.getName ()));
                    // the file shown: a local path as given, else the downloaded file
                    String shown = file_path != null ? file_path : savePath + download_File_fileName;
                    if(mainActivity!=null){
                        // Every format except image sends the same arguments, with the title text
                        // passed in two positions.
                        if (file_format.equals (FILE_FORMAT_PDF) ) {
                            mainActivity.sendFileToOtherApp (mainActivity,shown,tvTitle.getText ().toString (), null,tvTitle.getText ().toString ());
                        }else if(file_format.equals (FILE_FORMAT_IMAGE) ){
                            Bitmap bitmap = BitmapFactory.decodeFile (shown);
                            mainActivity.share ("",tvTitle.getText ().toString (),"" ,null,bitmap);
                            bitmap.recycle ();
                        }else if(file_format.equals (FILE_FORMAT_AUDIO)){
                            mainActivity.sendFileToOtherApp (mainActivity,shown,tvTitle.getText ().toString (), null,tvTitle.getText ().toString ());
                        }else if(file_format.equals (FILE_FORMAT_VIDEO)){
                            mainActivity.sendFileToOtherApp (mainActivity,shown,tvTitle.getText ().toString (), null,tvTitle.getText ().toString ());
                        }else{
                            mainActivity.sendFileToOtherApp (mainActivity,shown,tvTitle.getText ().toString (), null,tvTitle.getText ().toString ());
                        }
                    }
                }
                if(v == btn_barcode)
                {
                    //讀取QRcode
                    Bitmap bitmap = null;
                    // For a PDF, the code is read from the page on screen; for an image, from the
                    // file at file_path. DOWN_OVER sets file_path for downloaded images, so they
                    // work too. Any other format leaves the bitmap null and shows the not-found
                    // panel.
                    if(file_format.equals (FILE_FORMAT_PDF)) {
                        Log.d (TAG,"使用截圖");
                        bitmap = getBitmapFromRelativeLayout (relativeLayoutPdfContent);
                    }else if(file_format.equals (FILE_FORMAT_IMAGE) ){
                        Log.d (TAG,"使用原圖:" + file_path);
                        bitmap = BitmapFactory.decodeFile (file_path);
                    }
                    if(bitmap != null){
                        //將圖片進行保存
                        if (ImageTools.saveBitmapToFile (bitmap,savePath + "barcode.png", Bitmap.CompressFormat.PNG)) {
                            //將圖片掃瞄至相簿
                            Uri uri = Uri.fromFile(new File(savePath + "barcode.png"));
                            Intent scanFileIntent = new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                            sendBroadcast (scanFileIntent);
                        }

                        String result = BarcodeTools.readMultipleBarCode (bitmap);
                        // No code found: the panel shows define_message or the default text, and
                        // touching it hides it again. onTouch returns false, so the touch is not
                        // consumed.
                        if(result == null){
                            img_notfound.setImageDrawable(getDrawable (R.drawable.notfound));
                            img_notfound.setVisibility(View.VISIBLE);
                            rl_not_found.setVisibility(View.VISIBLE);
                            if(define_message != null){
                                tvFileNotSupport.setText(define_message);
                            }else{
                                tvFileNotSupport.setText(getString(R.string.could_not_barcode));
                            }
                            tvFileNotSupport.setTextColor (Color.WHITE);
                            tvFileNotSupport.setVisibility(View.VISIBLE);
                            rl_not_found.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent event) {
                                    rl_not_found.setVisibility(View.GONE);
                                    return false;
                                }
                            });
                            return ;
                        }else{
                            // The result goes to the named callback in the web view that is
                            // listening for barcodes, or in the current web view if none is
                            // listening. The file's path is then left in DataConfig for
                            // MainActivity, and the viewer closes.
                            MainActivity mainActivity = (MainActivity) (ActivitySet.get(MainActivity.class.getName()));
                            if(mainActivity != null){
                                if(mainActivity.getListenBarcodeWVV () != null) {
                                    mainActivity.getListenBarcodeWVV ().callBackToHTMLByString(barcode_callback, result);
                                }else{
                                    mainActivity.getCurrentWebviewView ().callBackToHTMLByString(barcode_callback, result);
                                }
                            }
                            if(file_path != null){
                                DataConfig.getInstance ().setTemp_file_path (file_path);
                            }else{
                                DataConfig.getInstance ().setTemp_file_path (savePath + download_File_fileName);
                            }
                            Log.d (TAG,"temp_file_path:" + DataConfig.getInstance ().getTemp_file_path ()) ;
                            FileViewerActivity.this.toActivity (MainActivity.class);
                            FileViewerActivity.this.finish ();
                        }
                    }else{
                        Log.d (TAG,"bitmap is null");
                        img_notfound.setImageDrawable(getDrawable (R.drawable.notfound));
                        img_notfound.setVisibility(View.VISIBLE);
                        rl_not_found.setVisibility(View.VISIBLE);
                        tvFileNotSupport.setVisibility(View.VISIBLE);
                        tvFileNotSupport.setText(getString(R.string.could_not_barcode));
                        tvFileNotSupport.setTextColor (Color.WHITE);
                        rl_not_found.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                rl_not_found.setVisibility(View.GONE);
                                return false;
                            }
                        });
                    }
                }
            }
        };
    }

    // PDFViewer Interface
    //-----------------------------------------------------------------------------------------------
    @Override
    public void loadComplete(int nbPages) {
        // Runs once a PDF has loaded and sets up the page label and seek bar. The seek bar
        // listener is attached only here, so dragging the bar before a load does nothing.
        Log.d(TAG, "loadComplete nbPages:" + nbPages);
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        Log.e(TAG, "title = " + meta.getTitle());
        Log.e(TAG, "author = " + meta.getAuthor());
        Log.e(TAG, "subject = " + meta.getSubject());
        Log.e(TAG, "keywords = " + meta.getKeywords());
        Log.e(TAG, "creator = " + meta.getCreator());
        Log.e(TAG, "producer = " + meta.getProducer());
        Log.e(TAG, "creationDate = " + meta.getCreationDate());
        Log.e(TAG, "modDate = " + meta.getModDate());

        Log.e(TAG, "totalPage = " + pdfView.getPageCount());
        totalPage = pdfView.getPageCount();
        currentPage = pdfView.getCurrentPage();
        // Pages are zero-based inside the view and one-based on screen; for a 12-page file the
        // label starts as " 1 of 12 ".
        tvPages.setText (" " + (currentPage + 1) + " of " + totalPage + " ");

        if(StringTools.replaceNullToEmpty(title).length()>0) {
            tvTitle.setText(title);
        }else{
            tvTitle.setText(meta.getTitle());
        }
        // The range 0 to pages-1 maps progress directly to a page index; 12 pages give max 11.
        seekBar.setMax(totalPage - 1);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }


    @Override
    public void onPageChanged(int page, int pageCount) {
        Log.d(TAG, "onPageChanged " + (page + 1) + "/" + pageCount);
        Log.d(TAG, "isSeeking " + isSeeking);

        // Outside a drag, setProgress triggers onProgressChanged, which jumps to the page the view
        // is already on. During a drag, progress is left to the user.
        if (!isSeeking) {
            seekBar.setProgress(page);
        }
        tvPages.setText (" " + (page + 1) + " of " + pageCount + " ");
    }

    @Override
    public void onError(Throwable t) {
        Log.e(TAG, "Cannot load");
        // Every load failure, not only a missing or wrong password, goes to the password prompt.
        // It goes through the handler, like the other UI messages.
        mHandler.sendEmptyMessage(OPEN_ERROR);
    }
    //-----------------------------------------------------------------------------------------------


    //-----------------------------------------------------------------------------------------------
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            Log.d(TAG, "onProgressChanged" + " progress:" + (i + 1));
            // Progress is a zero-based page index, so every change, whether from the user or from
            // setProgress, moves the view to that page.
            pdfView.jumpTo(i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "onStartTrackingTouch" + " progress:" + seekBar.getProgress());
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "onStopTrackingTouch" + " progress:" + seekBar.getProgress());
            isSeeking = false;
        }
    };
    //-----------------------------------------------------------------------------------------------


    //-----------------------------------------------------------------------------------------------
    private static final int DOWN_OVER =1;
    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * activity, so messages sent from the download thread are handled on that thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_OVER:
                {
                    if(file_key != null){
                        // The freshness marker is saved only here, after the file is complete. A
                        // download that fails before DOWN_OVER is therefore fetched again next
                        // time. On a cache hit, the same value is simply written again.
                        DataConfig.getInstance ().getSharedPref ().edit ().putString(download_File_hashCode,download_File_timestamp).apply ();
                    }else{
                        DataConfig.getInstance ().getSharedPref ().edit ().putInt(download_File_hashCode,download_File_newVersion).apply ();
                    }

                    if(mode == 0){
                        // Here the viewer is chosen by the saved name's extension, not by the
                        // format extra.
                        if(download_File_fileName.toLowerCase ().endsWith ("pdf")){
                            loadPdfView(savePath + download_File_fileName);
                        }else{
                            if(download_File_fileName.toLowerCase ().endsWith ("jpg") || download_File_fileName.toLowerCase ().endsWith ("png") || download_File_fileName.toLowerCase ().endsWith ("jpeg")
                                    || download_File_fileName.toLowerCase ().endsWith ("gif")){
                                vf_images.setVisibility (View.VISIBLE);
                                pdfView.setVisibility (View.GONE);
                                tvPages.setVisibility (View.GONE);
                                ll_bottom_bar.setVisibility (View.GONE);
                                // Recording the downloaded image as file_path lets the barcode
                                // button decode it and share use it.
                                file_path = savePath + download_File_fileName;
                                loadImageView (file_path) ;
                            }else{
                                if(define_message == null){
                                    define_message = getResources().getString (R.string.not_suport_format) ;
                                }
                                tvFileNotSupport.setText (define_message);
                                tvFileNotSupport.setVisibility (View.VISIBLE);
                                if(define_filename != null){
                                    tvPages.setText (define_filename);
                                }else{
                                    // Same 25-character shortening as for local files, applied to
                                    // the saved name.
                                    String showName = download_File_fileName ;
                                    if(download_File_fileName.length () > 25){
                                        showName = download_File_fileName.substring (0,10) + "....." + download_File_fileName.substring (download_File_fileName.length ()-10,download_File_fileName.length ());
                                    }
                                    tvPages.setText (showName);
                                }
                                rl_not_found.setVisibility (View.VISIBLE);
                                img_notfound.setVisibility(View.VISIBLE);
                                ll_bottom_bar.setVisibility (View.GONE);
                            }
                        }
                        if(StringTools.replaceNullToEmpty(title).length()>0) {
                            tvTitle.setText(StringTools.replaceNullToEmpty(title));
                        }
                    }else{
                        // Modes 1 and 2 return the saved path under "pdf_path" with RESULT_OK and
                        // close without showing anything, whatever the file type.
                        if(mode == 1 || mode == 2){
                            //取出回傳的值
                            Intent intent = new Intent();
                            intent.putExtra ("pdf_path",savePath + download_File_fileName);
                            //設定回傳值
                            FileViewerActivity.this.setResult (RESULT_OK,intent);
                            //回到上一頁
                            FileViewerActivity.this.finish ();
                        }

                    }

                }
                break;
                case URL_ERROR:
                {
                    // A malformed URL only produces a toast; the screen is left as it is.
                    ToastTools.showToast( FileViewerActivity.this, getString (R.string.download_path_error), Toast.LENGTH_SHORT);
                }
                break;
                case OPEN_ERROR:
                {
                    // Asks for a PDF password. Cancel closes the viewer, while OK hides the
                    // keyboard and reloads the same file with the trimmed input.
                    AlertDialog alertDialog = new AlertDialog (FileViewerActivity.this) ;
                    alertDialog.setTitle (getString(R.string.alertmessage)) ;
                    alertDialog.setMessage (getString(R.string.pdf_open_error)) ;
                    alertDialog.setInputText (getString (R.string.input_password),"") ;
                    alertDialog.getInput ().setInputType (InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    alertDialog.setNegativeButton (getString(R.string.cancel), new View.OnClickListener () {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss ();
                            FileViewerActivity.this.finish ();
                        }
                    });
                    alertDialog.setPositiveButton (getString(R.string.ok), new View.OnClickListener () {
                        @Override
                        public void onClick(View v) {
                            ( (InputMethodManager)FileViewerActivity.this.getSystemService (INPUT_METHOD_SERVICE) ).toggleSoftInput (0, InputMethodManager.HIDE_NOT_ALWAYS);
                            // file_path is set for local files and for downloaded images;
                            // otherwise the path of the downloaded file is rebuilt from savePath
                            // and the saved name.
                            if(file_path != null){
                                loadPdfView(file_path, alertDialog.getInputText ().trim ());
                            }else{
                                loadPdfView (savePath + download_File_fileName,alertDialog.getInputText ().trim ());
                            }
                            alertDialog.dismiss ();
                        }
                    });
                    alertDialog.show () ;
                    alertDialog.getInput ().setFocusable (true);
                }
                break;
            }
        }
    };
    //-----------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------
    private void downloadPDF_File(String fileUrl) {
        // Downloads on a new thread into savePath + download_File_fileName, with the loading
        // indicator shown around the work. The UI hears the outcome only through mHandler.
        Log.d ("url",fileUrl);
        new Thread(()->{
            try {
                onLoadingWait();
                String fullpath = savePath + download_File_fileName ;
                Log.i ("saveFile", fullpath);
                URL url = new URL(fileUrl);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                // 30 seconds to connect and 5 minutes for each read.
                urlConnection.setConnectTimeout(30*1000);// 设置超时的时间,30秒
                urlConnection.setReadTimeout(5*60*1000);// 设置读取的超时时间,5分鐘
                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                int fileSize = urlConnection.getContentLength();
                File dir= new File(savePath );
                // mkdir creates only the last folder. The folder from getExternalFilesDir already
                // exists, so the single per-URL level below it can be made.
                if(!dir.exists()){
                    dir.mkdir();
                }
                File pdfFile =new File (fullpath);
                FileOutputStream fos =new FileOutputStream (pdfFile);
                byte[] buffer =new byte[1024];
                int n ;
                // Reads 1 KB at a time. At end of stream, read returns -1 and DOWN_OVER is sent
                // from inside the loop, before the streams are closed.
                do{
                    n = is.read(buffer);
                    if(n <=0) {
                        mHandler.sendEmptyMessage (DOWN_OVER);
                        break;
                    }
                    fos.write(buffer,0, n);
                    if(interceptFlag) break;
                }while (true);
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                // new URL fails before the output file is opened, so nothing is written in this
                // case.
                mHandler.sendEmptyMessage(URL_ERROR);
                e.printStackTrace();
                matomoTrackException(new Exception ("Exception"),String.valueOf (e.getMessage ()));
            } catch (IOException e) {
                Log.e("IOException", String.valueOf (e.getMessage ()));
                e.printStackTrace();
                matomoTrackException(new Exception ("Exception"),String.valueOf (e.getMessage ()));
                // a cut-off file is not kept as the cached copy, and the user is told
                new File (savePath + download_File_fileName).delete ();
                mHandler.post (() -> ToastTools.showToast (FileViewerActivity.this, getString (R.string.network_error), Toast.LENGTH_SHORT));
            } catch (Exception e) {
                Log.e("Exception", String.valueOf (e.getMessage ()));
                e.printStackTrace();
                matomoTrackException(new Exception ("Exception"),String.valueOf (e.getMessage ()));
            } finally {
                // The loading indicator is closed on every path, success or failure.
                onLoadingClose();
            }
        }).start();
    }
    //-----------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------
    private void loadImageView(String fullpath) {
        // Decodes the whole file at full size. A file that cannot be decoded is only logged, and
        // the flipper stays empty.
        Bitmap bm = BitmapFactory.decodeFile (fullpath);
        if(bm != null){
            loadImageBitmap(bm);
        }else{
            Log.d (TAG,"bitmap is null");
        }
    }

    private void loadImageViewForBase64(String param)
    {
        Log.d ("loadOpenImage",param);
        String temp = DataConfig.getInstance ().getMapTemp().get (param);
        byte[] decodedBytes = Base64.decode(temp.getBytes (), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        if(bitmap != null){
           loadImageBitmap(bitmap);
        }
    }

    private void loadImageBitmap(Bitmap bitmap){
        Log.d ("loadImageBitmap",bitmap.getGenerationId () + "");
        // Each call adds a new zoomable view, limited to 4x zoom, to the flipper and shows child
        // 0, so the first image added is the one displayed.
        touchImageView = new TouchImageView(FileViewerActivity.this);
        touchImageView.setImageBitmap(bitmap);
        touchImageView.setMaxZoom(4f);

        vf_images.addView(touchImageView);
        vf_images.setDisplayedChild(0);
    }
    //-----------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------
    private void loadAudioPath(String path) {
        MediaPlayerTools.play (FileViewerActivity.this,path);
    }

    private void loadVideoPath(String path) {
        String url = "http://123.150.52.227/0725695b00000000-1415769042-1960016430/data5/vkplx.video.qq.com/flv/74/164/a0015193bxf.p203.1.mp4";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 设置intent的data和Type属性
        intent.setDataAndType(uri, "video/*");
        startActivity(intent);
    }
    //-----------------------------------------------------------------------------------------------
}
