/*
 * Drives the marketplace screen for a MarketplaceFragment: it reads the saved search settings,
 * requests pages of items from KinveyService and shows them in a two-column staggered grid. The
 * search tags and the toolbar distance title are also set here. The first page is loaded when the
 * view is created, and scrolling loads later pages. A static flag lets other code ask for a full
 * reload on the next onResume. EventBus messages about offers and likes update the items the
 * adapter already holds. Registration on the bus happens in onStart and is undone in onDestroy.
 */
package com.dravelor.ui.view.lightcycle.marketplace

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.greenfrvr.hashtagview.HashtagView
import com.soundcloud.lightcycle.DefaultSupportFragmentLightCycle
import com.dravelor.R
import com.dravelor.api.ApiService
import com.dravelor.api.KinveyService
import com.dravelor.api.model.Item
import com.dravelor.ui.view.adapter.MarketplaceAdapter
import com.dravelor.ui.view.fragment.MarketplaceFragment
import com.dravelor.utils.CategoryList
import com.dravelor.utils.events.EventType
import com.dravelor.utils.events.MessageEvent
import com.dravelor.utils.prefs.TestUserPrefs
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Lifecycle hooks run in the fragment's order, so onViewCreated has set every lateinit view field
 * before onResume or loadItems use them.
 */
class MarketplaceFragmentCycle : DefaultSupportFragmentLightCycle<MarketplaceFragment>() {

    private lateinit var recycler: ShimmerRecyclerView
    private lateinit var adapter: MarketplaceAdapter
    private lateinit var scrollListener: EndlessScrollListener
    private lateinit var dummyView: View
    private lateinit var toolbarTitle: TextView
    private lateinit var hashtagView: HashtagView

    private var searchQuery: String? = null
    private var categoryIds: IntArray? = null
    private var location: DoubleArray? = null
    
    /**
     * A saved location is used only when both coordinates are present; otherwise the service's
     * current location is taken, which may itself be null.
     */
    private fun loadSearchSettings(fragment: MarketplaceFragment?) {
        var sharedPreferences = fragment?.activity?.getSharedPreferences("MarketplaceSettings", Context.MODE_PRIVATE)

        val latitude = sharedPreferences?.getString("MARKETPLACE_SEARCH_LOCATION_LAT", null)?.toDouble()
        val longitude = sharedPreferences?.getString("MARKETPLACE_SEARCH_LOCATION_LNG", null)?.toDouble()
        if (latitude != null && longitude != null) {
            this.location = doubleArrayOf(latitude, longitude)
        } else {
            this.location = KinveyService.getInstance().location
        }

        // Null or blank means no text filter; loadItems then shows no query tag.
        this.searchQuery = sharedPreferences?.getString("MARKETPLACE_SEARCH_QUERY", null)

        // A missing set gives null, which asks for all categories. An entry that is not an integer makes toInt throw.
        this.categoryIds = (sharedPreferences?.getStringSet("MARKETPLACE_SEARCH_CATEGORIES", null) ?: setOf<String>())
                .map(String::toInt)
                .toIntArray().takeIf { it.isNotEmpty() }
    }

    /**
     * Undoes the registration made in onStart, so events stop reaching this object once the
     * fragment is gone.
     */
    override fun onDestroy(fragment: MarketplaceFragment?) {
        EventBus.getDefault().unregister(this)
        super.onDestroy(fragment)
    }

    /**
     * Settings must be loaded before the first loadItems call, because that call reads the
     * location, categories and query fields.
     */
    override fun onViewCreated(host: MarketplaceFragment, view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(host, view, savedInstanceState)

        loadSearchSettings(host)

        dummyView = view!!.findViewById<View>(R.id.list_dummy)!!
        toolbarTitle = view!!.findViewById<TextView>(R.id.toolbar_title) as TextView
        hashtagView = view!!.findViewById<HashtagView>(R.id.marketplace_hashtags) as HashtagView

        recycler = view.findViewById<ShimmerRecyclerView>(R.id.content_recycler) as ShimmerRecyclerView
        recycler.setHasFixedSize(true)
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recycler.setLayoutManager(layoutManager)
        // The adapter starts empty and is filled by the first successful page.
        adapter = MarketplaceAdapter(host.activity, emptyList<Item>())
        recycler.setAdapter(adapter)

        // Each further page starts pageSize items after the previous one; the listener counts pages from 1
        scrollListener = EndlessScrollListener { page -> loadItems(location, categoryIds, searchQuery, host.activity!!, pageSize * (page - 1)) }
        // The shimmer placeholder covers the grid until the first page answers.
        recycler.showShimmerAdapter()
        loadItems(location, categoryIds, searchQuery, host.activity!!)
    }

