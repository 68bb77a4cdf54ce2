/*
 * Pluggable strategy that turns a drawable resource id into a Bitmap.
 */
package com.dravelor.utils.customViews;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapLoader {
    Bitmap decode(Context context, int resourceId);
}
