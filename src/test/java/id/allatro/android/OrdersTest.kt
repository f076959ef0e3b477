/*
 * Drives the order screens under Robolectric: the tab host, the order list fragment, order details
 * and the pickup location screen, all fed by server responses fetched through call. The helpers
 * prepare and read state. store copies chosen server orders into Realm, optionally altered, so a
 * screen first shows stored data before its own sync replaces it. pull fires a
 * SwipeRefreshLayout's listener directly, and shown drops date-and-time texts. Each test signs in
 * or sets a session key before launching, because the screens fetch with that key. Syncs and
 * fragment changes finish asynchronously, so the tests wait with waitUntil before asserting.
 */
package id.allatro.android

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.gson.JsonObject
import id.allatro.android.activities.HowToActivity
import id.allatro.android.activities.QRcodeActivity
import id.allatro.android.activities.SettingsFragment
import id.allatro.android.activities.TabActivity
import id.allatro.android.activities.auth.LoginActivity
import id.allatro.android.activities.locations.LocationIndexFragment
import id.allatro.android.activities.locations.PickupLocationDetailsActivity
import id.allatro.android.activities.orders.OrderDetailsActivity
import id.allatro.android.activities.orders.OrderIndexFragment
import id.allatro.android.core.DateUtils
import id.allatro.android.core.ExpiredInfoDialog
import id.allatro.android.core.Preferences
import id.allatro.android.core.Sync
import id.allatro.android.models.Order
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class OrdersTest : AppTest() {
    /** Stores the server's orders with these ids, each changed by edit. */
    private fun store(vararg ids: Int, edit: (JsonObject) -> Unit = {}) {
        // Reuses the stored session key when there is one. Otherwise it signs in and takes
        // session_key from the sign-in reply, so store works whether or not a test has already
        // signed in.
        val key = Preferences(app).getString("sessionKey").ifEmpty { signIn()["session_key"].asString }
        // Fetches the whole order list with the key in the query string; the filter below keeps
        // only the requested ids.
        val orders = call("orders/index?session_key=$key").getAsJsonArray("orders")
        // Each order is deep-copied before edit runs, so edits never touch the fetched array. edit
        // also runs before Order.fromJSON, so the stored row carries the edited values, e.g. id
        // 999 with code ALT-OLD in the list test.
        Realm.getDefaultInstance().executeTransaction { realm ->
            orders.map { it.asJsonObject.deepCopy() }.filter { it["id"].asInt in ids }.forEach { edit(it); Order.fromJSON(realm, it) }
        }
    }

    /**
     * Reads the private mListener field by reflection and calls onRefresh on it. This runs the
     * same refresh code a swipe gesture would, without simulating touch events.
     */
    private fun pull(layout: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * Collects every text under the window except those shaped like two digits, a slash or space,
     * anything, then an HH:MM time. This keeps formatted timestamps out of the exact list
     * comparisons.
     */
    private fun shown(screen: Activity) = texts(screen.window.decorView).filterNot { it.matches(Regex("\\d\\d[/ ].* \\d\\d:\\d\\d")) }

    /**
     * Opens order details for an id through the id extra; the tests store that order first,
     * because the screen shows it from the store.
     */
    private fun details(id: Int) = launch(OrderDetailsActivity::class.java, Intent().putExtra("id", id))

    @Test
    fun tabsStartOnOrdersDoNotShiftAndKeepTheTabUnderQr() {
        signIn()
        // setup drives create, start and resume, and the controller is kept so the same instance
        // can be paused and resumed later. The showHowTo extra makes the tab screen start the
        // tutorial first.
        val controller = Robolectric.buildActivity(TabActivity::class.java, Intent(app, TabActivity::class.java).putExtra("showHowTo", true)).setup()
        val tabs = controller.get()
        assertEquals(HowToActivity::class.java.name, started(tabs))
        val nav = tabs.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        waitUntil { content(tabs) is OrderIndexFragment }
        assertEquals(listOf("Order", "Lokasi", "QR Code", "Pengaturan"), texts(nav))
        nav.selectedItemId = R.id.location_tab
        waitUntil { content(tabs) is LocationIndexFragment }
        nav.selectedItemId = R.id.settings_tab
        waitUntil { content(tabs) is SettingsFragment }
        // The QR tab starts a separate activity instead of swapping the content fragment.
        nav.selectedItemId = R.id.qrcode_tab
        assertEquals(QRcodeActivity::class.java.name, started(tabs))
        // After a pause and resume the content is still the settings fragment and the bar still
        // selects the settings tab, not the QR tab that was tapped last.
        controller.pause().resume()
        waitUntil { content(tabs) is SettingsFragment }
        assertEquals(R.id.settings_tab, nav.selectedItemId)
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun ordersTabSyncsDropsStaleOrdersAndListsSections() {
        // Seeds a stale order by storing a copy of 101 under id 999. The server never returns 999,
        // so the tab's sync has to delete it.
        store(101) { it.addProperty("id", 999); it.addProperty("code", "ALT-OLD") }
        val tabs = launch(TabActivity::class.java)
        // The sync counts as done once 999 is gone and 106 is present; by then a positive sync
        // time is stored under the orders key.
        waitUntil { Order.get(999) == null && Order.get(106) != null }
        assertTrue(Preferences(app).getLong("orders") > 0)
        val list = tabs.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows are the laid-out children in adapter order, section headers included, so the
        // indices count headers: 0 is the ORDER header, 3 is ALT-0103, 4 is ALT-0106, 5 is the
        // second header and 6 is ALT-0104.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // A completed row shows its pickup time through DateUtils, so the expected text is built
        // the same way instead of being hard-coded.
        val done = "Selesai " + DateUtils.getSimpleDateTime(Order.get(104)!!.pickupTime!!)
        assertEquals(listOf("ORDER", "ALT-0101", "Order dibuat", "ALT-0102", "Sedang diproses", "ALT-0103", "Siap Pickup", "ALT-0106",
                "Laundry dipindah", "SELESAI", "ALT-0104", done, "ALT-0105", "Batal"), rows.flatMap { texts(it) })
        // Each triple is a row index, its status colour and its status icon: ready for pickup,
        // expired and completed.
        for ((i, color, icon) in listOf(Triple(3, R.color.medium_green, R.mipmap.ready_pickup_icon), Triple(4, R.color.red, R.mipmap.order_expired_icon),
                Triple(6, R.color.soft_gray, R.mipmap.order_completed_icon))) {
            assertEquals(app.getColor(color), rows[i].findViewById<TextView>(R.id.status).currentTextColor)
            assertEquals(icon, shadowOf(rows[i].findViewById<ImageView>(R.id.imageStatus).drawable).createdFromResId)
        }
        // Tapping row 3 must open details with that row's order id, 103.
        rows[3].performClick()
        val next = nextStarted(tabs)!!
        assertEquals(OrderDetailsActivity::class.java.name to 103, next.component!!.className to next.getIntExtra("id", 0))
    }

    @Test
    fun ordersNotDueShowEmptyStateAndPullRefreshes() {
        signIn()
        // Marks the orders as just synced, so opening the tab does not fetch. The store is empty,
        // so the empty layout shows and no dialog appears.
        Sync.setSyncTime(app, "orders")
        val tabs = launch(TabActivity::class.java)
        waitUntil { content(tabs) is OrderIndexFragment }
        val orders = content(tabs) as OrderIndexFragment
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, orders.emptyLayout.visibility)
        // The info button on the empty state opens the tutorial.
        tabs.findViewById<View>(R.id.info_button).performClick()
        assertEquals(HowToActivity::class.java.name, started(tabs))
        // The pull forces a fetch despite the fresh sync time. It fills the list with the six
        // server orders and hides the empty layout.
        pull(orders.allatroSwipeRefreshLayout)
        waitUntil { orders.recyclerView.visibility == View.VISIBLE }
        assertEquals(listOf(View.GONE, 6), listOf(orders.emptyLayout.visibility, Order.all().size))
        // The search-location button switches to the locations fragment and also moves the bottom
        // bar selection to that tab.
        tabs.findViewById<View>(R.id.search_location_button).performClick()
        waitUntil { content(tabs) is LocationIndexFragment }
        assertEquals(R.id.location_tab, tabs.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
    }

    @Test
    fun unknownSessionKeyEndsTheSessionWhenOrdersAreFetched() {
        // The server does not accept this session key, so the order fetch ends in a
        // session-expired alert. Confirming the alert finishes the tab screen, clears the stored
        // key and opens login.
        Preferences(app).set("sessionKey", "unknown")
        val tabs = launch(TabActivity::class.java)
        waitUntil { alertText() != null }
        assertEquals("Sesi Anda telah berakhir, silahkan login kembali.", alertText())
        ShadowDialog.getLatestDialog().click(DialogInterface.BUTTON_POSITIVE)
        waitUntil { tabs.isFinishing }
        assertEquals("", Preferences(app).getString("sessionKey"))
        assertEquals(LoginActivity::class.java.name, started(tabs))
    }

    @Test
    fun orderDetailsShowStoredOrderRedrawWhenSyncedAndRefresh() {
        // stale removes the logs, changes the locker pin and zeroes price and cash, so the stored
        // copy of 103 differs visibly from what the server returns.
        val stale: (JsonObject) -> Unit = {
            it.remove("logs"); it.getAsJsonObject("pickupLocker").addProperty("pin", "111111"); it.addProperty("price", 0); it.addProperty("cashInserted", 0)
        }
        store(103, edit = stale)
        // Only create runs at first, so the values checked next come from the stored copy alone.
        // The server values appear only after start, resume and visible.
        val controller = Robolectric.buildActivity(OrderDetailsActivity::class.java, Intent(app, OrderDetailsActivity::class.java).putExtra("id", 103)).create()
        val screen = controller.get()
        val pin = screen.findViewById<TextView>(R.id.pickupCodeTextView)
        assertEquals("111111", pin.text.toString())
        // With price zero, the price line becomes a waiting text and zero stamps are shown.
        // subList(4, 7) skips the code, the pin label, the pin and the location name.
        assertEquals(listOf("Harga akan muncul setelah laundry ditimbang", "Stamps didapat: ", "0"), shown(screen).subList(4, 7))
        controller.start().resume().visible()
        waitUntil { pin.text.toString() == "482193" }
        assertEquals(listOf("ALT-0103", "PIN pickup: ", "482193", "Allatro Kemang", "Harga", " (4.5 Kg)", ": ", "Rp. 45,000", "Stamps didapat: ",
                "4", "Tunai: ", "(Rp. 50,000)", "Order dibuat", "Sedang diproses", "Siap diambil"), shown(screen))
        // Writing the stale copy again replaces the stored row, yet right after the write the pin
        // still shows the synced value. Only the pull below brings the server values back.
        store(103, edit = stale)
        assertEquals("111111", pin.text.toString())
        pull(screen.findViewById(R.id.allatroSwipeRefreshLayout))
        waitUntil { pin.text.toString() == "482193" }
        (screen.findViewById<View>(R.id.orderCodeTextView).parent as ViewGroup).getChildAt(0).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun orderDetailsRowsFollowTheOrderAndExpiredLeadsOn() {
        store(101, 104, 106)
        val made = details(101)
        // A newly made order shows an estimated completion line and the waiting price text, and
        // lists only its first log.
        assertEquals(listOf("ALT-0101", "Estimasi selesai: ", "Allatro Kemang", "Harga akan muncul setelah laundry ditimbang", "Stamps didapat: ", "0",
                "Order dibuat"), shown(made))
        assertEquals(DateUtils.dateAndTime(Order.get(101)!!.estimatedCompletionTime!!), made.findViewById<TextView>(R.id.completionTimeTextView).text.toString())
        // A completed order paid from balance shows the balance used, the cashback and a balance
        // history from the starting to the ending balance.
        assertEquals(listOf("ALT-0104", "Allatro Tebet", "Harga Cucian", " (6.0 Kg)", ": ", "Rp. 60,000", "Stamps didapat: ", "6", "Saldo terpakai: ",
                "(Rp. 60,000)", "Cashback: ", "Rp. 6,000", "Order dibuat", "Sedang diproses", "Siap diambil", "Order selesai", "Riwayat saldo",
                "Saldo awal: ", "Rp. 204,000", " Saldo akhir: ", "Rp. 150,000"), shown(details(104)))
        // Order 106 is expired. It shows a notice, the pickup location's name, address and phone,
        // the cash paid and the balance added, and its last log names the pickup place.
        val expired = details(106)
        assertEquals(listOf("ALT-0106", "Order kedaluwarsa, silakan ambil di lokasi berikut", "Allatro Laundry Kemang",
                "Jl. Kemang Selatan No. 12, Jakarta Selatan", "+62217190001", "Harga", " (4.0 Kg)", ": ", "Rp. 40,000", "Stamps didapat: ", "4",
                "Tunai: ", "(Rp. 50,000)", "Saldo ditambahkan: ", "Rp. 10,000", "Order dibuat", "Sedang diproses", "Siap diambil",
                "Diambil di Allatro Laundry Kemang", "Riwayat saldo", "Saldo awal: ", "Rp. 194,000", " Saldo akhir: ", "Rp. 204,000"), shown(expired))
        // The phone icon starts a dial intent whose tel: URI is built from the location's phone.
        expired.findViewById<View>(R.id.phoneIcon).performClick()
        val dial = nextStarted(expired)!!
        assertEquals(Intent.ACTION_DIAL to "tel:+62217190001", dial.action to dial.data.toString())
        // The second child of the pickup location layout opens that location's details with id 1.
        expired.findViewById<ViewGroup>(R.id.pickupLocationLayout).getChildAt(1).performClick()
        val location = nextStarted(expired)!!
        assertEquals(PickupLocationDetailsActivity::class.java.name to 1, location.component!!.className to location.getIntExtra("id", 0))
        expired.findViewById<View>(R.id.pickupExpiredTextView).performClick()
        // The wait needs both the ExpiredInfoDialog fragment and its alert text, because the
        // dialog's text is shown only after the fragment is attached.
        waitUntil { expired.supportFragmentManager.fragments.any { it is ExpiredInfoDialog } && alertText() != null }
        assertTrue(alertText()!!.startsWith("Pesanan Anda telah kedaluwarsa"))
    }

    @Test
    fun pickupLocationDetailsShowStoredLocation() {
        // Storing order 106 also stores its pickup location with id 1, which the details screen
        // then shows.
        store(106)
        val screen = launch(PickupLocationDetailsActivity::class.java, Intent().putExtra("id", 1))
        assertEquals(listOf("Allatro Laundry Kemang", "Jl. Kemang Selatan No. 12, Jakarta Selatan", "+62217190001"), texts(screen.window.decorView))
        var map: GoogleMap? = null
        (screen.fragmentManager.findFragmentById(R.id.map_fragment) as MapFragment).getMapAsync { map = it }
        waitUntil { map != null }
        val marker = map!!.markers.single().position
        // The single marker and the camera target both sit at the stored coordinates, and the
        // camera zoom is 15.
        assertEquals(listOf(-6.2655, 106.8145, -6.2655, 106.8145, 15.0), listOf(marker.latitude, marker.longitude,
                map!!.cameraPosition.target.latitude, map!!.cameraPosition.target.longitude, map!!.cameraPosition.zoom.toDouble()))
    }
}
