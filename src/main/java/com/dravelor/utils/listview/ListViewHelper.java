package com.dravelor.utils.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ListViewHelper {
    /**
     * Sizes the list to fit at most maximumAmount items. If maximumAmount is zero or negative, the
     * break is never reached and every item is measured.
     */
    public static void setListViewHeightBasedOnItems(ListView listView, ArrayAdapter listAdapter, int maximumAmount){

        if( listAdapter == null ) {
            return;
        }

        // Sum up the heights of at most maximumAmount items.
        int totalItemsHeight = 0;
        int measuredItems = 0;

        // Items wrap their text at the laid-out list's width. getWidth is 0 before the list has been
        // laid out; then UNSPECIFIED lets items take any width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        for( int itemPos = 0; itemPos < listAdapter.getCount(); itemPos++ ) {

            View item = listAdapter.getView(itemPos, null, listView);
            // A height spec of 0 equals UNSPECIFIED with size 0, so each item reports its natural
            // height.
            item.measure(widthSpec, 0);
            totalItemsHeight += item.getMeasuredHeight();
            measuredItems++;
            if (itemPos == maximumAmount - 1) {
                break;
            }
        }

        // Set listView height.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between items. For example, three items of 50px with a 2px divider
        // give 150 + 2 * 2 = 154.
        params.height = totalItemsHeight + listView.getDividerHeight() * Math.max(measuredItems - 1, 0);

        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
