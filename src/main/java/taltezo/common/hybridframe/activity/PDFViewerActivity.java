/*
 * Fetches a PDF whose URL comes from the intent extras and caches it under the app's external
 * Downloads folder, in a subfolder named after a hash. It then shows the file with a page seek bar
 * or, in mode 1 or 2, returns its local path as the activity result. onCreate reads the extras,
 * then picks initDataWithKey (freshness by timestamp string) when a key is given, else initData
 * (freshness by integer version). Each of these either starts downloadPDF_File on a background
 * thread or finds the cached file. Both paths end in a DOWN_OVER message, and mHandler handles it
 * on the main thread: it records the freshness marker in SharedPreferences, then loads the viewer
 * or finishes with the result. loadComplete and onPageChanged keep the seek bar and the page label
 * in step with the viewer.
 */
package taltezo.common.hybridframe.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.ToastTools;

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

public class PDFViewerActivity extends BasicActivity implements OnPageChangeListener, OnLoadCompleteListener, OnErrorListener {

    private static final String TAG = "PDFViewerActivity";

    /**
     * The message codes sent to mHandler: DOWN_OVER when a file is ready, whether downloaded or
     * cached, and URL_ERROR when the URL cannot be parsed.
     */
    private static final int DOWN_OVER = 1;
    public static final int URL_ERROR = -1;
    /**
     * Set to the Downloads directory in onCreate, then extended with the hash folder by initData
     * or initDataWithKey before any download reads it.
     */
    private String savePath = "";
    /**
     * Read after each chunk is written; when true, the copy stops without sending DOWN_OVER.
     */
    private boolean interceptFlag = false;

    private PDFView pdfView;
    private SeekBar seekBar;
    private TextView tvPages;
    private TextView tvTitle;
    private RelativeLayout rl_top_title;
    private LinearLayout ll_bottom_bar;
    private Button btn_back;
    private Button btn_menu;

    private int currentPage = 0;
    private int totalPage = 0;
    /**
     * True while the user drags the seek bar, so onPageChanged does not move the bar under their
     * finger.
     */
    private boolean isSeeking = false;
    private boolean isfullscreen = false;

    /**
     * 版號
     */
    private int version = 0;

    /**
     * The decimal String.hashCode of the URL or key, possibly negative such as "-12345". It is
     * both the SharedPreferences key for the freshness marker and the folder name.
     */
    private String download_PDF_hashCode;

    private String download_PDF_fileName;

    /**
     * The markers written in DOWN_OVER: the version in URL mode, or the timestamp in key mode.
     */
    private int download_PDF_newVersion;

    private String download_PDF_timestamp;

    private String timestamp;

    private String pdf_url;

    private String pdf_key;

    private String hash_code = "";

    private String pdf_display_name;

