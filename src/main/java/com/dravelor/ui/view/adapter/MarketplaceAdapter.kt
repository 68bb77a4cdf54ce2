/*
 * Shows marketplace items in a staggered grid and adds one extra trailing row once the list holds
 * at least `MarketplaceFragmentCycle.pageSize` items. That trailing row is a progress type by
 * default and becomes a footer type once `footerVisible` is set. Both types use the same layout,
 * but the footer binding hides its progress bar. Callers swap or extend the list through
 * `replaceItems` and `appendItems`, which notify the RecyclerView. Item rows bind title, image and
 * span, load a thumbnail with Glide after layout, and open `ItemDetailsActivity` when tapped.
 */
package com.dravelor.ui.view.adapter

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.dravelor.R
import com.dravelor.api.model.Item
import com.dravelor.ui.base.ItemDetailsPresenter
import com.dravelor.ui.view.activity.AmbassadorAndForeignProfileActivity
import com.dravelor.ui.view.activity.ItemDetailsActivity
import com.dravelor.ui.view.activity.MainActivity
import com.dravelor.ui.view.lightcycle.marketplace.MarketplaceFragmentCycle
import java.io.Serializable
import java.util.ArrayList

class MarketplaceAdapter(private val activity: Activity?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemType = 1
    private val progressType = 2
    private val footerType = 3

    /**
     * The cast needs a `StaggeredGridLayoutManager`; a null holder or any other params type fails
     * with an exception here.
     */
    private fun setFullSpan(holder: RecyclerView.ViewHolder?, fullSpan: Boolean) {
        val params = holder?.itemView?.layoutParams
        val sglp = params as StaggeredGridLayoutManager.LayoutParams
        sglp.isFullSpan = fullSpan
    }

    constructor(activity: Activity?, items: List<Item>) : this(activity) {
        this.items = items
    }

    var items = listOf<Item>()
    private var footerVisible = false

    public fun setFooterVisible(footerVisible: Boolean) {
        this.footerVisible = footerVisible
    }

    /**
     * Rebinds the trailing row only when it exists, so `getItemViewType` runs again and now
     * returns `footerType`. In that case `itemCount - 1` equals `items.size`.
     */
    public fun showFooter() {
        footerVisible = true
        if (items.size >= MarketplaceFragmentCycle.pageSize) {
            notifyItemChanged(itemCount - 1)
        }
    }


    public fun replaceItems(newItems: List<Item>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Only clears the flag and sends no notification, so a bound footer row keeps its look until
     * it is rebound.
     */
    public fun hideFooter() {
        footerVisible = false
    }


    /**
     * `prevCount` is read before concatenating, so the insert starts at the first new position.
     * For example, 20 existing plus 10 new notifies positions 20 to 29.
     */
    public fun appendItems(additionalItems: List<Item>) {
        var prevCount = items.size
        items += additionalItems
        notifyItemRangeInserted(prevCount, additionalItems.size)

    }

    public fun getActivity(): Activity? {
        return activity
    }

    /**
     * With a page size of 20, 15 items give 15 rows and 20 items give 21 rows, the last being the
     * trailing row.
     */
    override fun getItemCount(): Int {

        //weird logic, but problem is, that when the initial items are rendered, and there might be more items
        //if page size matches number of rendered items, there will be no way to load more of then
        if (items.size < MarketplaceFragmentCycle.pageSize) {
            return items.size
        } else {
            return items.size + 1
        }

    }

    override fun getItemViewType(position: Int): Int {

        // `position == items.size` can only occur when `getItemCount` added the extra row.
        if (items.size >= MarketplaceFragmentCycle.pageSize && position == items.size) {
            if (footerVisible) {
                return footerType
            } else {
                return progressType

            }
        }

        return itemType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Full span keeps the progress row alone across all columns below the grid.
        if (holder?.itemViewType == progressType) {
            setFullSpan(holder, true)
            return
        } else if (holder?.itemViewType == footerType) {
            val prog = holder as MarketplaceProgressHolder
            // The footer binding hides the progress bar and, unlike the progress type, does not
            // set full span.
            activity?.runOnUiThread(HideProgressTask(prog))
            return
        }

        var viewHolder = holder as MarketplaceViewHolder
        val item = items[position]

        viewHolder.getTitle().text = item.getItemName()
        // Clearing the bitmap stops a recycled holder from showing the previous item's picture
        // while the new one loads.
        viewHolder.getImage().setImageBitmap(null)
        // An item with an empty image list throws here.
        viewHolder.setTag(item.getItemImages()[0])

        //span grid

        val highlight = item.highlightContent
        // Every branch sets the span explicitly, because a recycled holder may still carry full
        // span from an earlier highlighted item.
        if (highlight != null) {

            val location = highlight["location"] as String

            if (location == "mp" || location == "all") {
                setFullSpan(viewHolder, true)
            } else {
                setFullSpan(viewHolder, false)
            }
        } else {
            setFullSpan(viewHolder, false)
        }

        // The URL comes from whichever key the thumbnail map yields first.
        val key = ArrayList(item.itemThumbnailLink.keys)[0]

        val imageUrl = item.itemThumbnailLink[key] as String

        // Measuring with UNSPECIFIED gives `measuredWidth` and `measuredHeight`, which size the
        // Glide request below.
        viewHolder.getContainer().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))



        // Posting delays the load until after the current layout pass.
        viewHolder.getImage().post(object : Runnable {
            override fun run() {

                Glide.with(getActivity()?.applicationContext)
                        .load(imageUrl)
                        .override(viewHolder.getContainer().measuredWidth, viewHolder.getContainer().measuredHeight)
                        .centerCrop()
                        .into(viewHolder.getImage())
            }
        })

        viewHolder.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // The two boolean extras tell the details screen which host activity opened it.
                getActivity()?.startActivity(Intent(getActivity(), ItemDetailsActivity::class.java)
                        .putExtra(ItemDetailsPresenter.EXTRA_USER_ITEM, item as Serializable)
                        .putExtra(ItemDetailsPresenter.EXTRA_MARKETPLACE, getActivity() is MainActivity)
                        .putExtra(ItemDetailsPresenter.EXTRA_FOREIGN_PROFILE, getActivity() is AmbassadorAndForeignProfileActivity))
            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var holder: RecyclerView.ViewHolder

        // The footer and progress types share one layout and holder class.
        if (viewType == footerType || viewType == progressType) {
            val v = LayoutInflater.from(parent!!.context).inflate(R.layout.marketplace_progress_indicator, parent, false)
            holder = MarketplaceProgressHolder(v)
        } else {
            val v = LayoutInflater.from(parent!!.context).inflate(R.layout.item_marketplace, parent, false)
            holder = MarketplaceViewHolder(v)
        }

        return holder
    }

    class HideProgressTask(val holder: MarketplaceProgressHolder) : java.lang.Runnable {
        override fun run() {
            holder.getProgressBar().visibility = View.GONE
        }

    }

}