    /**
     * EventBus rejects a second registration of the same subscriber, so the check lets onStart run
     * many times between create and destroy.
     */
    override fun onStart(fragment: MarketplaceFragment?) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        super.onStart(fragment)
    }

    override fun onResume(host: MarketplaceFragment?) {
        super.onResume(host)

        // Reloads only once per request, because the flag is cleared right after the fresh load is
        // started.
        if (isReloadNeeded && host != null) {
            loadSearchSettings(host)
            loadItems(location, categoryIds, searchQuery, host.activity!!)
            setReloadNeeded(false)
        }
    }

    /**
     * The arguments are stored into the fields below, so the scroll listener's later pages repeat
     * the same search with a growing skip.
     */
    fun loadItems(location: DoubleArray?, categoryIds: IntArray?, searchQuery: String?, activity: Activity, skip: Int = 0) {
        dummyView.visibility = View.GONE

        // A skip of 0 starts a new search, so the list and the hashtags are reset
        if (skip == 0) {
            // The listener is detached until the new first page arrives, so scrolling through old
            // results cannot request pages for the new search.
            recycler.removeOnScrollListener(scrollListener)
            scrollListener.reset()
            adapter.hideFooter()
            recycler.showShimmerAdapter()

            hashtagView.setData(emptyList<String>())
            hashtagView.removeAllViews()

            // Tags are shown only when there is a non-blank query or at least one category; the
            // query comes first, then one title per category id.
            if ((searchQuery != null && !searchQuery.isBlank()) || (categoryIds != null && categoryIds.isNotEmpty())) {
                val hashtags = ArrayList<String>()

                if (searchQuery != null && !searchQuery.isBlank()) {
                    hashtags.add(searchQuery)
                }

                if (categoryIds != null) {
                    for (category in categoryIds.map { CategoryList.getCategory(it) }) {
                        hashtags.add(category.title)
                    }
                }

                hashtagView.setData(hashtags)
                hashtagView.visibility = View.VISIBLE
            } else {
                hashtagView.visibility = View.GONE
            }
        }

        this.location = location
        this.categoryIds = categoryIds
        this.searchQuery = searchQuery

        // View changes go through runOnUiThread, because the callback may run off the main thread.
        val callback = object : ApiService.ItemsCallback {
            override fun onSuccess(items: List<Item>) {
                if (items.isEmpty()) {
                    Log.d("Marketplace", "no items")
                    // An empty later page leaves the grid as it is; only an empty first page shows
                    // the placeholder view.
                    if (skip == 0) {
                        activity.runOnUiThread {
                            recycler.hideShimmerAdapter()
                            dummyView.visibility = View.VISIBLE
                        }
                    }
                    // Marks the end of the results, so the listener stops asking for pages, and
                    // the footer is shown.
                    scrollListener.markExhausted()
                    adapter.showFooter()
                    return
                }

                scrollListener.advancePage()
                activity.runOnUiThread {
                    if (skip == 0) {
                        adapter.replaceItems(items)
                        recycler.scrollToPosition(0)
                        recycler.hideShimmerAdapter()
                        // The listener is attached only here, after a first page has arrived.
                        recycler.addOnScrollListener(scrollListener)
                    } else {
                        adapter.appendItems(items)
                    }

                    if (location != null) {
                        val results = FloatArray(1)
                        // The search location is latitude then longitude, while the item location
                        // is read last-then-first, so item arrays hold longitude first; the
                        // distance is measured to the last item of this page.
                        Location.distanceBetween(location.first(), location.last(), items.last().location.last(), items.last().location.first(), results)
                        // Metres are rounded up to whole kilometres: 2300 m gives 2.3, then 3.
                        toolbarTitle.text = "Angebote innerhalb ${Math.ceil(results.first() / 1000.toDouble()).toInt()} KM"
                    } else {
                        toolbarTitle.setText(R.string.marketplace_title)
                    }
                }
            }

            // Any failure ends paging; the placeholder and the toast appear only when the first
            // page fails.
            override fun onFailure(t: Throwable?) {
                scrollListener.markExhausted()
                adapter.showFooter()
                if (skip == 0) {
                    activity.runOnUiThread {
                        recycler.hideShimmerAdapter()
                        dummyView.visibility = View.VISIBLE

                        Toast.makeText(activity, "Marktplatz Artikel konnten nicht geladen werden", Toast.LENGTH_SHORT).show()
                        Log.d("Marketplace", "MP Failed: " + t?.message)
                    }
                }
            }
        }

        // The test-user flag is read from preferences on each request.
        KinveyService.getInstance().loadMarketPlaceItems(skip,
                pageSize,
                location,
                categoryIds,
                searchQuery,
                TestUserPrefs(activity).isTest,
                callback)
    }

    /**
     * Unknown event types fall through and are ignored; the liked case takes the id from the
     * event's item, the other two use itemId.
     */
    @Subscribe
    fun onMessageEvent(event: MessageEvent) {
        when {
            event.type == EventType.MADE_OFFER -> markItemOffered(event.itemId)
            event.type == EventType.LIKED_ITEM -> setItemLiked(event.item.id, true)
            event.type == EventType.DISLIKED_ITEM -> setItemLiked(event.itemId, false)
        }
    }

    /**
     * Sets the flag on the first item with a matching id, on a new thread; if no item matches,
     * nothing changes.
     */
    private fun markItemOffered(itemId: String) {
        Thread(Runnable {
            for (item in adapter.items) {
                if (item.id.equals(itemId)) {
                    item.isInDeals = true
                    break
                }
            }
        }).start()
    }

    /**
     * Works like markItemOffered, but sets the liked flag to the given value.
     */
    private fun setItemLiked(itemId: String, liked: Boolean) {
        Thread(Runnable {
            for (item in adapter.items) {
                if (item.id.equals(itemId)) {
                    item.isLiked = liked
                    break
                }
            }
        }).start()
    }

    companion object {
        /**
         * With 10 items per page, page 3 starts at skip 10 × 2 = 20.
         */
        val pageSize = 10

        // When set, the next onResume reloads the search settings and the items
        private var sIsReloadNeeded = false

        val isReloadNeeded: Boolean
            get() = sIsReloadNeeded

        /**
         * JvmStatic lets Java code call this as a plain static method on the class.
         */
        @JvmStatic
        fun setReloadNeeded(reloadNeeded: Boolean) {
            sIsReloadNeeded = reloadNeeded
        }
    }
}
