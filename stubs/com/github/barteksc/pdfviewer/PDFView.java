/*
 * Stand-in for AndroidPdfViewer's PDFView (a renderer, not rebuilt): opens the file, counts its pages,
 * reports load, page changes and errors to the listeners the configurator was given, and shows the
 * current page number instead of the page. A file that is not a PDF, or that is encrypted and given
 * no password, is reported as an error.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {

    /**
     * Pages are counted by matching page objects in the raw file text rather than parsed with
     * Pdfium, so pages inside compressed object streams are not counted.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;
    private boolean swipeHorizontal;
    private boolean swipeEnabled = true;
    private float downX;
    private float downY;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(48);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * A new Meta each call, not read from the file as in the library.
     */
    public PdfDocument.Meta getDocumentMeta() {
        return new PdfDocument.Meta();
    }

    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(pageCount - 1, page));
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount > 0) {
            // Draws only the page number, such as "2 / 5", where the library renders the page
            // itself.
            canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float delta = swipeHorizontal ? event.getX() - downX : event.getY() - downY;
            if (Math.abs(delta) > 100) {
                jumpTo(currentPage + (delta < 0 ? 1 : -1));
            }
        }
        return true;
    }

    public class Configurator {

        private final File file;
        private int defaultPage;
        private String password;
        private boolean horizontal;
        private boolean swipe = true;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;
        private OnErrorListener onError;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            // The flag is ignored here, while the library uses it to draw annotations.
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            this.horizontal = horizontal;
            return this;
        }

        public Configurator enableSwipe(boolean swipe) {
            this.swipe = swipe;
            return this;
        }

        public void load() {
            pageCount = 0;
            currentPage = 0;
            swipeHorizontal = horizontal;
            swipeEnabled = swipe;
            onPageChangeListener = onPageChange;
            post(() -> {
                try {
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                    if (!text.startsWith("%PDF-")) {
                        throw new IOException("File not in PDF format or corrupted.");
                    }
                    // Any non-empty password passes because nothing is decrypted, whereas the
                    // library gives it to Pdfium, which rejects a wrong one.
                    if (text.contains("/Encrypt") && (password == null || password.isEmpty())) {
                        throw new SecurityException("Password required or incorrect password.");
                    }
                    Matcher m = PAGE.matcher(text);
                    int pages = 0;
                    while (m.find()) {
                        pages++;
                    }
                    pageCount = pages;
                    if (onLoad != null) {
                        onLoad.loadComplete(pageCount);
                    }
                    jumpTo(defaultPage);
                } catch (Exception | OutOfMemoryError e) {
                    if (onError != null) {
                        onError.onError(e);
                    }
                }
            });
        }
    }
}
