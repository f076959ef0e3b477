/*
 * Shows the user's orders as one scrolling list, with active orders grouped above finished ones,
 * or an empty screen with a looping video when there are none. onCreateView binds the views and
 * builds the list from the local Realm store through setupUI. It also calls syncOrder when
 * Sync.isNeeded reports that the "orders" key is due, and again on every pull to refresh.
 * syncOrder fetches the order index, writes the orders into Realm, records the sync time and then
 * calls setupUI again. The adapter reads the shared items list by position, so setupUI replaces
 * that list and attaches a fresh adapter in the same call. fragmentContext is set in onAttach,
 * which runs before onCreateView.
 */
package id.allatro.android.activities.orders

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import com.google.gson.JsonObject

import id.allatro.android.R
import id.allatro.android.activities.HowToActivity
import id.allatro.android.activities.TabActivity
import id.allatro.android.core.API
import id.allatro.android.core.DateUtils
import id.allatro.android.core.LoadingDialog
import id.allatro.android.core.RealmHelper
import id.allatro.android.core.Sync
import id.allatro.android.core.Utils
import id.allatro.android.core.AllatroSwipeRefreshLayout
import id.allatro.android.models.Order

import io.realm.Realm
import io.realm.Sort

import java.util.ArrayList

class OrderIndexFragment : Fragment() {

    /**
     * Sync key, used both to ask whether a refresh is due and to store the time of the last
     * successful one.
     */
    val key = "orders"

    /**
     * View type codes returned by getItemViewType: ACTIVE_ORDER and COMPLETED_ORDER mark the two
     * section headers, ITEM marks an order row.
     */
    val ACTIVE_ORDER = 1
    val COMPLETED_ORDER = 2
    val ITEM = 3

    /**
     * A header carries a title and a null order, while an order row carries an order and a null
     * title. setupUI always sets type, and getItemViewType force-unwraps it.
     */
    inner class Item(val title: String?, val order: Order?, val type: Int?)

    lateinit var recyclerView: RecyclerView
    lateinit var allatroSwipeRefreshLayout: AllatroSwipeRefreshLayout
    /**
     * Stays null until the video is paused while playing. It is never cleared afterwards, so every
     * later onResume seeks to it and restarts playback.
     */
    var stopPosition: Int? = null
    lateinit var videoView: VideoView
    lateinit var placeholderVideo: ImageView

    lateinit var items: ArrayList<Item>
    lateinit var emptyLayout: NestedScrollView
    lateinit var videoLayout: RelativeLayout

