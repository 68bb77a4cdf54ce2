package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

/**
 * Stand-in for glide-transformations' BlurTransformation (jp.wasabeef:glide-transformations), whose
 * Glide 3 release lacks this constructor: blurring is rendering, so the bitmap is returned as it is.
 */
public class BlurTransformation implements Transformation<Bitmap> {
    private final int radius;

    public BlurTransformation(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        return resource;
    }

    @Override
    public String getId() {
        return "BlurTransformation(radius=" + radius + ")";
    }
}
