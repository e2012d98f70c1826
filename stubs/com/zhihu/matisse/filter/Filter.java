/*
 * Stand-in for Matisse's Filter (the picker library is not served): Matisse.obtainResult drops each
 * chosen Uri that a filter does not accept.
 */
package com.zhihu.matisse.filter;

import android.content.Context;
import android.net.Uri;

public abstract class Filter {

    public abstract boolean accept(Context context, Uri uri);
}
