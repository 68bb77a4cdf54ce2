package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;

/**
 * Stand-in for crystal range seekbar's CrystalSeekbar (com.crystal:crystalrangeseekbar), not
 * served: a bar from 0 to 100 with one thumb. The start value takes effect on apply(); apply() and
 * dragging call the change listener with the value rounded to a whole number, and releasing the
 * thumb calls the final-value listener.
 */
public class CrystalSeekbar extends View {
    /**
     * The range is fixed at 0 to 100 in this stub, unlike the library, where the minimum and
     * maximum can be set in code or in the layout.
     */
    private final float minValue = 0;
    private final float maxValue = 100;
    private float minStartValue = minValue;
    private float selectedValue = minValue;
    private OnSeekbarChangeListener onSeekbarChangeListener;
    private OnSeekbarFinalValueListener onSeekbarFinalValueListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final int accent;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    /**
     * In this stub the attributes reach only View, so attributes set in a layout are ignored,
     * unlike the library, which reads them.
     */
    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        accent = a.getColor(0, Color.DKGRAY);
        a.recycle();
    }

    public CrystalSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public void apply() {
        selectedValue = Math.max(minValue, Math.min(minStartValue, maxValue));
        changed();
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener onSeekbarChangeListener) {
        this.onSeekbarChangeListener = onSeekbarChangeListener;
    }

    public void setOnSeekbarFinalValueListener(OnSeekbarFinalValueListener onSeekbarFinalValueListener) {
        this.onSeekbarFinalValueListener = onSeekbarFinalValueListener;
    }

    private void changed() {
        invalidate();
        if (onSeekbarChangeListener != null) {
            onSeekbarChangeListener.valueChanged(Math.round((double) selectedValue));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float start = getPaddingLeft() + thumbRadius;
        float value = minValue + (maxValue - minValue) * (event.getX() - start) / (getWidth() - getPaddingRight() - thumbRadius - start);
        selectedValue = Math.max(minValue, Math.min(value, maxValue));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        changed();
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onSeekbarFinalValueListener != null) {
            onSeekbarFinalValueListener.finalValue(Math.round((double) selectedValue));
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = getPaddingLeft() + thumbRadius;
        float length = getWidth() - getPaddingRight() - thumbRadius - start;
        float x = start + length * (selectedValue - minValue) / (maxValue - minValue);
        float y = getHeight() / 2f;
        float bar = thumbRadius / 5;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(start, y - bar, start + length, y + bar, paint);
        paint.setColor(accent);
        canvas.drawRect(start, y - bar, x, y + bar, paint);
        canvas.drawCircle(x, y, thumbRadius, paint);
    }
}
