package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Stand-in for crystal range seekbar's CrystalRangeSeekbar (com.crystal:crystalrangeseekbar), not
 * served: a bar from 0 to the max value with two thumbs. Start values take effect on apply();
 * apply() and dragging a thumb call the change listener with the selected values, rounded to whole
 * numbers.
 */
public class CrystalRangeSeekbar extends View {
    /**
     * The minimum is fixed at 0 in this stub, unlike the library, where the minimum can be set.
     */
    private final float minValue = 0;
    private float maxValue = 100;
    private float minStartValue = minValue;
    private float maxStartValue = maxValue;
    private float selectedMin = minValue;
    private float selectedMax = maxValue;
    private boolean movingMax;
    private OnRangeSeekbarChangeListener onRangeSeekbarChangeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final int accent;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    /**
     * In this stub the attributes reach only View, so range and colour attributes set in a layout
     * are ignored, unlike the library, which reads them.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        accent = a.getColor(0, Color.DKGRAY);
        a.recycle();
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    public void apply() {
        selectedMin = Math.max(minValue, Math.min(minStartValue, maxValue));
        selectedMax = Math.max(selectedMin, Math.min(maxStartValue, maxValue));
        changed();
    }

    public Number getSelectedMinValue() {
        return Math.round((double) selectedMin);
    }

    public Number getSelectedMaxValue() {
        return Math.round((double) selectedMax);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener onRangeSeekbarChangeListener) {
        this.onRangeSeekbarChangeListener = onRangeSeekbarChangeListener;
    }

    private void changed() {
        invalidate();
        if (onRangeSeekbarChangeListener != null) {
            onRangeSeekbarChangeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    /** The thumb nearer the touch follows it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float start = getPaddingLeft() + thumbRadius;
        float value = minValue + (maxValue - minValue) * (event.getX() - start) / (getWidth() - getPaddingRight() - thumbRadius - start);
        value = Math.max(minValue, Math.min(value, maxValue));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            movingMax = Math.abs(value - selectedMax) < Math.abs(value - selectedMin);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (movingMax) {
            selectedMax = Math.max(value, selectedMin);
        } else {
            selectedMin = Math.min(value, selectedMax);
        }
        changed();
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
        float minX = start + length * (selectedMin - minValue) / (maxValue - minValue);
        float maxX = start + length * (selectedMax - minValue) / (maxValue - minValue);
        float y = getHeight() / 2f;
        float bar = thumbRadius / 5;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(start, y - bar, start + length, y + bar, paint);
        paint.setColor(accent);
        canvas.drawRect(minX, y - bar, maxX, y + bar, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }
}
