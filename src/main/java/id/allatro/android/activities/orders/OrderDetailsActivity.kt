/*
 * Shows one order read from Realm by its "id" intent extra, fills the screen's views from it and
 * keeps them current. onResume adds a Realm change listener that reruns setupUI and starts a
 * server sync. onPause removes the listeners again, so updates stop while the screen is paused.
 * syncDetails requests "orders/details" and writes the returned order into Realm inside a
 * transaction, which fires the listener and redraws the screen. The order's log list feeds the
 * nested RecyclerView adapter, and the click handlers open the dialer, an info dialog or the
 * pickup location screen.
 */
package id.allatro.android.activities.orders

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.JsonObject

import id.allatro.android.R
import id.allatro.android.activities.locations.PickupLocationDetailsActivity
import id.allatro.android.core.API
import id.allatro.android.core.DateUtils.Companion.dateAndTime
import id.allatro.android.core.DateUtils.Companion.getSimpleDateTime
import id.allatro.android.core.ExpiredInfoDialog
import id.allatro.android.core.LoadingDialog
import id.allatro.android.core.Utils
import id.allatro.android.core.Utils.addThousandSeparator
import id.allatro.android.models.Order
import id.allatro.android.models.OrderLog

import io.realm.Realm
import io.realm.RealmList

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_order_details.*

