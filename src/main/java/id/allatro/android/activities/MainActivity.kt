/*
 * Hosts the main screen, with one content container whose fragment is swapped by three tab
 * handlers and a fourth handler that opens the profile screen as its own activity. onCreate shows
 * HomeFragment first. Each tab handler builds a new fragment, swaps it in through setFragment,
 * then marks its own icon active and the other two inactive. The View parameter on each handler
 * fits the signature used for onClick bindings in layouts.
 */
package id.allatro.android.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import id.allatro.android.R
import id.allatro.android.activities.auth.ProfileActivity
import id.allatro.android.activities.locations.LocationIndexFragment
import id.allatro.android.activities.orders.OrderIndexFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitvity_main)
        // Runs on every creation, including recreation with saved state, so a new HomeFragment
        // replaces whatever the fragment manager restored.
        setFragment(HomeFragment())
    }

    /**
     * replace removes the fragment currently in R.id.content. No back-stack entry is added, so
     * Back leaves the activity instead of returning to the previous tab.
     */
    fun setFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content, fragment)
        fragmentTransaction.commit()
    }


    /**
     * A new instance is made on every tap, so an earlier tab's fragment state is not kept when
     * switching back.
     */
    fun locationButtonOnClick(view: View) {
        val locationFragment = LocationIndexFragment()
        setFragment(locationFragment)
        (findViewById(R.id.icon_location) as ImageView).setImageResource(R.drawable.ic_tab_location_active)
        (findViewById(R.id.icon_orders) as ImageView).setImageResource(R.drawable.ic_tab_order_inactive)
        (findViewById(R.id.icon_home) as ImageView).setImageResource(R.drawable.ic_tab_barcode_inactive)
    }

    fun homeButtonOnClick(view: View){
        val homeFragment = HomeFragment()
        setFragment(homeFragment)
        (findViewById(R.id.icon_home) as ImageView).setImageResource(R.drawable.ic_tab_barcode_active)
        (findViewById(R.id.icon_location) as ImageView).setImageResource(R.drawable.ic_tab_location_inactive)
        (findViewById(R.id.icon_orders) as ImageView).setImageResource(R.drawable.ic_tab_order_inactive)

    }

    fun orderButtonOnClick(view: View){
        val orderFragment = OrderIndexFragment()
        setFragment(orderFragment)
        (findViewById(R.id.icon_orders) as ImageView).setImageResource(R.drawable.ic_tab_order_active)
        (findViewById(R.id.icon_location) as ImageView).setImageResource(R.drawable.ic_tab_location_inactive)
        (findViewById(R.id.icon_home) as ImageView).setImageResource(R.drawable.ic_tab_barcode_inactive)

    }

    fun profileButtonOnClick(view: View){
        // The profile opens on top of this activity, so the current tab and its icons stay
        // unchanged on return.
        startActivity(Intent(this, ProfileActivity::class.java))
    }

}
