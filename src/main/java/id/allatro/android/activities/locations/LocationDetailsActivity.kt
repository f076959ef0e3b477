/*
 * Shows one stored Location by the id passed in the intent: its name, address, status text and,
 * when it has coordinates, a map marker. The screen is first filled from the local Realm copy, and
 * then a "locations/details" request runs; on success the response is written to Realm, `location`
 * is replaced with the result and `setupUI` runs again. The map goes through two callbacks in
 * turn. `onMapReady` stores `googleMap` and registers this activity, and only then can
 * `onMapLoaded` place the marker and zoom in.
 */
package id.allatro.android.activities.locations

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import id.allatro.android.R
import id.allatro.android.activities.TouchEnabledMapFragment
import id.allatro.android.core.API
import id.allatro.android.core.Utils
import id.allatro.android.models.Location

import io.realm.Realm

class LocationDetailsActivity: AppCompatActivity(), GoogleMap.OnMapLoadedCallback {
    /**
     * Set in `onCreate` from local storage and replaced after a successful remote fetch; `setupUI`
     * and `onMapLoaded` read whichever value is current at the time they run.
     */
    lateinit var location: Location
    /**
     * Null until `onMapReady` runs; it is never assigned when the map layout is hidden.
     */
    var googleMap: GoogleMap? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_details)
        // The id defaults to 0 when the extra is absent, and the `!!` on the next line throws if
        // no stored Location matches the id.
        val locationId = intent.getIntExtra("id", 0)
        location = Location.get(locationId)!!
        // Fills the views from cached data right away, so the screen is not blank while the
        // network request runs.
        setupUI()

        // Setup map fragment if location has lat & long attributes
        if (location.lat == 0.0 || location.long == 0.0)
        {
            // A zero latitude or longitude counts as having no position: the map is hidden, and
            // the remote details fetch below still runs.
            val mapLayout = findViewById<RelativeLayout>(R.id.mapLayout)
            mapLayout.visibility = View.GONE
        } else {
            val mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
            mapFragment.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(map: GoogleMap?) {
                    // The camera starts at a fixed coordinate at zoom 10. Because `googleMap` is
                    // assigned before the loaded callback is registered, the `!!` uses in
                    // `onMapLoaded` find it set.
                    googleMap = map!!
                    googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            LatLng(-6.1752960,106.827088), 10f))
                    googleMap!!.setOnMapLoadedCallback(this@LocationDetailsActivity)
                }
            })
            mapFragment.setListener(object: TouchEnabledMapFragment.OnTouchListener {
                // Stops the enclosing scroll view from intercepting touches, so drags on the map
                // move the map and not the page.
                override fun onTouch() {
                    (findViewById<NestedScrollView>(R.id.nestedScrollView))
                            .requestDisallowInterceptTouchEvent(true)
                }
            })
        }

        // Fetch details from remote
        val params = API.getJSONParams(this)
        params.addProperty("id", location.id)
        val future = API.createGetRequest(this, "locations/details", params)
        // The raw exception is not read here; `API.handleIonResponse` gets the response and calls
        // `onSuccess` with the parsed body.
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                API.handleIonResponse(this@LocationDetailsActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(transactionRealm: Realm?) {
                                // Swaps `location` for the object that `fromJSON` returns inside
                                // the write transaction, and the `setupUI` call after `close`
                                // shows the updated fields.
                                location = Location.fromJSON(
                                        realm, response.getAsJsonObject("location"))
                            }
                        })
                        realm.close()
                        setupUI()
                    }
                })
            }
        })
    }

    fun setupUI(){
        findViewById<TextView>(R.id.nameTextView).text = location.name
        findViewById<TextView>(R.id.addressTextView).text = location.address
        // Status is stored as an int and compared with enum ordinals; any value other than FULL or
        // RUNNING_LOW shows the available text.
        if(location.status == Location.Status.FULL.ordinal){
            findViewById<TextView>(R.id.statusTextView).text = "Loker Penuh"
        }else if(location.status == Location.Status.RUNNING_LOW.ordinal){
            findViewById<TextView>(R.id.statusTextView).text = "Loker Hampir Penuh"
        }else{
            findViewById<TextView>(R.id.statusTextView).text = "Loker Tersedia"
        }
    }

    override fun onMapLoaded() {
        val icon: Bitmap
        // Uses the same three-way status choice as `setupUI` to pick the marker icon.
        if(location.status == Location.Status.FULL.ordinal){
            icon = Utils.bitmapFromVector(this, R.drawable.ic_locker_is_full)
        }else if(location.status == Location.Status.RUNNING_LOW.ordinal){
            icon = Utils.bitmapFromVector(this, R.drawable.ic_locker_running_low)
        }else{
            icon = Utils.bitmapFromVector(this, R.drawable.ic_available_locker)
        }
        val markerOptions = MarkerOptions()
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon))
        // Uses the current `location`, which may already hold the remote version; the camera then
        // animates from the zoom 10 start to zoom 15 on this point.
        val coordinate = LatLng(location.lat!!, location.long!!)
        googleMap!!.addMarker(markerOptions.position(coordinate))
        googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 15f))
    }

    fun backButtonOnClick(view: View){
        finish()
    }
}
