/*
 * Paints an endless horizontal strip of bitmaps that scrolls by redrawing itself on every
 * animation frame. The constructor reads styled attributes and decodes, through the shared loader,
 * either an array of images with optional repeat weights or a single image. It also builds order,
 * a random sequence of indices into bitmaps. onDraw walks order from currentIndex, shifted by
 * offsetX, and tiles bitmaps across the clip width. It then lowers offsetX and posts the next
 * frame while scrolling is on.
 */
package com.dravelor.utils.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dravelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ScrollingImageView extends View {
    
    /**
     * The sign sets the direction; the magnitude is how many pixels the strip moves per frame.
     */
    private float speed;
    private boolean scrolling;
    private List<Bitmap> bitmaps;
    /**
     * currentIndex points into order at the leftmost visible tile, and offsetX is that tile's left
     * edge, kept within (-width, 0] by onDraw.
     */
    private int currentIndex;
    private int[] order;
    private int maxHeight;
    private Rect clipBounds;
    private float offsetX;
    
    /**
     * Shared by every instance. Replacing it changes how views constructed afterwards decode their
     * images.
     */
    public static BitmapLoader loader = new BitmapLoader() {
        @Override
        public Bitmap decode(Context context, int resourceId) {
            return BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
    };
    
    public ScrollingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentIndex = 0;
        maxHeight = 0;
        clipBounds = new Rect();
        offsetX = 0f;
        
        int scroll;
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ParallaxView, 0, 0);
        try {
            scroll = arr.getInt(R.styleable.ParallaxView_initialState, 0);
            speed = arr.getDimension(R.styleable.ParallaxView_speed, 10f);
            // sceneLength sets how many random picks order holds before the sequence wraps.
            int max = arr.getInt(R.styleable.ParallaxView_sceneLength, 1000);
            int repeatsId = arr.getResourceId(R.styleable.ParallaxView_randomness, 0);
            int[] repeats = new int[0];
            if (repeatsId > 0) {
                repeats = getResources().getIntArray(repeatsId);
            }

            // In edit mode the single-image branch is always taken.
            int type = isInEditMode() ? TypedValue.TYPE_STRING : arr.peekValue(R.styleable.ParallaxView_src).type;
            if (type == TypedValue.TYPE_REFERENCE) {
                int imagesId = arr.getResourceId(R.styleable.ParallaxView_src, 0);
                TypedArray imagesArr = getResources().obtainTypedArray(imagesId);
                try {
                    int finalLen = 0;
                    for (int len : repeats) {
                        finalLen += len;
                    }
                    bitmaps = new ArrayList<>(Math.max(imagesArr.length(), finalLen));
                    for (int i=0; i<imagesArr.length(); i++) {
                        // Repeat counts weight the random choice. With repeats {3, 1} and images A
                        // and B, bitmaps is A,A,A,B, so A is picked three times in four. Counts
                        // below 1 become 1, and images past the array's end get 1.
                        int repeat = repeats.length > 0 && i < repeats.length ? Math.max(1, repeats[i]) : 1;
                        Bitmap bitmap = loader.decode(getContext(), imagesArr.getResourceId(i, 0));
                        for (int j=0; j<repeat; j++) {
                            bitmaps.add(bitmap);
                        }
                        // The view height is the tallest decoded image.
                        maxHeight = Math.max(bitmap.getHeight(), maxHeight);
                    }

                    Random random = new Random();
                    order = new int[max];
                    for (int i=0; i<order.length; i++) {
                        order[i] = random.nextInt(bitmaps.size());
                    }
                } finally {
                    imagesArr.recycle();
                }
            } else if (type == TypedValue.TYPE_STRING) {
                Bitmap bitmap = loader.decode(getContext(), arr.getResourceId(R.styleable.ParallaxView_src, 0));
                if (bitmap != null) {
                    bitmaps = Collections.singletonList(bitmap);
                    order = new int[]{ 0 };
                    maxHeight = bitmaps.get(0).getHeight();
                } else {
                    bitmaps = Collections.emptyList();
                }
            }
        } finally {
            arr.recycle();
        }

        // An initialState of 0 starts scrolling as soon as the view is built.
        if (scroll == 0) {
            startScrolling();
        }
    }
    
    private float adjustX(float width, float originalX) {
        // For a negative speed, x is mirrored across the clip width, so tiles are laid out from
        // the right edge. With a clip width of 1000, a tile width of 200 and x of 0, the tile is
        // drawn at 800.
        return speed >= 0 ? originalX : speed < 0 ? clipBounds.width() - width - originalX : originalX;
    }
    
    private Bitmap getBitmap(int index) {
        return bitmaps.get(order[index]);
    }
    
    public void startScrolling() {
        // The guard stops repeated calls from posting extra frames.
        if (!scrolling) {
            scrolling = true;
            postInvalidateOnAnimation();
        }
    }
    
    public void stopScrolling() {
        if (scrolling) {
            scrolling = false;
            // A single invalidate draws a final frame; onDraw then schedules no more.
            invalidate();
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null || bitmaps.isEmpty()) {
            return;
        }

        canvas.getClipBounds(clipBounds);


        // Drops tiles that have scrolled fully out of view. With a width of 300 and an offsetX of
        // -310, the offset becomes -10 and the index advances by one, wrapping at the end of
        // order.
        while (offsetX <= -getBitmap(currentIndex).getWidth()) {
            offsetX += getBitmap(currentIndex).getWidth();
            currentIndex = (currentIndex + 1) % order.length;
        }

        float x = offsetX;
        // Tiles keep being drawn until the running x reaches the clip width.
        for (int i = 0; x < clipBounds.width(); i++) {
            Bitmap bitmap = getBitmap((currentIndex+i) % order.length);
            float width = bitmap.getWidth();
            canvas.drawBitmap(bitmap, adjustX(width, x), 0, null);
            x += width;
        }
        
        if (scrolling && speed != 0) {
            // The offset always decreases; adjustX alone turns this into rightward motion when the
            // speed is negative.
            offsetX -= Math.abs(speed);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width is the spec size whatever the mode, and the height is maxHeight.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), maxHeight);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (scrolling) {
            // Restarts the frame loop, which onDraw stops posting while the speed is 0.
            postInvalidateOnAnimation();
        }
    }
}
