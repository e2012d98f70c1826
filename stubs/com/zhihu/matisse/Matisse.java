/*
 * Stand-in for Matisse (the picker library is not served): hands the choice on to the system's own
 * picker (ACTION_GET_CONTENT, or the camera first with openCameraFirst), and reads the chosen Uris back.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    final Activity activity;
    static Context appContext;
    static List<Filter> filters = new ArrayList<>();
    static Uri capturedUri;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        appContext = activity.getApplicationContext();
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes);
    }

    /**
     * The Uris chosen (several with EXTRA_ALLOW_MULTIPLE), or the picture the camera wrote, less
     * those a filter refuses.
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> result = new ArrayList<>();
        if (data != null && data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                result.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            result.add(data.getData());
        } else if (capturedUri != null) {
            result.add(capturedUri);
        }
        List<Uri> accepted = new ArrayList<>();
        for (Uri uri : result) {
            boolean ok = true;
            for (Filter filter : filters) {
                ok &= filter.accept(appContext, uri);
            }
            if (ok) {
                accepted.add(uri);
            }
        }
        return accepted;
    }
}