class OrderDetailsActivity : AppCompatActivity() {
    // Holds the pickup location's phone, assigned only by setupUI for expired orders and read by
    // phoneIconOnClick.
    var phone: String? = null
    lateinit var order: Order
    // Reassigned on every setupUI run; the adapter reads it for both count and rows.
    lateinit var logs: RealmList<OrderLog>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_details)

        // A missing extra defaults to id 0, and the !! requires that a matching order already
        // exists locally, otherwise onCreate throws.
        order = Order.get(intent.getIntExtra("id", 0))!!

        setupUI()

        // A pull starts the same sync as onResume; the spinner is switched off in the request
        // callback.
        allatroSwipeRefreshLayout.setOnRefreshListener {
            allatroSwipeRefreshLayout.isRefreshing = true
            syncDetails()
        }
    }

    override fun onPause() {
        super.onPause()
        order.removeAllChangeListeners()
    }

    override fun onResume() {
        super.onResume()

        // Fires after any committed Realm change to this order, including the write done by
        // syncDetails, so the screen redraws from the stored data.
        order.addChangeListener { order ->
            setupUI()
        }

        syncDetails()
    }

    private fun syncDetails() {
        // With no cached logs the first fetch blocks the screen with a dialog; later syncs run
        // with only the swipe spinner.
        val firstTime = order.logs.size == 0
        val loadingDialog = LoadingDialog(this)

        if (firstTime) {
            loadingDialog.show()
        }

        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)

        // The dialog and spinner are cleared before the response is examined, so both go away
        // whatever the outcome; the error parameter is not read here.
        API.createGetRequest(this, "orders/details", params)!!.setCallback {
            error, response ->

            if (firstTime) {
                Utils.dismissDialog(loadingDialog)
            }
            allatroSwipeRefreshLayout.isRefreshing = false

            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(jsonObject: JsonObject) {
                    // A Realm instance is opened and closed within each success callback rather
                    // than shared with the activity.
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        _ ->

                        val orderJSON = jsonObject.getAsJsonObject("order")
                        // Writing the order here is what triggers the change listener added in
                        // onResume.
                        Order.fromJSON(realm, orderJSON)
                    }
                    realm.close()
                }
            })
        }
    }

    private fun setupUI() {
        orderCodeTextView.text = order.code
        // Integer division: a price of 25000 gives 2 stamps, and any price under 10000 gives 0.
        stampsEarned.text = (order.price / 10000).toString()
        priceTextView.text = "Rp. ${addThousandSeparator(order.price)}"
        cashTextView.text = "(Rp. ${addThousandSeparator(order.cashInserted)})"
        balanceAddedTextView.text = "Rp. ${addThousandSeparator(order.balanceAdded)}"
        cashbackTextView.text = "Rp. ${addThousandSeparator(order.cashbackValue)}"


        // Exact comparisons with zero hide the cash row; any non-zero amount shows it.
        if (order.cashInserted == 0.0) {
            cashLayout.visibility = View.GONE
        } else {
            cashLayout.visibility = View.VISIBLE
        }

        if (order.cashbackValue == 0.0) {
            cashbackLayout.visibility = View.GONE
        } else {
            cashbackLayout.visibility = View.VISIBLE
        }

        // Post-paid orders hide stamps until COMPLETED; for other types this method leaves stamp
        // visibility untouched.
        if (order.type == Order.Type.POST_PAID.ordinal) {
            stampsEarnedLayout.visibility = View.GONE
            priceLabelTextView.text = "Harga Cucian"

            /* Post paid */
            if (order.status == Order.Status.COMPLETED.ordinal) {
                stampsEarnedLayout.visibility = View.VISIBLE
            }
        }

        // A zero price replaces the price and payment sections with the note.
        if (order.price == 0) {
            noteTextView.visibility = View.VISIBLE
            priceLayout.visibility = View.GONE
            paymentDetailLayout.visibility = View.GONE
        } else {
            noteTextView.visibility = View.GONE
            priceLayout.visibility = View.VISIBLE
            paymentDetailLayout.visibility = View.VISIBLE
        }


        if(order.balanceAdded == 0.0) {
            lineView.visibility = View.GONE
            balanceAddedLayout.visibility = View.GONE
        } else {
            balanceAddedLayout.visibility = View.VISIBLE
            lineView.visibility = View.VISIBLE
        }

        if(order.weight == 0.0) {
            weightTextView.visibility = View.GONE
        } else {
            weightTextView.visibility = View.VISIBLE
            weightTextView.text = " (${order.weight} Kg)"
        }


        if(order.balanceUsed == 0.0) {
            balanceUsedLayout.visibility = View.GONE
        } else {
            balanceUsedLayout.visibility = View.VISIBLE
            balanceUsedTextView.text = "(Rp. ${addThousandSeparator(order.balanceUsed)})"
        }

        // Statuses are compared by enum ordinal, so this branch covers every status declared
        // before EMPLOYEE_DROPOFF and depends on the enum's declaration order.
        if (order.status < Order.Status.EMPLOYEE_DROPOFF.ordinal) {
            pickupCodeLayout.visibility = View.GONE
            val c = Calendar.getInstance()
            c.time = order.dropoffTime
            c.add(Calendar.DATE,1)
            c.set(Calendar.HOUR_OF_DAY, 18)
            estimateTextViewLayout.visibility = View.VISIBLE
            pickupCodeLayout.visibility = View.GONE
            // These statuses require estimatedCompletionTime to be set, otherwise the !! throws.
            completionTimeTextView.text = dateAndTime(order.estimatedCompletionTime!!)

        } else {
            if (order.status == Order.Status.EMPLOYEE_DROPOFF.ordinal) {
                estimateTextViewLayout.visibility = View.GONE
                pickupCodeLayout.visibility = View.VISIBLE
                // At EMPLOYEE_DROPOFF the locker PIN is shown, which requires a pickup locker on
                // the order.
                pickupCodeTextView.text = order.pickupLocker!!.pin
            } else {
                // Every status after EMPLOYEE_DROPOFF hides the whole pickup info block.
                infoPickupLayout.visibility = View.GONE
            }
        }


        /* Expired orders show the pickup location instead of the drop-off location */
        if (order.status == Order.Status.EXPIRED.ordinal) {
            locationTextView.visibility = View.GONE
            locationLayout.visibility = View.VISIBLE
            pickupExpiredTextView.visibility = View.VISIBLE
            // Expired orders require pickupLocation, while the other branch requires location;
            // either missing throws.
            pickupLocationTextView.text = order.pickupLocation!!.name
            pickupLocationLayout.visibility = View.VISIBLE
            pickupLocationAddress.text = order.pickupLocation!!.address
            phone = order.pickupLocation!!.phone


            // An empty or null phone hides both the number and the dial icon, so the dial handler
            // is not reachable for it.
            if (phone.isNullOrEmpty()) {
                pickupLocationPhone.visibility = View.GONE
                phoneIcon.visibility = View.GONE

            } else {
                phoneIcon.visibility = View.VISIBLE
                pickupLocationPhone.visibility = View.VISIBLE
                pickupLocationPhone.text = phone
            }

        } else {
            locationLayout.visibility = View.GONE
            locationTextView.visibility = View.VISIBLE
            locationTextView.text = order.location!!.name
            pickupLocationLayout.visibility = View.GONE
            pickupExpiredTextView.visibility = View.GONE
        }


        // setupUI reruns on every change, so the icons are reset to inactive first and then raised
        // by the checks below.
        orderProcessingIcon.setImageResource(R.mipmap.ic_order_processing_inactive)
        employeeDropoffIcon.setImageResource(R.mipmap.ic_employee_dropoff_inactive)
        customerPickupIcon.setImageResource(R.mipmap.ic_completed_inactive)

        if (order.status == Order.Status.COMPLETED.ordinal) {
            customerPickupIcon.setImageResource(R.mipmap.ic_completed)
        }

        // The >= checks activate every stage whose status ordinal has been reached, again
        // depending on enum order.
        if (order.status >= Order.Status.EMPLOYEE_DROPOFF.ordinal) {
            employeeDropoffIcon.setImageResource(R.mipmap.ic_employee_dropoff)
        }

        if (order.status >= Order.Status.EMPLOYEE_PICKUP.ordinal) {
            orderProcessingIcon.setImageResource(R.mipmap.ic_order_processing)
        }


        logs = order.logs
        // A new adapter is created on each redraw, so the list reflects the current logs without
        // change notifications.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Balance history is hidden when either balance is -1.0 or both are zero; e.g. 0.0 and
        // 5000.0 still show it.
        if(order.startingBalance == -1.0 ||order.endingBalance == -1.0 || (order.startingBalance == 0.0 && order.endingBalance == 0.0)) {
            viewBalance.visibility = View.GONE
            balanceInfoTextView.visibility = View.GONE
            balanceHistoryLayout.visibility = View.GONE
        } else {
            viewBalance.visibility = View.VISIBLE
            balanceInfoTextView.visibility = View.VISIBLE
            balanceHistoryLayout.visibility = View.VISIBLE
            startingBalance.text = "Rp. ${addThousandSeparator(order.startingBalance)}"
            endingBalance.text = "Rp. ${addThousandSeparator(order.endingBalance)}"
        }

    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewAdapter.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.order_log_item, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerViewAdapter.ViewHolder, position: Int) {
            // The list's element type allows null, and both the item and its created date are
            // forced non-null here.
            val item = logs[position]

            holder.createdTextView.text = getSimpleDateTime(item!!.created!!)
            holder.statusTextView.text = item.getStatusDisplay()
        }

        override fun getItemCount(): Int {
            return logs.size
        }

        /**
         * Inner so that it belongs to the adapter; it looks up the row's two text views once, at
         * inflation.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var createdTextView: TextView
            var statusTextView: TextView

            init {
                createdTextView = view.findViewById<TextView>(R.id.created)
                statusTextView = view.findViewById<TextView>(R.id.status)
            }
        }
    }

    // Each handler takes a single View, the form needed for a click handler named in a layout's
    // onClick attribute.
    fun closeIconOnClick(view: View) {
        finish()
    }

    fun orderExpiredOnClick(view: View) {
        val dialog = ExpiredInfoDialog()
        dialog.show(supportFragmentManager, dialog.tag)
    }

    fun phoneIconOnClick(view: View) {
        // ACTION_DIAL only opens the dialer with the number filled in and places no call itself.
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.setData(Uri.parse("tel:$phone"))
        startActivity(callIntent)
    }

    fun locationIconOnClick(view: View) {
        val intent = Intent(this, PickupLocationDetailsActivity::class.java)
        // Passes the pickup location's id under the same "id" key; pickupLocation must be non-null
        // here.
        intent.putExtra("id", order.pickupLocation!!.id)
        startActivity(intent)
    }

}
