/*
 * Lists the active stored Locations sorted by name and opens `LocationDetailsActivity` for the row
 * that is tapped. `onAttach` must run before `onCreateView`, because it sets `fragmentContext`,
 * which every other method uses. On view creation a live Realm query fills `locations`. When that
 * query is empty, or `Sync.isNeeded` reports the "locations" key as due, a remote sync runs. A
 * successful sync writes the received array and the sync time in one transaction and then attaches
 * a fresh adapter to the list.
 */
package id.allatro.android.activities.locations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import id.allatro.android.R
import id.allatro.android.activities.HowToActivity
import id.allatro.android.core.API
import id.allatro.android.core.LoadingDialog
import id.allatro.android.core.Sync
import id.allatro.android.core.Utils
import id.allatro.android.models.Location

import io.realm.Realm
import io.realm.RealmResults

class LocationIndexFragment: Fragment(){
    lateinit var recyclerView: RecyclerView
    lateinit var locations: RealmResults<Location>
    lateinit var fragmentContext: Context

    /**
     * Key under which `Sync` records and checks the last sync time for locations.
     */
    val key = "locations"

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_location_index, container, false)

        // Prepare recyclerView
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)

        view.findViewById<ImageView>(R.id.how_to_icon).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val howToActivity = Intent(fragmentContext, HowToActivity::class.java)
                startActivity(howToActivity)
            }
        })

        // This query runs on the default Realm instance, and only rows with `isActive` true are
        // kept.
        locations = Realm.getDefaultInstance()
                .where(Location::class.java)
                .equalTo("isActive", true)
                .sort("name").findAll()

        // `or` is the non-short-circuit operator, so `Sync.isNeeded` is called even when the list
        // is empty.
        val shouldSync = (locations.size == 0) or Sync.isNeeded(fragmentContext, key, 60)
        if (shouldSync) syncLocations()
        // Runs whether or not a sync started, so any cached rows show at once.
        setupUI()

        return view
    }


    fun setupUI(){
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(fragmentContext)
    }

    fun syncLocations(){
        // The blocking dialog appears only on a first load with no cached rows; a background
        // refresh of an existing list shows none.
        val shouldShowLoadingDialog = locations.size == 0
        val dialog = LoadingDialog(fragmentContext)
        if(shouldShowLoadingDialog) {
            dialog.show()
        }

        // Fetch locations from remote
        val params = API.getJSONParams(fragmentContext)
        val future = API.createGetRequest(fragmentContext, "locations/index", params)
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The dialog is dismissed on every completion, before the response is checked, so
                // a failed request does not leave it on screen.
                if(shouldShowLoadingDialog) Utils.dismissDialog(dialog)
                API.handleIonResponse(fragmentContext, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(transactionRealm: Realm?) {
                                Location.fromJSONArray(realm, response.getAsJsonArray("locations"))
                                // Recording the sync time in the same transaction as the data ties
                                // the timestamp to a successful write.
                                Sync.setSyncTime(fragmentContext, key)
                            }
                        })
                        realm.close()
                        // Attaches a new adapter so the list is rebound from `locations`, which by
                        // then includes the synced rows.
                        setupUI()
                    }
                })
            }
        })
    }

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.location_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val location = locations[position]
            holder.nameTextView.text = location.name
            holder.id = location.id
        }

        override fun getItemCount(): Int { return locations.size }

        inner class ViewHolder (v: View): RecyclerView.ViewHolder(v), View.OnClickListener{
            /**
             * Set in `onBindViewHolder`; it starts at 0, the same default
             * `LocationDetailsActivity` uses for a missing extra.
             */
            var id = 0
            var nameTextView: TextView = v.findViewById(R.id.name)
            init{ v.setOnClickListener(this) }
            override fun onClick(view: View) {
                val intent = Intent(fragmentContext, LocationDetailsActivity::class.java)
                // Sent under the "id" key, which `LocationDetailsActivity` reads to look up the
                // Location.
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The `!!` throws if the framework passes a null context.
        fragmentContext = context!!
    }
}
