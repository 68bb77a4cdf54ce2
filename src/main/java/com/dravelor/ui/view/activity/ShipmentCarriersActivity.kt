/*
 * Shows the shipment carriers loaded from KinveyService as one clickable row each, with the
 * carrier's logo and its maximum parcel size. Tapping a row opens ShipmentSizeActivity with that
 * carrier and the addresses and match id this screen was started with. Callers launch it through
 * start(), which packs those values as intent extras. onCreate unpacks them into the lateinit
 * fields before onStart asks for carriers. The rows are rebuilt on every onStart.
 */
package com.dravelor.ui.view.activity

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dravelor.R
import com.dravelor.api.ApiService
import com.dravelor.api.KinveyService
import com.dravelor.api.model.Address
import com.dravelor.api.model.ShippingOption as ShipmentCarrier

class ShipmentCarriersActivity : AppCompatActivity() {

    companion object {

        val INTENT_EXTRA_FROM = "FROM"

        val INTENT_EXTRA_TO = "TO"

        val INTENT_EXTRA_MATCH_ID = "MATCH_ID"

        /**
         * All three extras are needed: onCreate casts both address extras to maps and asserts the
         * match id is non-null, so a launch that skips this method and omits them crashes.
         */
        @JvmStatic
        fun start(context: Context, from: Address, to: Address, matchId: String) {
            val intent = Intent(context, ShipmentCarriersActivity::class.java)
            intent.putExtra(INTENT_EXTRA_FROM, from)
            intent.putExtra(INTENT_EXTRA_TO, to)
            intent.putExtra(INTENT_EXTRA_MATCH_ID, matchId)
            context.startActivity(intent)
        }
    }

    /**
     * Set once in onCreate and read later by the row click handlers; reading one before onCreate
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mFrom: Address

    private lateinit var mTo: Address

    private lateinit var mMatchId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_shipment_carriers)

        val toolbar = findViewById<Toolbar>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val context: Context = this

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The !! throws if the drawable can't be loaded; SRC_ATOP keeps the arrow's shape but
        // paints it white.
        val upArrow: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_back_md)!!;
        upArrow.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        supportActionBar?.setHomeAsUpIndicator(upArrow);

        // Addresses arrive as plain maps after passing through the intent
        val extras = intent.extras
        // A launch without extras fails on extras!!, and an extra that is not a Map fails the
        // cast.
        mFrom = Address(extras!!.getSerializable(INTENT_EXTRA_FROM) as Map<*, *>)
        mTo = Address(extras.getSerializable(INTENT_EXTRA_TO) as Map<*, *>)
        mMatchId = extras.getString(INTENT_EXTRA_MATCH_ID)!!
    }

    override fun onStart() {
        super.onStart()

        // Runs on each onStart, so coming back from ShipmentSizeActivity fetches the carriers
        // again.
        KinveyService.getInstance().loadShipmentCarriers(object : ApiService.ParcelListCallback {
            override fun onSuccess(response: List<ShipmentCarrier>?) {
                // A null response adds no rows. Rows of an earlier visit go first, so each carrier shows once.
                (findViewById<LinearLayout>(R.id.carriers_container) as LinearLayout).removeAllViews()
                if (response != null) {
                    for (option in response) {
                        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        params.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
                        params.gravity = Gravity.CENTER
                        // The row weights add up to the weightSum of 1 set below; for example, 4
                        // carriers give each row 0.25.
                        params.weight = 1F / response.size

                        val container = LinearLayout(this@ShipmentCarriersActivity)
                        container.layoutParams = params
                        container.gravity = Gravity.CENTER
                        container.background = ContextCompat.getDrawable(this@ShipmentCarriersActivity, android.R.drawable.list_selector_background)
                        // The click handler reads the carrier back from this tag instead of from
                        // the loop variable.
                        container.tag = option
                        container.setOnClickListener(object : View.OnClickListener {

                            override fun onClick(view: View) {
                                val option = view.tag as ShipmentCarrier
                                ShipmentSizeActivity.start(this@ShipmentCarriersActivity, option, mFrom, mTo, mMatchId)
                            }
                        })

                        val image = ImageView(this@ShipmentCarriersActivity)
                        // Fixed 112x56 dp box; CENTER_INSIDE shrinks larger logos to fit and keeps
                        // their aspect ratio.
                        val imageParams = LinearLayout.LayoutParams(dpToPx(112), dpToPx(56))
                        image.layoutParams = imageParams
                        image.adjustViewBounds = true
                        image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        image.setImageDrawable(getCarrierLogo(option.getName()))
                        container.addView(image)

                        val legend = TextView(this@ShipmentCarriersActivity)
                        val legendParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        legend.layoutParams = legendParams
                        legend.gravity = Gravity.CENTER_VERTICAL
                        // A max size of 600, 400 and 300 gives the legend "   max. 600x400x300mm";
                        // the leading spaces keep the text apart from the logo.
                        val length = option.getMaxSize().length
                        val width = option.getMaxSize().width
                        val height = option.getMaxSize().height
                        legend.text = "   max. ${length}x${width}x${height}mm"
                        container.addView(legend)

                        (findViewById<LinearLayout>(R.id.carriers_container) as LinearLayout).addView(container)
                        (findViewById<LinearLayout>(R.id.carriers_container) as LinearLayout).weightSum = 1f
                    }
                }
            }

            // Only onSuccess clears the container, so a failed load leaves any earlier rows in
            // place.
            override fun onFailure() {
            }
        })
    }

    /**
     * applyDimension multiplies by the screen density and toInt truncates; 12 dp at density 2.625
     * is 31.5, which becomes 31 px.
     */
    fun dpToPx(dp: Float): Int {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
        return px.toInt()
    }

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    /**
     * Only these exact lowercase names match. Any other name, including a differently cased one,
     * gets a transparent drawable, so the row keeps the logo space but draws nothing there.
     */
    fun getCarrierLogo(carrierName: String): Drawable? {
        return when (carrierName) {
            "ups" -> ContextCompat.getDrawable(this, R.drawable.ups)
            "dpd" -> ContextCompat.getDrawable(this, R.drawable.dpd)
            "gls" -> ContextCompat.getDrawable(this, R.drawable.gls)
            "dhl" -> ContextCompat.getDrawable(this, R.drawable.dhl)
            "hermes" -> ContextCompat.getDrawable(this, R.drawable.hermes)
            "fedex" -> ContextCompat.getDrawable(this, R.drawable.fedex)
            else -> ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent))
        }
    }
}
