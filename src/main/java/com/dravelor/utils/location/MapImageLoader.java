/*
 * Draws a 400 by 280 light gray bitmap with the coordinates in dark gray at its center, and sets
 * it on the ImageView at once, with no loading step.
 */
package com.dravelor.utils.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Picture of a location message. The static map comes from an outside renderer, so this draws a
 * plain placeholder with the coordinates written on it.
 */
public final class MapImageLoader {

    private MapImageLoader() {
    }

    public static void load(Context context, double latitude, double longitude, ImageView imageView) {
        Bitmap bitmap = Bitmap.createBitmap(400, 280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(28);
        paint.setTextAlign(Paint.Align.CENTER);
        // Center alignment puts the text's middle at x 200, and y 150 is its baseline. E.g. 52.52
        // and 13.405 print as "52,52000, 13,40500".
        canvas.drawText(String.format(Locale.GERMANY, "%.5f, %.5f", latitude, longitude), 200, 150, paint);
        imageView.setImageBitmap(bitmap);
    }
}
