/*
 * Draws a loading animation in which a Pac-Man shape opens and closes its mouth while a dot, or a
 * random category icon, slides in from the right and passes under it. onCreateAnimators builds
 * three endless animators whose listeners write translateX, degrees1 and degrees2 and request a
 * redraw. draw reads those fields on each frame. loadDrawables fills the icon list from
 * CategoryList, and until it runs the moving item is a plain circle. Icons are downsampled at load
 * time to about one eleventh of the given size.
 */
package com.dravelor.utils.customViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.animation.LinearInterpolator;

import com.dravelor.utils.Category;
import com.dravelor.utils.CategoryList;
import com.wang.avi.indicators.PacmanIndicator;

import java.util.ArrayList;
import java.util.Random;

@Keep
public class CustomPacmanIndicator extends PacmanIndicator {

    private float translateX;
    private float degrees1, degrees2;
    private int alpha = 255;
    /**
     * Starts at -1 so the first frame always picks an icon before currentIcon is drawn, because
     * translateX is never negative while the width is not negative.
     */
    private float lastTranslateX = -1;
    /**
     * Icon for the current sweep. It changes only when translateX jumps back up at the start of a
     * repeat.
     */
    private Bitmap currentIcon;
    /**
     * Filled by loadDrawables. Each call appends, so a second call doubles every entry.
     */
    private final ArrayList<Bitmap> categoryBitmaps = new ArrayList<>();
    private final Random random = new Random();

    /**
     * Doubles the factor while both halved sides still reach the request. For a 400x400 source and
     * a 50x50 request, the halves are 200: 200/4=50 passes and gives 8, then 200/8=25 fails, so
     * the result is 8 and the bitmap decodes to 50x50. Only powers of two come out, so the result
     * is never smaller than requested.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight, without allocating pixels; the second
        // pass decodes at the computed factor.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private void drawCircle(Canvas canvas, Paint paint) {
        paint.setAlpha(alpha);

        // With no icons loaded, the item is a circle of radius width/11, centred vertically.
        if (categoryBitmaps.isEmpty()) {
            canvas.drawCircle(translateX, getHeight() / 2, getWidth() / 11, paint);
        } else {
            // The animator only moves translateX downward, so a larger value means the animation
            // has restarted and a new random icon is due.
            if (translateX > lastTranslateX) {
                currentIcon = categoryBitmaps.get(random.nextInt(categoryBitmaps.size()));
            }
            lastTranslateX = translateX;
            // The icon's left edge sits at translateX and it is centred vertically.
            canvas.drawBitmap(currentIcon, translateX, (getHeight() - currentIcon.getHeight()) / 2, paint);
        }
    }

    private void drawPacman(Canvas canvas, Paint paint) {
        float x = getWidth() / 2;
        float y = getHeight() / 2;
        // An oval centred on the origin after the translate, with half-axes of a third of the
        // width and height (x/1.7 with x = width/2).
        RectF f = new RectF(-x / 1.7f, -y / 1.7f, x / 1.7f, y / 1.7f);

        canvas.save();
        canvas.translate(x, y);
        // The first wedge spans 0 to 270 degrees and the second spans 90 to 360, so at rest they
        // fill the disc. At 45 and -45 both cover 45 to 315, which leaves a 90-degree mouth facing
        // right.
        canvas.rotate(degrees1);

        // Resets the opacity, because drawCircle changed the shared paint's alpha.
        paint.setAlpha(255);
        canvas.drawArc(f, 0, 270, true, paint);
        canvas.restore();

        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(degrees2);
        paint.setAlpha(255);
        canvas.drawArc(f, 90, 270, true, paint);
        canvas.restore();

        canvas.save();
        Paint paintEye = new Paint(paint);
        paintEye.setAlpha(255);
        paintEye.setColor(Color.WHITE);
        // Drawn in view coordinates, slightly right of centre and above it, with a copied paint so
        // the shared paint keeps its colour.
        canvas.drawCircle(x * 1.1f, y * 0.7f, x / 15, paintEye);//眼睛
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The item is drawn first, so the Pac-Man covers it as it reaches the mouth.
        drawCircle(canvas, paint);
        drawPacman(canvas, paint);
    }

    /**
     * Must be called before the animation for icons to show. Each category's white icon is sized
     * to pacmanSize/11, matching the circle radius.
     */
    void loadDrawables(Context context, int pacmanSize) {
        for (Category category : CategoryList.getCategories()) {
            Bitmap resizedBitmap = decodeSampledBitmapFromResource(context.getResources(), category.getIconWhite(), pacmanSize / 11, pacmanSize / 11);
            categoryBitmaps.add(resizedBitmap);
        }
    }

    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        // The width is read once, when the animators are built; a zero width gives the range 0 to
        // 0 and no movement.
        final float start = -getWidth();
        // Runs from twice the width down to half the width, ending at the mouth centre. For width
        // 100 it runs from 200 to 50.
        ValueAnimator translationAnim = ValueAnimator.ofFloat(getWidth() - start, (float) (getWidth() / 2));
        translationAnim.setDuration(1200);
        // Linear timing gives a constant speed across each 1200 ms sweep.
        translationAnim.setInterpolator(new LinearInterpolator());
        translationAnim.setRepeatCount(ValueAnimator.INFINITE);
        addUpdateListener(translationAnim, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                translateX = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        // The jaw angle goes 0 to 45 to 0 every 650 ms. degreesAnim2 mirrors it with the same
        // duration, so both jaws stay symmetric.
        ValueAnimator degreesAnim1 = ValueAnimator.ofFloat(0f, 45f, 0f);
        degreesAnim1.setDuration(650);
        degreesAnim1.setRepeatCount(ValueAnimator.INFINITE);
        addUpdateListener(degreesAnim1, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                degrees1 = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        ValueAnimator degreesAnim2 = ValueAnimator.ofFloat(0f, -45f, 0f);
        degreesAnim2.setDuration(650);
        degreesAnim2.setRepeatCount(ValueAnimator.INFINITE);
        addUpdateListener(degreesAnim2, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                degrees2 = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        animators.add(translationAnim);
        animators.add(degreesAnim1);
        animators.add(degreesAnim2);
        return animators;
    }
}
