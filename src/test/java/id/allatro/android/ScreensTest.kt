/*
 * Covers the remaining screens: the locations list and details, the QR code, the two web pages and
 * the tutorial pager. Each test launches an activity, waits for its asynchronous load, then
 * compares visible texts, map state or the loaded URL. The helpers store one location from JSON
 * into Realm and find the back control as the first child of the content root's first child, the
 * layout the checked screens use.
 */
package id.allatro.android

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.gson.JsonParser
import com.rd.PageIndicatorView
import id.allatro.android.activities.ContactUsActivity
import id.allatro.android.activities.HowToActivity
import id.allatro.android.activities.HowToFragment
import id.allatro.android.activities.MainActivity
import id.allatro.android.activities.QRcodeActivity
import id.allatro.android.activities.WebViewActivity
import id.allatro.android.activities.locations.LocationDetailsActivity
import id.allatro.android.core.API
import id.allatro.android.core.Crypto
import id.allatro.android.core.Preferences
import id.allatro.android.core.Utils
import id.allatro.android.models.Location
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {
    private fun backButton(activity: Activity) =
            (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)

    private fun store(json: String) = Realm.getDefaultInstance().executeTransaction {
        Location.fromJSON(it, JsonParser.parseString(json).asJsonObject)
    }

    /** Locations list: synced when empty (even if just synced) or due; active ones by name; tap and how-to icon. */
    @Test
    fun locationsListShowsActiveLocationsAndOpensThem() {
        signIn()
        // The sync time is set to now, so the location sync is not due.
        Preferences(app).set("locations", System.currentTimeMillis())
        val main = launch(MainActivity::class.java)
        val list = { main.findViewById<RecyclerView>(R.id.recycler_view) }
        val names = listOf("Allatro Kemang", "Allatro Sudirman", "Allatro Tebet")
        main.findViewById<View>(R.id.icon_location).performClick()
        waitUntil { list() != null && texts(list()) == names }
        // In name order, child 1 is the second location, whose id is 3.
        list().getChildAt(1).performClick()
        val details = nextStarted(main)!!
        assertEquals(LocationDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(3, details.getIntExtra("id", 0))
        main.findViewById<View>(R.id.how_to_icon).performClick()
        assertEquals(HowToActivity::class.java.name, started(main))

        // Adds a location that exists only locally and zeroes the sync time, so reopening the list
        // makes the sync due again.
        store("""{"id": 9, "name": "Allatro Lama", "address": "-", "isActive": true, "status": 1, "lat": 0, "long": 0}""")
        Preferences(app).set("locations", 0L)
        val old = list()
        main.findViewById<View>(R.id.icon_location).performClick()
        // !== compares identity, which proves a new list view was built. The names still equal the
        // server's three, so the local-only location is not listed.
        waitUntil { list() !== old && texts(list()) == names }
    }

    /** Location details: stored values redrawn from locations/details, map marker with the status icon; no map at 0/0; back. */
    @Test
    fun locationDetailsShowLocationOnMap() {
        signIn()
        // The stored name and address differ from the server's for id 2, so the wait below detects
        // the redraw from the details call.
        store("""{"id": 2, "name": "Lama", "address": "Lama", "isActive": true, "status": 2, "lat": -6.2338, "long": 106.8476}""")
        val activity = launch(LocationDetailsActivity::class.java, Intent().putExtra("id", 2))
        val map = activity.fragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        val content = activity.findViewById<View>(R.id.nestedScrollView)
        waitUntil { texts(content).first() == "Allatro Tebet" }
        assertEquals(listOf("Allatro Tebet", "Jl. Tebet Barat Dalam No. 21, Jakarta Selatan", "Loker Hampir Penuh"), texts(content))
        var googleMap: GoogleMap? = null
        map.getMapAsync { googleMap = it }
        // Markers appear only after both the map and the location are ready, so the wait is on a
        // marker rather than on the map.
        waitUntil { googleMap?.markers?.isNotEmpty() == true }
        val marker = googleMap!!.markers.single()
        val at = listOf(-6.2338, 106.8476)
        assertEquals(at, marker.position.let { listOf(it.latitude, it.longitude) })
        assertEquals(at, googleMap!!.cameraPosition.target.let { listOf(it.latitude, it.longitude) })
        assertEquals(15f, googleMap!!.cameraPosition.zoom, 0f)
        // The marker icon must match, pixel for pixel, the running-low locker drawing rendered
        // through the same Utils.bitmapFromVector.
        assertTrue(marker.icon.bitmap.sameAs(Utils.bitmapFromVector(activity, R.drawable.ic_locker_running_low)))
        backButton(activity).performClick()
        assertTrue(activity.isFinishing)

        store("""{"id": 3, "name": "Allatro Sudirman", "address": "-", "isActive": true, "status": 3, "lat": 0, "long": 0}""")
        val noMap = launch(LocationDetailsActivity::class.java, Intent().putExtra("id", 3))
        assertEquals(View.GONE, noMap.findViewById<View>(R.id.mapLayout).visibility)
        // Stored status 3 shows the full-locker text.
        assertEquals("Loker Penuh", noMap.findViewById<TextView>(R.id.statusTextView).text.toString())
    }

    /** QR code: {"id", "t", "h" = 8 chars of Crypto.payload(t + id)}; close finishes. */
    @Test
    fun qrCodeCarriesSignedNumberAndTime() {
        signIn()
        val activity = launch(QRcodeActivity::class.java)
        // qrText reads the drawn image back into the JSON string it encodes.
        val json = JsonParser.parseString(qrText(activity.findViewById(R.id.qrcodeImage))).asJsonObject
        assertEquals(PHONE, json["id"].asString)
        // The hash is recomputed from the t value decoded from the image, not from the current
        // clock, so the check holds whenever the code was drawn.
        assertEquals(Crypto.payload(json["t"].asString + PHONE).substring(0, 8), json["h"].asString)
        backButton(activity).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewLoadsTheUrlExtra() {
        // The page comes from the url extra, whereas the contact screen below loads a fixed path.
        val activity = launch(WebViewActivity::class.java, Intent().putExtra("url", API.BASE_URL + "/website/faq"))
        assertEquals(API.BASE_URL + "/website/faq", shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun contactUsLoadsTheContactPage() {
        val activity = launch(ContactUsActivity::class.java)
        assertEquals(API.BASE_URL + "/website/contact_us", shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    /** Tutorial: four pages, the indicator follows the pager, LANJUT / MULAI, finished after the last; the fragment too. */
    @Test
    fun tutorialPagesThroughFourPages() {
        val activity = launch(HowToActivity::class.java)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val indicator = activity.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
        val next = activity.findViewById<TextView>(R.id.nextButton)
        assertEquals(4, indicator.count)
        // Positions 0 to 4 give four distinct titles, and position 4 repeats position 0, so pages
        // wrap every four positions.
        assertEquals(4, (0..4).map { title(pager, it) }.toSet().size)
        assertEquals(title(pager, 0), title(pager, 4))
        for (page in 0..3) {
            assertEquals(page, indicator.selection)
            assertEquals(if (page == 3) "MULAI" else "LANJUT", next.text.toString())
            assertFalse(activity.isFinishing)
            next.performClick()
        }
        assertTrue(activity.isFinishing)
        // Position 6 wraps to page 2 (6 mod 4), which the indicator shows.
        pager.currentItem = 6
        assertEquals(2, indicator.selection)

        signIn()
        val main = launch(MainActivity::class.java)
        // The same tutorial as a fragment inside MainActivity; the wait covers the fragment
        // transaction. Position 5 there maps to indicator page 1.
        main.setFragment(HowToFragment())
        waitUntil { main.findViewById<View>(R.id.pager) != null }
        val fragmentPager = main.findViewById<ViewPager>(R.id.pager)
        val fragmentIndicator = main.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
        assertEquals(4, fragmentIndicator.count)
        assertEquals(4, (0..4).map { title(fragmentPager, it) }.toSet().size)
        fragmentPager.currentItem = 5
        assertEquals(1, fragmentIndicator.selection)
    }

    /**
     * Instantiates the page at a position through the adapter and reads its title, so any
     * position, even one past the last page, can be checked without scrolling.
     */
    private fun title(pager: ViewPager, position: Int) =
            (pager.adapter!!.instantiateItem(pager, position) as View).findViewById<TextView>(R.id.title).text.toString()
}
