/*
 * Stand-in for Matisse's SelectionCreator (the picker library is not served): the options the system's
 * picker understands (types, how many, camera first, where the camera writes) are kept; the look of
 * Matisse's own grid (count badges, thumbnails, theme, image engine) has no system equivalent.
 */
package com.zhihu.matisse;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public final class SelectionCreator {

    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private final ArrayList<Filter> filters = new ArrayList<>();
    private CaptureStrategy captureStrategy;
    private int maxSelectable = 1;
    private boolean openCameraFirst;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    /**
     * Ignored here, unlike Matisse, which adds a camera cell to its grid; the camera is offered
     * only through openCameraFirst.
     */
    public SelectionCreator capture(boolean enable) {
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy strategy) {
        captureStrategy = strategy;
        return this;
    }

    /**
     * Only tells the system picker whether more than one item may be chosen; unlike Matisse, no
     * upper limit is enforced.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator addFilter(Filter filter) {
        filters.add(filter);
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        return this;
    }

    /**
     * The listener is dropped and never called, unlike Matisse, which calls it when the selection
     * changes.
     */
    public SelectionCreator setOnSelectedListener(OnSelectedListener listener) {
        return this;
    }

    public SelectionCreator originalEnable(boolean enable) {
        return this;
    }

    public SelectionCreator maxOriginalSize(int size) {
        return this;
    }

    public SelectionCreator setOnCheckedListener(OnCheckedListener listener) {
        return this;
    }

    public SelectionCreator theme(int themeId) {
        return this;
    }

    public SelectionCreator openCameraFirst(boolean openCameraFirst) {
        this.openCameraFirst = openCameraFirst;
        return this;
    }

    public void forResult(int requestCode) {
        Matisse.filters = filters;
        Matisse.capturedUri = null;
        Intent intent;
        if (openCameraFirst && captureStrategy != null) {
            File dir = new File(captureStrategy.directory);
            dir.mkdirs();
            File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            Matisse.capturedUri = FileProvider.getUriForFile(matisse.activity, captureStrategy.authority, photo);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Matisse.capturedUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            String[] types = new String[mimeTypes.size()];
            int i = 0;
            for (MimeType type : mimeTypes) {
                types[i++] = type.toString();
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        }
        matisse.activity.startActivityForResult(intent, requestCode);
    }
}
