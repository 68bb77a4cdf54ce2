package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for BlurView's BlurView (com.eightbitlab:blurview), not served: a container that shows
 * its children. Blurring the given root behind them is rendering and left out.
 */
public class BlurView extends FrameLayout {

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        return this;
    }

    /**
     * Both settings are dropped here, while the library's BlurView keeps them for the blur it
     * draws.
     */
    public BlurView blurAlgorithm(BlurAlgorithm algorithm) {
        return this;
    }

    public BlurView blurRadius(float radius) {
        return this;
    }
}
