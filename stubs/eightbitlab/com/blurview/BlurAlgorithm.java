package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/** Stand-in for BlurView's BlurAlgorithm (com.eightbitlab:blurview), not served. */
public interface BlurAlgorithm {

    Bitmap blur(Bitmap bitmap, float blurRadius);
}
