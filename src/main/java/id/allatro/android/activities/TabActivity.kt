/*
 * Hosts the bottom-navigation tabs. For the order, location and settings tabs it swaps a new
 * fragment into the content container, and for any other item it launches QRcodeActivity.
 * lastMenuItem records the last tab that is not the QR tab, so onResume can rebuild that tab,
 * which also restores the previous tab after the QR screen closes.
 */
package id.allatro.android.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import id.allatro.android.R
import id.allatro.android.activities.locations.LocationIndexFragment
import id.allatro.android.activities.orders.OrderIndexFragment
import id.allatro.android.core.BottomNavigationViewHelper
import kotlinx.android.synthetic.main.activity_tab.*

class TabActivity : AppCompatActivity() {
    var lastMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab)

        // When the launching intent sets showHowTo, HowToActivity opens on top of the tabs.
        val isShowHowTo = intent.getBooleanExtra("showHowTo", false)
        if (isShowHowTo) {
            val howToIntent = Intent(this, HowToActivity::class.java)
            startActivity(howToIntent)
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                setupUI(menuItem)
                // Returning false leaves selection to setupUI, which checks the item itself.
                return false
            }

        })

        // Assigning the id runs the listener set above, so the order tab's fragment loads at
        // start; the listener must be set before this line.
        bottomNavigationView.selectedItemId = R.id.order_tab

        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView)
    }

    override fun onResume() {
        super.onResume()
        // The QR tab is skipped so that resuming does not reopen the QR screen. On the first
        // resume after onCreate, this replaces the order fragment a second time.
        if (lastMenuItem != null) {
            if (lastMenuItem!!.itemId != R.id.qrcode_tab) {
                setupUI(lastMenuItem!!)
            }
        }
    }

    fun setupUI(menuItem : MenuItem) {
        val fragment: Fragment? = when (menuItem.itemId) {
            R.id.order_tab -> OrderIndexFragment()
            R.id.location_tab -> LocationIndexFragment()
            R.id.settings_tab -> SettingsFragment()
            else -> null
        }

        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.content, fragment)
            // commitAllowingStateLoss avoids an exception when the swap happens after state has
            // been saved, at the cost of the change possibly being lost on restore.
            transaction.commitAllowingStateLoss()
        } else {
            val qrcodeIntent = Intent(this, QRcodeActivity::class.java)
            startActivity(qrcodeIntent)
        }

        if (menuItem.itemId != R.id.qrcode_tab) {
            lastMenuItem = menuItem
        }
        menuItem.isChecked = true
    }
}
