package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for BlurView's RenderScriptBlur (com.eightbitlab:blurview), not served. RenderScript
 * doesn't run here and blurring is rendering, so the bitmap is passed through.
 */
public class RenderScriptBlur implements BlurAlgorithm {

    /**
     * The context is ignored here; the library's RenderScriptBlur creates a RenderScript from it.
     */
    public RenderScriptBlur(Context context) {
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float blurRadius) {
        return bitmap;
    }
}