    /**
     * 0:載入並顯示pdf
     * 1、2:回傳下載後的本地路徑
     */
    private int mode = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivitySet.remove(PDFViewerActivity.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        PDFViewerActivity activity = (PDFViewerActivity) ActivitySet.get(PDFViewerActivity.class.getName());
        if (activity != null) {
            activity.finish();
        }
        ActivitySet.add(PDFViewerActivity.class.getName(), PDFViewerActivity.this);

        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), "PDFViewerActivity");

        // requireNonNull makes onCreate throw if the app-specific external directory is
        // unavailable.
        savePath = Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).getAbsolutePath();

        Log.d(TAG, "savePath:" + savePath);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            this.finish();
        } else {
            version = bundle.getInt("version");
            pdf_url = bundle.getString("url");
            pdf_key = bundle.getString("key");
            pdf_display_name = bundle.getString("display_name");
            timestamp = bundle.getString("timestamp");
            mode = bundle.getInt("mode", 0);//PDF載入模式
        }

        initView();
        // The presence of a key decides both the cache rule and which marker type mHandler stores.
        if (pdf_key != null) {
            initDataWithKey();
        } else {
            initData();
        }
    }

    private void initView() {
        pdfView = findViewById(R.id.pdfView);
        seekBar = findViewById(R.id.seekBar);
        tvPages = findViewById(R.id.tvPages);

        tvTitle = findViewById(R.id.tv_title);

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(buttonClickEvent());

        btn_menu = findViewById(R.id.btn_menu);
        btn_menu.setVisibility(View.INVISIBLE);

        rl_top_title = findViewById(R.id.rl_top_title);
        rl_top_title.setBackgroundColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_bg_color()));
        rl_top_title.getRootView().setBackgroundColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_bg_color()));

        ll_bottom_bar = findViewById(R.id.ll_bottom_bar);

        //標題
        tvTitle.setTextColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()));
        // The three colors are the same top text color, so the back button's tint is the same in
        // every state.
        int[][] states = new int[][]{
                new int[]{},
                new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
        };
        ColorStateList myBtnColorList = null;
        if (DataConfig.getInstance().getSettings().getTop_text_color() != null) {
            int[] colors = new int[]{
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()),
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()),
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color())
            };
            myBtnColorList = new ColorStateList(states, colors);
        }
        //返回按鈕
        if (myBtnColorList != null) {
            ViewCompat.setBackgroundTintList(btn_back, myBtnColorList);
        }
    }

    private void initData() {
        // Share links are rewritten to the direct-content host before hashing, so the folder name
        // and file name come from the rewritten URL.
        this.pdf_url = this.pdf_url.replace("www.dropbox.com", "dl.dropboxusercontent.com");
        this.pdf_url = this.pdf_url.replace("?dl=0", "");
        String hascode = this.download_PDF_hashCode = String.valueOf(this.pdf_url.hashCode());
        // each document has its own folder, so two URLs ending in the same file name do not share a file
        savePath = savePath + File.separator + hascode;
        String[] pdf_url_array = this.pdf_url.split("/");
        // The file name is the last path segment without its query: ".../docs/a.pdf?x=1" gives
        // "a.pdf". A last segment of "?x" leaves an empty name, so the fallback below makes it the
        // hash plus ".pdf".
        String pdf_fileName = pdf_url_array[pdf_url_array.length - 1].split("\\?")[0];
        if (StringTools.replaceNullToEmpty(pdf_fileName).length() > 0) {
            this.download_PDF_fileName = pdf_fileName;
        } else {
            this.download_PDF_fileName = this.download_PDF_hashCode + ".pdf";
        }
        this.download_PDF_newVersion = version;
        // The stored version defaults to 0. With version 3 and 2 stored, the file is fetched
        // again; with 3 stored, the cached file is used if it exists.
        int saved_version = DataConfig.getInstance().getSharedPref().getInt(hascode, 0);
        if (version > saved_version) {
            Log.d("version", "有新版本");
            downloadPDF_File(this.pdf_url);
        } else {
            String pdfFilePath = savePath + File.separator + this.download_PDF_fileName;
            File pdf = new File(StringTools.cleanString(pdfFilePath));
            if (!pdf.exists()) {
                Log.d(TAG, "檔案不存在:" + pdfFilePath);
                downloadPDF_File(this.pdf_url);
            } else {
                Log.d(TAG, "檔案存在:" + pdfFilePath);
                // A cache hit goes through the same DOWN_OVER path, which rewrites the unchanged
                // marker and then displays or returns the file.
                mHandler.sendEmptyMessage(DOWN_OVER);
            }
        }
    }

    private void initDataWithKey() {
        this.pdf_url = this.pdf_url.replace("www.dropbox.com", "dl.dropboxusercontent.com");
        this.pdf_url = this.pdf_url.replace("?dl=0", "");
        // The folder comes from the key, not the URL, so a document keeps its cache folder when
        // its URL changes.
        String hascode = this.download_PDF_hashCode = String.valueOf(this.pdf_key.hashCode());
        savePath = savePath + File.separator + hascode;
        String[] pdf_url_array = this.pdf_url.split("/");
        String pdf_fileName = pdf_url_array[pdf_url_array.length - 1].split("\\?")[0];
        if (StringTools.replaceNullToEmpty(pdf_fileName).length() > 0) {
            this.download_PDF_fileName = pdf_fileName;
        } else {
            this.download_PDF_fileName = this.download_PDF_hashCode + ".pdf";
        }
        this.download_PDF_timestamp = timestamp;
        String database_time = DataConfig.getInstance().getSharedPref().getString(hascode, null);
        // An empty or null timestamp always triggers a download. Otherwise the timestamp must
        // equal the stored string, and a missing stored value (null) never matches.
        if (StringTools.replaceNullToEmpty(timestamp).length() == 0 || !timestamp.equals(database_time)) {
            Log.d("timestamp", "時間標記不同");
            downloadPDF_File(this.pdf_url);
        } else {
            String pdfFilePath = savePath + File.separator + this.download_PDF_fileName;
            File pdf = new File(StringTools.cleanString(pdfFilePath));
            if (!pdf.exists()) {
                Log.d("檔案不存在", pdfFilePath);
                downloadPDF_File(this.pdf_url);
            } else {
                Log.d("檔案存在", pdfFilePath);
                mHandler.sendEmptyMessage(DOWN_OVER);
            }
        }
    }

    private void loadPdfView(String pdfFilePath) {
        File file = new File(pdfFilePath);
        // The viewer starts at page 0 with horizontal swiping, and reports to this activity's
        // onLoad, onPageChange and onError callbacks.
        pdfView.fromFile(file)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .onError(this)
                .onLoad(this)
                .onPageChange(this)
                .swipeHorizontal(true)
                .enableSwipe(true)  //永遠滑動切換
                .load();
    }

    private void switchFullscreen() {
        isfullscreen = !isfullscreen;
        if (isfullscreen) {
            rl_top_title.setVisibility(View.GONE);
            ll_bottom_bar.setVisibility(View.GONE);
        } else {
            rl_top_title.setVisibility(View.VISIBLE);
            ll_bottom_bar.setVisibility(View.VISIBLE);
        }

    }

    private View.OnClickListener buttonClickEvent() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == btn_back) {
                    PDFViewerActivity.this.finish();
                }
            }
        };
    }

    @Override
    public void loadComplete(int nbPages) {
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

        // totalPage is assigned inside this log call, and the label and seek bar below depend on
        // it.
        Log.e(TAG, "totalPage = " + (totalPage = pdfView.getPageCount()));
        currentPage = pdfView.getCurrentPage();

        // Pages are 0-based internally and shown 1-based: page 0 of 5 reads " 1 of 5 ".
        tvPages.setText(" " + (currentPage + 1) + " of " + totalPage + " ");

        tvTitle.setText(meta.getTitle());

        // The maximum is the last page index, so each progress value is a page index; a one-page
        // file gives a maximum of 0.
        seekBar.setMax(totalPage - 1);
        seekBar.setProgress(0);

        // The listener is attached only after setProgress(0), so resetting the bar does not
        // trigger a jump, and no jump can reach the viewer before the document has loaded.
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    @Override
    public void onPageChanged(int currentPage, int pageCount) {
        Log.d(TAG, "onPageChanged " + (currentPage + 1) + "/" + pageCount);
        Log.d(TAG, "isSeeking " + isSeeking);
        if (!isSeeking) {
            seekBar.setProgress(currentPage);
        }

        tvPages.setText(" " + (currentPage + 1) + " of " + pageCount + " ");
    }

    @Override
    public void onError(Throwable t) {
        Log.e(TAG, "Cannot load");
        ToastTools.showToast(PDFViewerActivity.this, "PDF File is cannot load!", Toast.LENGTH_SHORT);
        // The toast stays visible for 3000 ms before the viewer closes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PDFViewerActivity.this.finish();
            }
        }, 3000);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d("onProgressChanged progress", "" + (progress + 1));
            // Fires for programmatic changes as well as drags, so any progress change moves the
            // viewer to that page index.
            pdfView.jumpTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d("onStartTrackingTouch progress", "" + (seekBar.getProgress()));
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d("onStopTrackingTouch progress", "" + (seekBar.getProgress()));
            isSeeking = false;
        }
    };

    /**
     * 處理下載結果
     */
    private Handler mHandler = new Handler() {
        // Runs on the main thread, so the download thread can hand results to the UI here. The
        // marker is written only on DOWN_OVER, so a failed download leaves the old marker and the
        // next open fetches again.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_OVER:
                    //儲存新版本資料至SharedPreferences
                    if (pdf_key != null) {
                        DataConfig.getInstance().getSharedPref().edit().putString(download_PDF_hashCode, download_PDF_timestamp).apply();
                    } else {
                        DataConfig.getInstance().getSharedPref().edit().putInt(download_PDF_hashCode, download_PDF_newVersion).apply();
                    }


                    // For a mode other than 0, 1 or 2, the marker is saved but nothing is shown or
                    // returned.
                    if (mode == 0) {
                        String this_pdf_path = savePath + File.separator + download_PDF_fileName;
                        loadPdfView(this_pdf_path);
                    } else if (mode == 1 || mode == 2) {
                        //已經更新完成，不再重複下載，並回傳本地路徑
                        //設定回傳值
                        Intent data = new Intent();
                        String this_pdf_path = savePath + File.separator + download_PDF_fileName;
                        data.putExtra("pdf_path", this_pdf_path);
                        // With no display name passed in, the caller receives the file name taken
                        // from the URL.
                        if (StringTools.replaceNullToEmpty(pdf_display_name).length() == 0) {
                            pdf_display_name = download_PDF_fileName;
                        }
                        data.putExtra("pdf_display_name", pdf_display_name);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    break;
                case URL_ERROR:
                    // Only a toast is shown; the activity stays open with nothing loaded.
                    ToastTools.showToast(PDFViewerActivity.this, getString(R.string.download_path_error), Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    /**
     * 下载PDF文件，采用HttpURLConnection
     */
    private void downloadPDF_File(String path) {
        Log.d("url", path);
        // Network and file work run off the main thread. Results return only through mHandler, and
        // the finally block closes the loading indicator on every outcome.
        new Thread(() -> {
            try {
                onLoadingWait();

                String saveFile = savePath + File.separator + download_PDF_fileName;

                Log.i("saveFile", saveFile);

                HttpURLConnection con = (HttpURLConnection) new URL(path).openConnection();

                // The connection attempt may take 30 s, and each read may wait up to 5 minutes.
                con.setConnectTimeout(30 * 1000);
                con.setReadTimeout(5 * 60 * 1000);
                con.connect();

                // An HTTP error status makes getInputStream throw an IOException, which the
                // handler below deals with.
                InputStream is = con.getInputStream();
                con.getContentLength();

                // mkdir creates only the hash folder; its parent is the Downloads directory that
                // getExternalFilesDir created.
                File pdfDir = new File(savePath);
                if (!pdfDir.exists()) {
                    pdfDir.mkdir();
                }

                File pdfFile = new File(StringTools.cleanString(saveFile));
                FileOutputStream fos = new FileOutputStream(pdfFile);

                byte[] buffer = new byte[1024];
                int numread;
                while (true) {
                    numread = is.read(buffer);
                    // read returns -1 at end of stream, so this marks the file as complete.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buffer, 0, numread);
                    if (interceptFlag) {
                        break;  // 中斷下載
                    }
                }
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                mHandler.sendEmptyMessage(URL_ERROR);
                e.printStackTrace();
                matomoTrackException(new Exception("Exception"), String.valueOf(e.getMessage()));
            } catch (IOException readError) {
                Log.e("IOException", String.valueOf(readError.getMessage()));
                readError.printStackTrace();
                matomoTrackException(new Exception("Exception"), String.valueOf(readError.getMessage()));
                // a cut-off file is not kept, and the viewer says it cannot load, as for a bad file
                new File(StringTools.cleanString(savePath + File.separator + download_PDF_fileName)).delete();
                mHandler.post(() -> onError(readError));
            } catch (Exception error) {
                Log.e("Exception", String.valueOf(error.getMessage()));
                error.printStackTrace();
                matomoTrackException(new Exception("Exception"), String.valueOf(error.getMessage()));
                new File(StringTools.cleanString(savePath + File.separator + download_PDF_fileName)).delete();
                mHandler.post(() -> onError(error));
            }
            finally {
                onLoadingClose();
            }
        }).start();
    }
}
