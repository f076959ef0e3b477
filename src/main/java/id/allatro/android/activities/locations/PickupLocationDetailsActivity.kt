/*
 * Shows one pickup location, looked up by the id extra, and centres a map on it with a marker when
 * it has coordinates. Name, address and phone fill the text views first. The coordinate check then
 * either hides the map area or asks the map fragment for its map. The camera and marker are set
 * later, in the async ready callback.
 */
package id.allatro.android.activities.locations

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import id.allatro.android.R
import id.allatro.android.activities.TouchEnabledMapFragment
import id.allatro.android.models.PickupLocation

/**
 * Reuses the location details layout; its status line shows the phone.
 */
class PickupLocationDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_details)
        // An id extra that is absent reads as 0.
        val location = PickupLocation.get(intent.getIntExtra("id", 0))!!
        findViewById<TextView>(R.id.nameTextView).text = location.name
        findViewById<TextView>(R.id.addressTextView).text = location.address
        findViewById<TextView>(R.id.statusTextView).text = location.phone

        // A latitude or longitude of exactly zero counts as having no position. The map area is
        // hidden and no map is requested.
        if (location.lat == 0.0 || location.long == 0.0) {
            findViewById<RelativeLayout>(R.id.mapLayout).visibility = View.GONE
            return
        }
        val coordinate = LatLng(location.lat!!, location.long!!)
        // The map is a platform fragment declared in the layout, so it is found through
        // fragmentManager and not the support manager.
        val mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
        mapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap?) {
                map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 15f))
                map.addMarker(MarkerOptions().position(coordinate))
            }
        })
    }

    /**
     * The unused view parameter gives this method the shape that a layout onClick handler needs.
     */
    fun backButtonOnClick(view: View) {
        finish()
    }
}
