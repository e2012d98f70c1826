/*
 * Stand-in for AndroidPdfViewer's OnLoadCompleteListener (the renderer library is not rebuilt).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