    lateinit var fragmentContext: Context

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_order_index, container, false)

        recyclerView = view.findViewById(R.id.recycler_view) as RecyclerView
        allatroSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as AllatroSwipeRefreshLayout
        emptyLayout = view.findViewById(R.id.empty_layout) as NestedScrollView
        videoView = view.findViewById(R.id.videoView) as VideoView

        placeholderVideo = view.findViewById(R.id.placeholderVideo) as ImageView
        videoLayout = view.findViewById(R.id.videoLayout) as RelativeLayout

        // Size the video area to a 16:9 ratio once its width is known
        videoLayout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                videoLayout.viewTreeObserver.removeOnPreDrawListener(this)
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.height = Math.round(videoLayout.width * 0.5625f)
                videoLayout.layoutParams = layoutParams
                return false
            }
        })

        view.findViewById<TextView>(R.id.search_location_button).setOnClickListener {
            // Assumes the host is a TabActivity and switches its bottom navigation to the location
            // tab.
            val bottomNavigationView = (fragmentContext as TabActivity).findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            bottomNavigationView.selectedItemId = R.id.location_tab
        }

        view.findViewById<TextView>(R.id.info_button).setOnClickListener {
            startActivity(Intent(fragmentContext, HowToActivity::class.java))
        }

        // The video URI is only set in setupUI's empty-list branch, so tapping the placeholder
        // plays it only in that state.
        placeholderVideo.setOnClickListener {
            placeholderVideo.visibility = View.GONE
            videoView.start()
        }

        setupUI()

        // Skips the network call when the last recorded sync for this key is recent enough by
        // Sync's threshold of 60.
        if (Sync.isNeeded(fragmentContext, key, 60))
            syncOrder()

        allatroSwipeRefreshLayout.setOnRefreshListener {
            allatroSwipeRefreshLayout.isRefreshing = true
            syncOrder()
        }

        return view
    }

    override fun onPause() {
        super.onPause()

        // Records a position only if the video was actually playing, so onResume does not start a
        // video the user never played.
        if (videoView.isPlaying) {
            stopPosition = videoView.currentPosition
            videoView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (stopPosition != null) {
            videoView.seekTo(stopPosition!!)
            placeholderVideo.visibility = View.GONE
            videoView.start()
        }
    }

    fun setupUI() {
        // Starts from a fresh list on each call, which is why the adapter is recreated at the end.
        items = ArrayList<Item>()

        // Active means any status other than COMPLETED or CANCELED, with the newest dropoffTime
        // first. The second query below takes exactly the complement, so each stored order appears
        // once.
        val activeOrders = Realm.getDefaultInstance().where(Order::class.java).not().`in`("status", arrayOf(Order.Status.COMPLETED.ordinal, Order.Status.CANCELED.ordinal)).sort("dropoffTime", Sort.DESCENDING).findAll()

        if (activeOrders.size > 0) {
            items.add(Item("ORDER", null, ACTIVE_ORDER))

            for (order in activeOrders) {
                items.add(Item(null, order, ITEM))
            }
        }

        val completedOrders = Realm.getDefaultInstance().where(Order::class.java).`in`("status", arrayOf(Order.Status.COMPLETED.ordinal, Order.Status.CANCELED.ordinal)).sort("dropoffTime", Sort.DESCENDING).findAll()

        if (completedOrders.size > 0) {
            items.add(Item("SELESAI", null, COMPLETED_ORDER))

            for (order in completedOrders) {
                items.add(Item(null, order, ITEM))
            }
        }

        // With no orders, the list is hidden and the empty layout shows instead. The video is only
        // prepared here and set to loop once ready; it does not start until a tap or a resume.
        if (activeOrders.size == 0 && completedOrders.size == 0) {
            emptyLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE

            videoView.setVideoURI(Uri.parse(API.BASE_URL + "/static/zap_video.mp4"))
            videoView.setOnPreparedListener { mediaPlayer -> mediaPlayer.isLooping = true }
        } else {
            emptyLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

            recyclerView.adapter = RecyclerViewAdapter()
            recyclerView.layoutManager = LinearLayoutManager(fragmentContext)
        }
    }

    fun syncOrder() {
        // The blocking dialog is shown only when the list is empty, as on a first load. Otherwise
        // the swipe spinner is the only indicator. The flag is captured so the callback dismisses
        // only a dialog it actually showed.
        val showDialog = items.size == 0
        val dialog = LoadingDialog(fragmentContext)

        if (showDialog)
            dialog.show()

        val future = API.createGetRequest(fragmentContext, "orders/index", API.getJSONParams(fragmentContext))

        // The exception argument is not read here; API.handleIonResponse decides from the result
        // whether onSuccess runs.
        future!!.setCallback { e, result ->

            if (showDialog)
                Utils.dismissDialog(dialog)

            // The spinner is stopped before the response is handled, so it clears on failure as
            // well as on success.
            allatroSwipeRefreshLayout.isRefreshing = false

            API.handleIonResponse(fragmentContext, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()

                    // Order creation, cleanup and the sync timestamp all run inside one Realm
                    // transaction.
                    realm.executeTransaction {

                        // create orders
                        val orders = Order.fromJSONArray(realm, response.getAsJsonArray("orders"))

                        // Cleanup receives the codes of all returned orders, but only when at
                        // least one came back. An empty response leaves the stored orders as they
                        // were.
                        if (orders.size != 0) {
                            val codes = ArrayList<String>()

                            for (order in orders)
                                codes.add(order.code!!)

                            RealmHelper().cleanUpOrders(codes.toTypedArray(), realm)
                        }

                        Sync.setSyncTime(fragmentContext, key)
                    }
                    realm.close()

                    // The list is rebuilt from Realm after the transaction commits, so it shows
                    // what the server returned.
                    setupUI()
                }
            })
        }
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Colors are resolved once per adapter instead of once per bind.
         */
        val softGray: Int
        val darkGray: Int

        init {
            softGray = ContextCompat.getColor(fragmentContext, R.color.soft_gray)
            darkGray = ContextCompat.getColor(fragmentContext, R.color.colorPrimaryDark)
        }

        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var codeTextView: TextView
            var statusTextView: TextView
            var statusImageView: ImageView
            /**
             * Set in onBindViewHolder and sent as the "id" extra when the row is tapped.
             */
            var id: Int = 0

            override fun onClick(view: View) {
                val intent = Intent(fragmentContext, OrderDetailsActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }

            init {
                codeTextView = view.findViewById(R.id.code)
                statusTextView = view.findViewById(R.id.status)
                statusImageView = view.findViewById(R.id.imageStatus)

                view.setOnClickListener(this)
            }
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var nameTextView: TextView

            init {
                nameTextView = view.findViewById(R.id.name)
            }
        }


        /**
         * Any type other than ITEM, meaning either header code, gets the header layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == ITEM) {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.order_item, parent, false)

                return ItemViewHolder(itemView)
            } else {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.header_item, parent, false)

                return HeaderViewHolder(itemView)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type!!
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val type = holder.itemViewType

            val item = items[position]

            if (type == ACTIVE_ORDER || type == COMPLETED_ORDER) {
                val headerViewHolder = holder as HeaderViewHolder

                headerViewHolder.nameTextView.text = item.title

                // The active-orders header is drawn larger, at 34 against 24.
                if (type == ACTIVE_ORDER)
                    headerViewHolder.nameTextView.setTextSize(34f)
                else
                    headerViewHolder.nameTextView.setTextSize(24f)

            } else {
                val itemViewHolder = holder as ItemViewHolder

                val order = item.order

                itemViewHolder.id = order!!.id
                itemViewHolder.codeTextView.text = order.code

                // Code and status start as dark gray because holders are recycled. The completed
                // and canceled branches turn the code soft gray, and a reused holder would
                // otherwise keep that color.
                itemViewHolder.codeTextView.setTextColor(darkGray)
                itemViewHolder.statusTextView.text = Html.fromHtml(order.statusDisplay)
                // CUSTOMER_DROPOFF and EMPLOYEE_PICKUP share the yellow processing icon,
                // EMPLOYEE_DROPOFF shows green, and EXPIRED shows red.
                if (order.status == Order.Status.CUSTOMER_DROPOFF.ordinal || order.status == Order.Status.EMPLOYEE_PICKUP.ordinal) {
                    itemViewHolder.statusTextView.setTextColor(darkGray)
                    itemViewHolder.statusImageView.setImageResource(R.mipmap.ic_order_processing_yellow)
                } else if (order.status == Order.Status.EMPLOYEE_DROPOFF.ordinal) {
                    itemViewHolder.statusTextView.setTextColor(ContextCompat.getColor(fragmentContext, R.color.medium_green))
                    itemViewHolder.statusImageView.setImageResource(R.mipmap.ready_pickup_icon)
                } else if (order.status == Order.Status.EXPIRED.ordinal) {
                    itemViewHolder.statusTextView.setTextColor(ContextCompat.getColor(fragmentContext, R.color.red))
                    itemViewHolder.statusImageView.setImageResource(R.mipmap.order_expired_icon)
                } else if (order.status == Order.Status.COMPLETED.ordinal) {
                    itemViewHolder.statusTextView.setTextColor(softGray)
                    itemViewHolder.statusImageView.setImageResource(R.mipmap.order_completed_icon)
                    itemViewHolder.codeTextView.setTextColor(softGray)
                    // For completed orders, the text from statusDisplay is replaced with "Selesai"
                    // plus the formatted pickupTime, which is force-unwrapped and so must be set.
                    itemViewHolder.statusTextView.text = "Selesai " + DateUtils.getSimpleDateTime(order.pickupTime!!)
                }
                else if (order.status == Order.Status.CANCELED.ordinal) {
                    itemViewHolder.statusTextView.setTextColor(softGray)
                    itemViewHolder.statusImageView.setImageResource(R.mipmap.order_completed_icon)
                    itemViewHolder.codeTextView.setTextColor(softGray)
                    // Canceled rows look like completed ones but show a fixed label with no time.
                    itemViewHolder.statusTextView.text = "Batal"
                }

            }
        }

        override fun getItemCount(): Int {
            return items.size
        }


    }

    /**
     * The context is stored here because views and listeners later use fragmentContext rather than
     * calling getContext.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        fragmentContext = context!!
    }

}
