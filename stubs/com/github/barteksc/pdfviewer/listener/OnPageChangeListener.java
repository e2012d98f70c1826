/*
 * Stand-in for AndroidPdfViewer's OnPageChangeListener (the renderer library is not rebuilt).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
