package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for target-tooltip's Tooltip (it.sephiroth.android.library.targettooltip), not served.
 * The tooltip view is laid over the activity's content and shows the text below the anchor, in a
 * text view styled by the builder's style id; it follows the anchor and shows only while the anchor
 * is on screen. It closes on the close policy's touches or after the given time and calls the
 * callback. Arrow, animation and overlay are drawing only and left out.
 */
public final class Tooltip {

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /**
     * Only BOTTOM exists here and anchor(..) ignores the gravity, so the text always goes below
     * the anchor; the library also offers TOP, LEFT, RIGHT and CENTER.
     */
    public enum Gravity {
        BOTTOM
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static final class ClosePolicy {
        private boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public interface Callback {
        void onTooltipClose(TooltipView tooltip, boolean fromUser, boolean containsTouch);

        void onTooltipFailed(TooltipView view);

        void onTooltipShown(TooltipView view);

        void onTooltipHidden(TooltipView view);
    }

    public static final class Builder {
        private View anchor;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long showDuration;
        private CharSequence text;
        private int maxWidth;
        private Callback callback;
        private int styleId;

        /**
         * The id is dropped here, while the library keeps it to tell tooltips apart.
         */
        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        /** A duration of 0 or less keeps the tooltip until it is closed. */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            closePolicy = policy;
            showDuration = milliseconds;
            return this;
        }

        public Builder text(Resources res, int resId) {
            text = res.getString(resId);
            return this;
        }

        public Builder maxWidth(Resources res, int dimensionId) {
            maxWidth = res.getDimensionPixelSize(dimensionId);
            return this;
        }

        public Builder withArrow(boolean value) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animationBuilder) {
            return this;
        }

        public Builder withOverlay(boolean value) {
            return this;
        }

        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView extends FrameLayout {
        private final Builder builder;
        private final TextView text;
        private final Runnable timeout = () -> close(false, false);
        private final ViewTreeObserver.OnPreDrawListener follow = () -> {
            place();
            return true;
        };

        TooltipView(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            text = new TextView(context, null, 0, builder.styleId);
            text.setText(builder.text);
            if (builder.maxWidth > 0) {
                text.setMaxWidth(builder.maxWidth);
            }
            addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        public void show() {
            if (getParent() != null) {
                return;
            }
            if (builder.anchor == null) {
                if (builder.callback != null) {
                    builder.callback.onTooltipFailed(this);
                }
                return;
            }
            ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
            content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            getViewTreeObserver().addOnPreDrawListener(follow);
            if (builder.showDuration > 0) {
                postDelayed(timeout, builder.showDuration);
            }
            if (builder.callback != null) {
                builder.callback.onTooltipShown(this);
            }
        }

        public void hide() {
            close(false, false);
        }

        /** Takes the tooltip away without the close callback. */
        public void remove() {
            if (getParent() == null) {
                return;
            }
            removeCallbacks(timeout);
            getViewTreeObserver().removeOnPreDrawListener(follow);
            ((ViewGroup) getParent()).removeView(this);
            if (builder.callback != null) {
                builder.callback.onTooltipHidden(this);
            }
        }

        private void close(boolean fromUser, boolean containsTouch) {
            if (getParent() == null) {
                return;
            }
            if (builder.callback != null) {
                builder.callback.onTooltipClose(this, fromUser, containsTouch);
            }
            remove();
        }

        /** A touch the policy doesn't consume, or while the tooltip is hidden, goes on to the views below. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN || text.getVisibility() != VISIBLE) {
                return false;
            }
            Rect bounds = new Rect();
            text.getHitRect(bounds);
            boolean inside = bounds.contains((int) event.getX(), (int) event.getY());
            ClosePolicy policy = builder.closePolicy;
            if (inside ? policy.insideClose : policy.outsideClose) {
                close(true, inside);
            }
            return inside ? policy.insideConsume : policy.outsideConsume;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            place();
        }

        /**
         * Centres the text below the anchor, kept inside this view, and hides it while the anchor's
         * place is off screen (on another page of a pager, scrolled away, taken out). An anchor
         * that is itself invisible, as a card's like label, still marks its place.
         */
        private void place() {
            View parent = (View) builder.anchor.getParent();
            boolean onScreen = parent != null && parent.isShown() && builder.anchor.getGlobalVisibleRect(new Rect());
            int visibility = onScreen ? VISIBLE : INVISIBLE;
            if (text.getVisibility() != visibility) {
                text.setVisibility(visibility);
            }
            int[] anchorAt = new int[2];
            int[] at = new int[2];
            builder.anchor.getLocationInWindow(anchorAt);
            getLocationInWindow(at);
            int width = text.getMeasuredWidth();
            int x = anchorAt[0] - at[0] + (builder.anchor.getWidth() - width) / 2;
            x = Math.max(0, Math.min(x, getWidth() - width));
            int y = anchorAt[1] - at[1] + builder.anchor.getHeight();
            text.layout(x, y, x + width, y + text.getMeasuredHeight());
        }
    }
}
