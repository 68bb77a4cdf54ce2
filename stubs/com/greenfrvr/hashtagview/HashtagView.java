/*
 * Only the AttributeSet's plain view attributes reach the superclass: the XML styling attributes
 * are ignored, so every chip gets the fixed grey look set in addItem, where the real view styles
 * its tags from those attributes.
 */
package com.greenfrvr.hashtagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HashtagView library's HashtagView (com.greenfrvr:hashtag-view), not served:
 * shows each tag as a clickable text chip, wrapped into rows. A tap calls the click listeners with
 * the tag. The project selects no tags, so only {@link DataTransform#prepare} gives a chip's text.
 */
public class HashtagView extends ViewGroup {

    public interface TagsClickListener {
        void onItemClicked(Object item);
    }

    public interface DataTransform<T> {
        CharSequence prepare(T item);
    }

    public interface DataStateTransform<T> extends DataTransform<T> {
        CharSequence prepareSelected(T item);
    }

    private final List<TagsClickListener> clickListeners = new ArrayList<>();
    private DataTransform transform;
    private final int spacing;

    public HashtagView(Context context) {
        this(context, null);
    }

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(4);
    }

    public <T> void setData(List<T> list) {
        setData(list, null);
    }

    /** Replaces all tags; the transform also gives the text of tags added later. */
    public <T> void setData(List<T> list, DataTransform<T> transform) {
        this.transform = transform;
        removeAllViews();
        for (T item : list) {
            addItem(item);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void addItem(T item) {
        TextView chip = new TextView(getContext());
        chip.setText(transform != null ? transform.prepare(item) : item.toString());
        chip.setTextColor(Color.DKGRAY);
        chip.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0E0E0);
        background.setCornerRadius(dp(12));
        chip.setBackground(background);
        chip.setTag(item);
        chip.setOnClickListener(v -> {
            for (TagsClickListener listener : new ArrayList<>(clickListeners)) {
                listener.onItemClicked(item);
            }
        });
        addView(chip);
    }

    public <T> void removeItem(T item) {
        for (int i = 0; i < getChildCount(); i++) {
            if (item.equals(getChildAt(i).getTag())) {
                removeViewAt(i);
                return;
            }
        }
    }

    public void addOnTagClickListener(TagsClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + spacing);
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > right) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + spacing);
        }
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
