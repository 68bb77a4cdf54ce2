/*
 * Collects a shipping address for the match whose id arrives in the MATCH_ID extra, which
 * Companion.start puts into the launching intent. The submit button runs submitAddress, which
 * reads the form fields in a fixed order and stops at the first empty required field, focusing it;
 * otherwise it sends the address through KinveyService. While the request runs, the button is
 * disabled and a progress overlay is added to the root layout. Failure removes the overlay,
 * re-enables the button and shows a toast, and success finishes the screen. Views are looked up
 * once and then served from a cache map.
 */
package com.dravelor.ui.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Address;

import java.util.HashMap;

public final class ShipmentAddressActivity extends AppCompatActivity {
   /**
    * Null until the progress runnable stores it; removeProgressIndicator skips removal while it is
    * null.
    */
   private View progressIndicator;
   public static final ShipmentAddressActivity.Companion Companion = new ShipmentAddressActivity.Companion();
   private static final String EXTRA_MATCH_ID = "MATCH_ID";
   /**
    * Created on first lookup, this maps boxed view ids to views, so each view that is found is
    * searched for only once.
    */
   private HashMap _$_findViewCache;

   public static final void start(Context context, String matchId) {
      Companion.start(context, matchId);
   }

   // lets the progress runnable store the inflated indicator
   public static final void setProgressIndicator(ShipmentAddressActivity activity, View progressIndicator) {
      activity.progressIndicator = progressIndicator;
   }

   private final void showProgress() {
      // runOnUiThread runs the runnable at once when already on the UI thread and posts it
      // otherwise.
      this.runOnUiThread(new ShipmentAddressActivity$ShowProgressRunnable(this, this));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_shipment_address);
      // The action bar is fetched again before each use and null-checked, so without one the
      // title, tinted arrow and up button are all skipped.
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setTitle(R.string.shipment_send_address_header);
      }

      Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_md);
      // SRC_ATOP keeps the arrow's shape and transparency but paints its visible pixels white.
      upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
      actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setHomeAsUpIndicator(upArrow);
      }

      actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      // setStatusBarColor exists from API 21 and only takes effect with the translucent flag
      // cleared and system bar backgrounds drawn, hence the two flag changes first.
      if (Build.VERSION.SDK_INT >= 21) {
         Window window = this.getWindow();
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAccentDark));
      }

      ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            ShipmentAddressActivity.this.submitAddress();
         }
      });
   }

   public final void submitAddress() {
      ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(false);
      // getStringExtra returns null when the extra is absent, and that null is passed on to the
      // service unchanged.
      String matchId = this.getIntent().getStringExtra(Companion.getMatchIdKey());
      Address address = new Address();
      String value = ((EditText)this._$_findCachedViewById(R.id.shipment_address_company)).getText().toString();
      // Company is optional: an empty field leaves it unset without stopping the submit.
      if(value.length() != 0) {
         address.setCompany(value);
      }

      value = ((EditText)this._$_findCachedViewById(R.id.shipment_address_name)).getText().toString();
      // Required fields are checked in form order (name, surname, street, number, zip, city,
      // phone), and checking stops at the first empty one. With name filled and surname empty, the
      // surname field gets focus and later fields are not read. Only length is tested, so a single
      // space counts as filled.
      if(value.length() != 0) {
         address.setFirstName(value);
         value = ((EditText)this._$_findCachedViewById(R.id.shipment_address_surname)).getText().toString();
         if(value.length() != 0) {
            address.setLastName(value);
            value = ((EditText)this._$_findCachedViewById(R.id.shipment_address_street)).getText().toString();
            if(value.length() != 0) {
               address.setStreet(value);
               value = ((EditText)this._$_findCachedViewById(R.id.shipment_address_number)).getText().toString();
               if(value.length() != 0) {
                  address.setStreetNumber(value);
                  value = ((EditText)this._$_findCachedViewById(R.id.shipment_address_zip)).getText().toString();
                  if(value.length() != 0) {
                     address.setZipCode(value);
                     value = ((EditText)this._$_findCachedViewById(R.id.shipment_address_city)).getText().toString();
                     if(value.length() != 0) {
                        address.setCity(value);
                        value = ((EditText)this._$_findCachedViewById(R.id.shipment_address_phone)).getText().toString();
                        if(value.length() != 0) {
                           address.setPhone(value);
                           // The overlay appears only after all seven required fields pass.
                           this.showProgress();
                           KinveyService.getInstance().setShipmentAddress(matchId, address, new ApiService.ToggleListener() {
                              @Override
                              public void onFailure() {
                                 // Undoes the submit's visible state so the user can correct the
                                 // form and retry.
                                 ShipmentAddressActivity.this.removeProgressIndicator();
                                 ((Button)ShipmentAddressActivity.this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(true);
                                 Toast.makeText(ShipmentAddressActivity.this, "Beim Speichern der Adresse ist ein Fehler aufgetreten", Toast.LENGTH_LONG).show();
                              }

                              @Override
                              public void onSuccess() {
                                 // Success closes the screen without removing the overlay or
                                 // re-enabling the button.
                                 ShipmentAddressActivity.this.finish();
                              }
                           });
                        } else {
                           ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(true);
                           ((EditText)this._$_findCachedViewById(R.id.shipment_address_phone)).requestFocus();
                        }
                     } else {
                        ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(true);
                        ((EditText)this._$_findCachedViewById(R.id.shipment_address_city)).requestFocus();
                     }
                  } else {
                     ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(true);
                     ((EditText)this._$_findCachedViewById(R.id.shipment_address_zip)).requestFocus();
                  }
               } else {
                  ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(true);
                  ((EditText)this._$_findCachedViewById(R.id.shipment_address_number)).requestFocus();
               }
            } else {
               ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(true);
               ((EditText)this._$_findCachedViewById(R.id.shipment_address_street)).requestFocus();
            }
         } else {
            ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(true);
            ((EditText)this._$_findCachedViewById(R.id.shipment_address_surname)).requestFocus();
         }
      } else {
         ((Button)this._$_findCachedViewById(R.id.shipment_submit)).setEnabled(true);
         ((EditText)this._$_findCachedViewById(R.id.shipment_address_name)).requestFocus();
      }
   }

   public final void removeProgressIndicator() {
      this.runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            // Covers a call made before showProgress has stored an indicator.
            if(ShipmentAddressActivity.this.progressIndicator != null) {
               ((FrameLayout)ShipmentAddressActivity.this._$_findCachedViewById(R.id.shipment_address_root)).removeView(ShipmentAddressActivity.this.progressIndicator);
            }

         }
      });
   }

   /**
    * A miss calls findViewById and caches the result. A cached null reads as a miss, so an id
    * absent from the layout is searched for again on every call.
    */
   public View _$_findCachedViewById(int id) {
      if(this._$_findViewCache == null) {
         this._$_findViewCache = new HashMap();
      }

      View view = (View)this._$_findViewCache.get(Integer.valueOf(id));
      if(view == null) {
         view = this.findViewById(id);
         this._$_findViewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   /**
    * The private constructor leaves the static Companion field as the only instance, which holds
    * the extra key and the start helper.
    */
   public static final class Companion {
      private Companion() {
      }

      public final String getMatchIdKey() {
         return ShipmentAddressActivity.EXTRA_MATCH_ID;
      }

      /**
       * Builds an explicit intent carrying matchId under MATCH_ID, the same key submitAddress
       * reads back.
       */
      public final void start(Context context, String matchId) {
         Intent intent = new Intent(context, ShipmentAddressActivity.class);
         intent.putExtra(this.getMatchIdKey(), matchId);
         context.startActivity(intent);
      }
   }
}
