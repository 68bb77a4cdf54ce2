/*
 * Inflates the progress overlay into the activity's root frame layout, then looks up the indicator
 * inside that root and hands it to setProgressIndicator so removeProgressIndicator can take it out
 * later. showProgress runs this on the UI thread and passes the same activity as both outer and
 * activity.
 */
package com.dravelor.ui.view.activity;

import android.widget.FrameLayout;

import com.dravelor.R;

final class ShipmentAddressActivity$ShowProgressRunnable implements Runnable {
   final ShipmentAddressActivity outer;
   final ShipmentAddressActivity activity;

   ShipmentAddressActivity$ShowProgressRunnable(ShipmentAddressActivity outer, ShipmentAddressActivity activity) {
      this.outer = outer;
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.outer.getLayoutInflater().inflate(R.layout.overlay_progress_indicator, (FrameLayout)this.activity._$_findCachedViewById(R.id.shipment_address_root));
      ShipmentAddressActivity.setProgressIndicator(this.activity, ((FrameLayout)this.activity._$_findCachedViewById(R.id.shipment_address_root)).findViewById(R.id.progress_indicator));
   }
}
