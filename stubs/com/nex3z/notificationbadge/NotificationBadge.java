package com.nex3z.notificationbadge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for NotificationBadge (com.nex3z:notification-badge), not served on the support
 * library: a red round badge showing a number; at zero or after clear() the badge is hidden.
 */
public class NotificationBadge extends FrameLayout {
    private final TextView badge;

    public NotificationBadge(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, which styles the badge from its own XML attributes, this stub passes
     * attrs only to FrameLayout and always draws a red rounded badge with white text.
     */
    public NotificationBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(padding, 0, padding, 0);
        badge.setMinWidth((int) (20 * getResources().getDisplayMetrics().density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(10 * getResources().getDisplayMetrics().density);
        badge.setBackground(background);
        badge.setVisibility(View.INVISIBLE);
        addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setNumber(int number) {
        badge.setText(String.valueOf(number));
        badge.setVisibility(number == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void clear() {
        setNumber(0);
    }
}
