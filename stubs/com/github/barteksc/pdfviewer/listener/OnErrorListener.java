/*
 * Stand-in for AndroidPdfViewer's OnErrorListener (the renderer library is not rebuilt).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    void onError(Throwable t);
}
