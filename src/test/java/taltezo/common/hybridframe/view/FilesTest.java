/*
 * Drives the app's file, download, viewer and sharing features through the page bridge, with a
 * MockWebServer on this machine serving the bytes. Each test starts from the home page opened in
 * open(). It calls bridge functions either directly with callBridge or as a JSON postMessage that
 * names the function, then pumps the host so downloads and activity starts can finish. It then
 * checks files on disk, the javascript: URL last sent to the page, the activity on top, toasts,
 * dialogs and the intents the app sent out.
 */
package taltezo.common.hybridframe.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taltezo.common.hybridframe.AppHost.callBridge;
import static taltezo.common.hybridframe.AppHost.lastSentToPage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.activity.FileViewerActivity;
import taltezo.common.hybridframe.activity.ImageViewerActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.activity.PDFViewerActivity;
import tw.org.taitra.miceiti.R;

/**
 * Files, downloads from a server on this machine, and the PDF, image and file viewers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {

    /**
     * A minimal PDF written as text: one Pages object whose Kids list two Page objects and whose
     * Count is 2, so a viewer reading it reports two pages. Tests derive a one-page variant and an
     * encrypted variant from it by string edits.
     */
    static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 >> endobj\n"
            + "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n%%EOF\n";

    /**
     * JUnit builds a new instance for each test, so every test gets its own server and AppHost;
     * open() starts the server and close() shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    private final AppHost host = new AppHost();
    /**
     * Set in open() to the home activity and its current WebviewView; bridge calls go to this
     * page, and the page's received messages are read back from it.
     */
    private MainActivity main;
    private WebviewView page;

    @Before
    public void open() throws Exception {
        server.start();
        main = host.openHome();
        page = main.getCurrentWebviewView();
    }

    @After
    public void close() throws Exception {
        server.shutdown();
    }

    /**
     * Wraps raw bytes in an okio Buffer so binary bodies can be served, not only strings, under
     * the given Content-Type header.
     */
    private static MockResponse body(String type, byte[] bytes) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    @Test
    public void filesAreWrittenReadListedMovedAndDeleted() throws Exception {
        // The Chinese text checks that non-ASCII content survives a write and a read; appendFile
        // then adds " world", so readFile must return both parts joined with nothing in between.
        assertEquals(true, callBridge(page, "createFile", "docs", "a.txt", "你好"));
        assertEquals(true, callBridge(page, "appendFile", "docs", "a.txt", " world"));
        assertEquals("你好 world", callBridge(page, "readFile", "docs", "a.txt"));
        // getFilePath must end in the folder and file name, and getFiles must return JSON that
        // lists the file under a "filename" key.
        assertTrue(((String) callBridge(page, "getFilePath", "docs", "a.txt")).endsWith("docs/a.txt"));
        assertTrue(((String) callBridge(page, "getFiles", "docs")).contains("\"filename\":\"a.txt\""));
        assertTrue(((String) callBridge(page, "getAllDirs")).contains("docs"));
        // saveFileWithBase64 receives the bytes 1, 2, 3 as base64 and returns the saved path,
        // which must end in the file name.
        String saved = (String) callBridge(page, "saveFileWithBase64", "docs", "b.bin",
                Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}));
        assertTrue(saved, saved.endsWith("b.bin"));
        // getAllFiles is called on the FileManager directly rather than through the bridge, and
        // its JSON must hold a "files" array.
        assertTrue(main.getFileManager().getAllFiles("docs").contains("\"files\":["));

        String from = (String) callBridge(page, "getFilePath", "docs", "a.txt");
        // moveFilePath works on paths relative to the files directory, so an absolute path loses
        // the files directory and the slash after it: with files at /x/files and the path
        // /x/files/docs/a.txt, substring(8 + 1) gives docs/a.txt.
        from = from.startsWith("/") ? from.substring(main.getFilesDir().getAbsolutePath().length() + 1) : from;
        // In the postMessage form the JSON names the function, its arguments and the callback; the
        // app answers by loading a javascript: URL that passes the callback's result to
        // window.ExtCall.responseResult, here onMove(true).
        callBridge(page, "postMessage", "{\"function\":\"moveFilePath\",\"from_path\":\"" + from + "\",\"to_path\":\"moved/a.txt\",\"callback\":\"onMove\"}");
        assertEquals("javascript:window.ExtCall.responseResult(onMove(true))", lastSentToPage(page));
        // The move is checked on disk: the new path under the files directory exists and the old
        // relative path is gone.
        assertTrue(new File(main.getFilesDir(), "moved/a.txt").exists());
        assertFalse(new File(main.getFilesDir(), from).exists());

        // Both deletions must return true; by this point a.txt has already been moved out of docs.
        assertEquals(true, callBridge(page, "deleteFile", "docs", "b.bin"));
        assertEquals(true, callBridge(page, "deleteFolderWithFiles", "docs"));
        // The permission query goes through postMessage with a callback; the test only needs the
        // call to return without throwing.
        callBridge(page, "postMessage", "{\"function\":\"checkPermissionWriteExternalStorage\",\"callback\":\"onPerm\"}");
    }

    /**
     * Waits for a download to appear under miceiti_files/dl in the files directory: up to 50
     * rounds of host.pump(100), stopping early once the file exists, then one pump(200) so the
     * callback sent after the file is written can arrive before the caller checks it.
     */
    private void waitForFile(String name) {
        File file = new File(main.getFilesDir(), "miceiti_files/dl/" + name);
        for (int i = 0; i < 50 && !file.exists(); i++) {
            host.pump(100);
        }
        host.pump(200);
    }

    @Test
    public void downloadsLandWhereThePageSaidAndReportProgress() throws Exception {
        // the app asks twice for each file (once for its length, once for its bytes)
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                // The request is ignored, so every request, whatever its path, gets 5000 zero
                // bytes; this serves both requests per file and all three file names.
                return body("application/octet-stream", new byte[5000]);
            }
        });
        // Direct form with URL, folder, file name and callback name; once the file is there, the
        // last message to the page must contain "done".
        callBridge(page, "downloadFileWithURL", server.url("/a.bin").toString(), "dl", "a.bin", "onDone");
        waitForFile("a.bin");
        // lastSentToPage is also the assertion message, so a failing run shows what the page last
        // received.
        assertTrue(lastSentToPage(page), lastSentToPage(page).contains("done"));
        // The same download in postMessage form with type "progress"; only the file's arrival is
        // awaited.
        callBridge(page, "postMessage", "{\"function\":\"downloadFileWithURL\",\"url\":\"" + server.url("/b.bin") + "\",\"dirname\":\"dl\","
                + "\"filename\":\"b.bin\",\"type\":\"progress\",\"callback\":\"onProgress\"}");
        waitForFile("b.bin");
        // downloadImageWithURL receives the same zero bytes as the other files; only the presence
        // of a file with that name is checked.
        callBridge(page, "postMessage", "{\"function\":\"downloadImageWithURL\",\"url\":\"" + server.url("/c.png") + "\",\"dirname\":\"dl\","
                + "\"filename\":\"c.png\",\"callback\":\"onImage\"}");
        waitForFile("c.png");
        // All three names must appear in the listing of dl, so the direct form and both message
        // forms write under the folder the page named.
        String files = (String) callBridge(page, "getFiles", "dl");
        assertTrue(files, files.contains("a.bin") && files.contains("b.bin") && files.contains("c.png"));

        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                // 200000 bytes throttled to 1000 bytes per second take about 200 seconds to send,
                // so the download is still running when it is cancelled after pump(300).
                return body("application/octet-stream", new byte[200000]).throttleBody(1000, 1, TimeUnit.SECONDS);
            }
        });
        callBridge(page, "downloadFileWithURLUseProgress", server.url("/slow.bin").toString(), "dl", "slow.bin", "onSlow");
        host.pump(300);
        // cancelDownloadFile names no download; here the slow one is the only one running.
        // pump(1500) then gives the app time to stop.
        callBridge(page, "cancelDownloadFile");
        host.pump(1500);
        // After the cancel, the last message to the page must not report done.
        assertFalse(lastSentToPage(page), lastSentToPage(page).contains("done"));

        // a download that cannot connect tells the page
        int closed = AppHost.freePort();
        callBridge(page, "downloadFileWithURL", "http://127.0.0.1:" + closed + "/x.bin", "dl", "x.bin", "onFail");
        host.pump(1500);
        // The failure reaches the page as onFail with a JSON string whose status is fail.
        assertTrue(lastSentToPage(page), lastSentToPage(page).contains("onFail('{\"status\":\"fail\"}')"));
    }

    @Test
    public void pdfIsDownloadedCachedPagedAndAProtectedOneAsksForItsPassword() throws Exception {
        // ISO_8859_1 maps each character to a single byte, so the PDF text is served byte for byte
        // as written.
        server.enqueue(body("application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1)));
        // The URL comes with a version number; reopening the same URL and version below causes no
        // second request, and a cut-off newer version does not replace the stored one.
        callBridge(page, "postMessage", "{\"function\":\"loadPDFURL\",\"url\":\"" + server.url("/doc.pdf") + "\",\"version\":1}");
        host.pump(1500);
        // The viewer on top must be a PDFViewerActivity whose tvPages label shows the current page
        // and the total with a space on each side, " 1 of 2 " for this two-page PDF.
        PDFViewerActivity viewer = (PDFViewerActivity) host.current();
        assertEquals(" 1 of 2 ", ((TextView) viewer.findViewById(R.id.tvPages)).getText().toString());
        ((SeekBar) viewer.findViewById(R.id.seekBar)).setProgress(1);
        // Seek bar progress 1 gives the label " 2 of 2 ": progress counts pages from 0 while the
        // label counts from 1.
        host.pump(100);
        assertEquals(" 2 of 2 ", ((TextView) viewer.findViewById(R.id.tvPages)).getText().toString());
        viewer.finish();

        // Same URL and version with nothing new enqueued; a request count of 1 shows the viewer
        // opened the stored copy without asking the server again.
        callBridge(page, "loadPDFURL", server.url("/doc.pdf").toString(), 1);
        host.pump(1000);
        assertEquals(1, server.getRequestCount());
        host.current().finish();
        // another document of the same file name is its own
        server.enqueue(body("application/pdf", PDF.replace("[2 0 R 3 0 R] /Count 2", "[2 0 R] /Count 1").replace("3 0 obj << /Type /Page >> endobj\n", "")
                .getBytes(StandardCharsets.ISO_8859_1)));
        // The served text drops the third object and sets Count 1, so the viewer must show " 1 of
        // 1 " rather than the two pages stored for the earlier doc.pdf.
        callBridge(page, "loadPDFURL", server.url("/other/doc.pdf").toString(), 0);
        host.pump(1500);
        assertEquals(" 1 of 1 ", ((TextView) host.current().findViewById(R.id.tvPages)).getText().toString());
        host.current().finish();

        // An appended trailer with an Encrypt entry marks the PDF as protected; opened through
        // loadFileURL with type pdf, it lands in FileViewerActivity.
        server.enqueue(body("application/pdf", (PDF + "trailer << /Encrypt 5 0 R >>").getBytes(StandardCharsets.ISO_8859_1)));
        callBridge(page, "loadFileURL", server.url("/locked.pdf").toString(), 1, "pdf", "share", "onFile");
        host.pump(1500);
        FileViewerActivity file = (FileViewerActivity) host.current();
        // For this file the barcode button stays hidden, and the latest dialog must be showing the
        // pdf_open_error text in its tv_message view.
        assertFalse(file.findViewById(R.id.btn_barcode).isShown());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.pdf_open_error),
                ((TextView) dialog.getWindow().getDecorView().findViewById(R.id.tv_message)).getText().toString());
        file.finish();
    }

    @Test
    public void imagesAndOtherFilesOpenInTheirViewers() throws Exception {
        // A 40 by 30 PNG made in memory is the image body; GraphicsMode NATIVE lets
        // Bitmap.compress produce real PNG bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(body("image/png", png.toByteArray()));
        // loadImageURL takes a title, URL and version; the title must appear in the viewer's
        // tv_title.
        callBridge(page, "loadImageURL", "圖", server.url("/p.png").toString(), 1);
        host.pump(1500);
        ImageViewerActivity image = (ImageViewerActivity) host.current();
        assertEquals("圖", ((TextView) image.findViewById(R.id.tv_title)).getText().toString());
        image.finish();
        // the page's message may give the version as a number
        server.enqueue(body("image/png", png.toByteArray()));
        // A second body is enqueued because this is a new URL, and the title 圖二 must reach
        // tv_title the same way.
        callBridge(page, "postMessage", "{\"function\":\"loadImageURL\",\"title\":\"圖二\",\"url\":\"" + server.url("/q.png") + "\",\"version\":2}");
        host.pump(1500);
        assertEquals("圖二", ((TextView) host.current().findViewById(R.id.tv_title)).getText().toString());
        host.current().finish();

        // loadImage takes the picture as base64 instead of a URL, so no server response is needed
        // before the image viewer opens.
        callBridge(page, "loadImage", "內嵌", Base64.getEncoder().encodeToString(png.toByteArray()));
        host.pump(500);
        assertTrue(host.current() instanceof ImageViewerActivity);
        host.current().finish();

        server.enqueue(body("application/octet-stream", new byte[]{1, 2}));
        // A .xyz file opened with type other lands in FileViewerActivity, which must show the
        // not_suport_format text and a visible share button.
        callBridge(page, "loadFileURL", server.url("/data.xyz").toString(), 1, "other", "share", "onFile");
        host.pump(1500);
        FileViewerActivity other = (FileViewerActivity) host.current();
        assertEquals(main.getString(R.string.not_suport_format), ((TextView) other.findViewById(R.id.tvFileNotSupport)).getText().toString());
        assertTrue(other.findViewById(R.id.btn_share).isShown());
        // Clicking share must send out an ACTION_CHOOSER intent, found as the last entry of
        // host.outside.
        other.findViewById(R.id.btn_share).performClick();
        host.pump(100);
        assertEquals(Intent.ACTION_CHOOSER, host.outside.get(host.outside.size() - 1).getAction());
    }

    @Test
    public void downloadsCutOffOrRefusedAreNotShownAndNotKept() throws Exception {
        // a document the server refuses: the viewer says so and closes
        server.enqueue(new MockResponse().setResponseCode(404));
        // For the 404, a toast reads "PDF File is cannot load!", and after a further pump(3500)
        // the PDF viewer is no longer on top.
        callBridge(page, "loadPDFURL", server.url("/none.pdf").toString(), 1);
        host.pump(1500);
        assertEquals("PDF File is cannot load!", AppHost.latestToastText());
        host.pump(3500);
        assertFalse(host.current() instanceof PDFViewerActivity);
        // a newer version cut off midway does not replace the stored one
        server.enqueue(body("application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1)));
        // Version 1 of cut.pdf downloads in full and is stored before the newer version is tried.
        callBridge(page, "loadPDFURL", server.url("/cut.pdf").toString(), 1);
        host.pump(1500);
        host.current().finish();
        // Version 2 trickles at 64 bytes per second and the server drops the connection during the
        // body, so only part arrives; pump(4500) gives the app time to fail.
        server.enqueue(body("application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1)).throttleBody(64, 1, TimeUnit.SECONDS)
                .setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        callBridge(page, "loadPDFURL", server.url("/cut.pdf").toString(), 2);
        host.pump(4500);
        server.enqueue(body("application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1)));
        // Reopening version 1 must still show " 1 of 2 ", so the partial version 2 did not
        // overwrite the stored file.
        callBridge(page, "loadPDFURL", server.url("/cut.pdf").toString(), 1);
        host.pump(1500);
        assertEquals(" 1 of 2 ", ((TextView) host.current().findViewById(R.id.tvPages)).getText().toString());
        host.current().finish();
        // a file cut off midway is not kept for the next open
        server.enqueue(body("application/octet-stream", new byte[4000]).throttleBody(1024, 1, TimeUnit.SECONDS)
                .setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        // 4000 bytes at 1024 bytes per second are cut off during the body; with version 0 and type
        // other, the app must show the network_error toast.
        callBridge(page, "loadFileURL", server.url("/part.bin").toString(), 0, "other", "share", "onFile");
        host.pump(3500);
        assertEquals(main.getString(R.string.network_error), AppHost.latestToastText());
        // The path a kept download would have: the app's external Downloads folder, then a folder
        // named with the URL string's hashCode in decimal, then the file name. Nothing may be
        // there after the cut-off.
        File saved = new File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS),
                String.valueOf(server.url("/part.bin").toString().hashCode()) + "/part.bin");
        assertFalse(saved.exists());
    }

    @Test
    public void viewersOpenedWithLittleOrNothingStillWork() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The picture is written to the cache directory so it can be handed to the app as a file
        // URI.
        File picture = new File(main.getCacheDir(), "pic.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a picture the user chose, to share
        callBridge(page, "postMessage", "{\"function\":\"openImageToBarcode\",\"callback\":\"onFile\",\"title\":\"圖片\",\"button_action\":\"share\"}");
        host.pump(100);
        // Answers the picker request the app left waiting, the last entry of host.waitingOutside,
        // with RESULT_OK and the picture's file URI.
        host.answer(host.waitingOutside.get(host.waitingOutside.size() - 1), android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.pump(300);
        // Sharing from the viewer goes through a chooser, and the intent inside it must carry the
        // type image/png.
        host.current().findViewById(R.id.btn_share).performClick();
        host.pump(300);
        assertEquals("image/png", sent().getType());
        host.current().finish();
        // a local file without its format, and viewers started with no extras
        host.start(new Intent(main, FileViewerActivity.class).putExtra("path", picture.getPath()), 300);
        // Given only a path and no format, FileViewerActivity must still put at least one view
        // into vf_images.
        assertTrue(((android.widget.ViewFlipper) host.current().findViewById(R.id.vf_images)).getChildCount() > 0);
        host.current().finish();
        // Both viewers started with no extras must open without throwing.
        host.start(new Intent(main, FileViewerActivity.class), 300);
        host.start(new Intent(main, ImageViewerActivity.class), 300);
        // the shared picture, turned
        taltezo.common.hybridframe.data.DataConfig.getInstance().setBitmap(bitmap);
        // setBitmap places the 40 by 30 bitmap in DataConfig, and the viewer starts with mode 1
        // and use_bitmap set.
        ImageViewerActivity image = (ImageViewerActivity) host.start(new Intent(main, ImageViewerActivity.class).putExtra("mode", 1).putExtra("use_bitmap", true), 300);
        // One rotate click swaps the picture's sides, so the first image in vf_images must be 30
        // wide.
        image.findViewById(R.id.btn_rotate).performClick();
        android.widget.ImageView shown = (android.widget.ImageView) ((android.widget.ViewFlipper) image.findViewById(R.id.vf_images)).getChildAt(0);
        assertEquals(30, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    /** What the app handed the chooser it started last. */
    private Intent sent() {
        // A chooser carries the actual intent in Intent.EXTRA_INTENT; it is read from the last
        // intent in host.outside.
        return host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingSendsTheFileUnderItsNameThePictureAtItsUrlAndTheDownloadedPdf() throws Exception {
        // s.txt holds the single byte 65, and its returned path is what gets shared.
        String saved = (String) callBridge(page, "saveFileWithBase64", "docs", "s.txt", Base64.getEncoder().encodeToString(new byte[]{65}));
        // Shared under the name 報告.txt, the stream URI must end in that name rather than in s.txt,
        // with ACTION_SEND as the inner action.
        callBridge(page, "shareFilePathToOtherAPP", saved, "報告.txt", "text/plain", "分享");
        host.pump(100);
        assertEquals(Intent.ACTION_SEND, sent().getAction());
        assertTrue(((Uri) sent().getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/報告.txt"));

        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(body("image/png", png.toByteArray()));
        // share gets text, a link, an image URL and null as its last argument; the app fetches the
        // image and sends it as image/png with a stream.
        callBridge(page, "share", "看看", "http://127.0.0.1/news", server.url("/s.png").toString(), "分享", null);
        host.pump(1000);
        assertEquals("image/png", sent().getType());
        assertNotNull(sent().getParcelableExtra(Intent.EXTRA_STREAM));

        server.enqueue(body("application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1)));
        // loadPDF2Share downloads the PDF and shares it as application/pdf, with the given link as
        // EXTRA_TEXT.
        callBridge(page, "loadPDF2Share", server.url("/r.pdf").toString(), "", "報告", "http://127.0.0.1/r");
        host.pump(1500);
        assertEquals("application/pdf", sent().getType());
        assertEquals("http://127.0.0.1/r", sent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
