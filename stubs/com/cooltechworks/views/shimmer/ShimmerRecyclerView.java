package com.cooltechworks.views.shimmer;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for ShimmerRecyclerView (com.cooltechworks:shimmerrecyclerview), not served: while the
 * shimmer is shown, a placeholder adapter of plain grey boxes in a list of its own stands in for the
 * adapter and layout manager that were set; hiding the shimmer puts them back. The shimmer animation itself is left out.
 */
public class ShimmerRecyclerView extends RecyclerView {
    private Adapter actualAdapter;
    private LayoutManager actualLayoutManager;
    private final Adapter shimmerAdapter = new Adapter<ViewHolder>() {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View box = new View(parent.getContext());
            int margin = (int) (4 * getResources().getDisplayMetrics().density);
            MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin * 50);
            params.setMargins(margin, margin, margin, margin);
            box.setLayoutParams(params);
            box.setBackgroundColor(Color.LTGRAY);
            return new ViewHolder(box) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 10;
        }
    };

    public ShimmerRecyclerView(Context context) {
        super(context);
    }

    /**
     * In this stub the attributes go only to RecyclerView, so shimmer attributes such as the demo
     * layout or the child count have no effect, unlike the library, which reads them from the
     * layout.
     */
    public ShimmerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showShimmerAdapter() {
        if (getAdapter() != shimmerAdapter) {
            actualAdapter = getAdapter();
            actualLayoutManager = getLayoutManager();
            setLayoutManager(new LinearLayoutManager(getContext()));
            setAdapter(shimmerAdapter);
        }
    }

    public void hideShimmerAdapter() {
        if (getAdapter() == shimmerAdapter) {
            setLayoutManager(actualLayoutManager);
            setAdapter(actualAdapter);
        }
    }
}
