/*
 * Robolectric tests of the signed-in account screens against the local API server. They cover the
 * settings tab, the profile screen, the home tab and its QR code, push notifications, and push
 * token upload. Each test opens a session with signIn, launches a screen, and uses waitUntil to
 * run the main looper until Ion's answers land. It then checks views, stored preferences, started
 * intents, or the server's own record of the session. The logOut helper holds the shared ending of
 * two tests, so both check the same sign-out effects.
 */
package id.allatro.android

import android.app.NotificationManager
import android.content.DialogInterface
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import id.allatro.android.activities.*
import id.allatro.android.activities.auth.LoginActivity
import id.allatro.android.activities.auth.ProfileActivity
import id.allatro.android.activities.locations.LocationIndexFragment
import id.allatro.android.activities.orders.OrderDetailsActivity
import id.allatro.android.activities.orders.OrderIndexFragment
import id.allatro.android.core.*
import id.allatro.android.models.Order
import id.allatro.android.services.FirebaseCloudMessagingService
import id.allatro.android.services.FirebaseInstanceService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {
    /**
     * Builds a new Preferences on each use, over the same allatro file that the app uses.
     */
    private val prefs get() = Preferences(app)

    /**
     * Asks the server directly for the profile of a session key, so a test can check what the
     * server stored, not what the app shows.
     */
    private fun details(key: String) = call("profiles/details?session_key=$key")

    /**
     * Exactly one view under root may show the text; otherwise single throws.
     */
    private fun withText(root: View, text: String) = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    /**
     * Expects the sign-out confirmation to be showing. It confirms the dialog and then checks
     * every effect of signing out.
     */
    private fun logOut(activity: AppCompatActivity, key: String) {
        assertEquals("Anda yakin akan keluar?", alertText())
        ShadowDialog.getLatestDialog().click(DialogInterface.BUTTON_POSITIVE)
        // Reads the file directly, since an empty map is the only proof that every key was
        // removed.
        waitUntil { app.getSharedPreferences("allatro", 0).all.isEmpty() }
        assertEquals(LoginActivity::class.java.name, started(activity))
        assertTrue(activity.isFinishing)
        assertEquals(0, Order.all().size)
        // The old key must now be refused by the server, not only forgotten on the device.
        assertEquals("session_expired", details(key)["error_code"].asString)
    }

    /** Settings: the tab shows the refreshed profile, opens its pages and logs out. */
    @Test
    fun settingsShowsRefreshedProfileOpensPagesAndLogsOut() {
        val key = signIn()["session_key"].asString
        val tab = launch(TabActivity::class.java)
        // Stored orders show that the tab's first load has come back before the tab is switched.
        waitUntil { Order.all().size > 0 }
        tab.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.settings_tab
        waitUntil { content(tab) is SettingsFragment }
        val view = content(tab)!!.view!!
        // The balance 150000 is shown with a comma grouping; waiting for it proves the refreshed
        // profile has arrived.
        waitUntil { "150,000" in texts(view) }
        assertTrue(texts(view).containsAll(listOf("Hi, Budi !", "7", "Version 1.0 (1)")))
        // The shown stamp count must also be stored.
        assertEquals(7, prefs.getInt("stamps"))
        // started pops the intent, so each click is checked against only the activity it started.
        for ((id, type) in listOf(R.id.contactUsButton to ContactUsActivity::class.java, R.id.qrcodeLayout to QRcodeActivity::class.java)) {
            view.findViewById<View>(id).performClick()
            assertEquals(type.name, started(tab))
        }
        // Each legal page opens the shared web view with a path under the current BASE_URL.
        for ((id, page) in listOf(R.id.tncButton to "terms_and_conditions", R.id.faqButton to "faq", R.id.privacyPolicyButton to "privacy_policy")) {
            view.findViewById<View>(id).performClick()
            val intent = nextStarted(tab)!!
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals("${API.BASE_URL}/website/$page", intent.getStringExtra("url"))
        }
        view.findViewById<View>(R.id.logoutButton).performClick()
        logOut(tab, key)
    }

    /** Profile: shows the stored user, takes the redemption state from the server, enables it, logs out. */
    @Test
    fun profileShowsUserEnablesRedemptionAndLogsOut() {
        val response = signIn()
        val key = response["session_key"].asString
        Session.saveUserData(app, response.getAsJsonObject("user"), true)
        // Locally the user is marked as redeeming, while the server is not.
        prefs.set("redemptionEnabled", true)
        val profile = launch(ProfileActivity::class.java)
        val button = profile.findViewById<TextView>(R.id.enableRedemption)
        val root = button.parent as ViewGroup
        // The button shows the not-enabled state, so the server's answer overrides the stored
        // flag.
        waitUntil { button.text.toString() == "AKTIFKAN PENUKARAN" }
        assertTrue(texts(root).containsAll(listOf("Gold Member", "Budi Santoso", "7", "Rp. 150000", "Version 1.0 (1)")))
        button.performClick()
        waitUntil { button.text.toString() == "PENUKARAN ANDA AKTIF" }
        // The click must reach the server, not only change the button text.
        assertTrue(details(key)["redemptionEnabled"].asBoolean)
        withText(root, "HUBUNGI KAMI").performClick()
        assertEquals(ContactUsActivity::class.java.name, started(profile))
        withText(root, "KELUAR").performClick()
        logOut(profile, key)
        // After logout, a new profile screen is opened.
        val closed = launch(ProfileActivity::class.java)
        (closed.findViewById<View>(R.id.enableRedemption).parent as ViewGroup).getChildAt(0).performClick()
        // Clicking the first child of the button's row closes this screen.
        assertTrue(closed.isFinishing)
    }

    /** Profile: the tier and its icon follow the stored status; any other status is Blue. */
    @Test
    fun profileTierFollowsStoredStatus() {
        signIn()
        // Status 200 maps to Silver; 100 is no known tier, so it falls back to Blue.
        for ((status, tier, icon) in listOf(Triple(200, "Silver", R.drawable.silver_member_icon), Triple(100, "Blue", R.drawable.blue_member_icon))) {
            prefs.set("status", status)
            val profile = launch(ProfileActivity::class.java)
            assertEquals("$tier Member", profile.findViewById<TextView>(R.id.memberTextView).text.toString())
            // createdFromResId ties the drawable to the icon resource it was loaded from.
            assertEquals(icon, shadowOf(profile.findViewById<ImageView>(R.id.memberIcon).drawable).createdFromResId)
        }
    }

    /** Home: stores the refreshed values, shows them with a signed QR, and its buttons swap tabs and open the profile. */
    @Test
    fun homeRefreshesValuesShowsSignedQrAndSwapsTabs() {
        signIn()
        val main = launch(MainActivity::class.java)
        // The home tab must store stamps and balance from its refresh before any view is checked.
        waitUntil { prefs.getInt("stamps") == 7 && prefs.getLong("balance") == 150000L }
        // A lambda, so each call reads the icons as they are at that moment.
        val icons = { listOf(R.id.icon_home, R.id.icon_location, R.id.icon_orders).map { shadowOf(main.findViewById<ImageView>(it).drawable).createdFromResId } }
        main.findViewById<View>(R.id.icon_location).performClick()
        waitUntil { content(main) is LocationIndexFragment }
        // Only the selected tab's icon uses its active variant.
        assertEquals(listOf(R.drawable.ic_tab_barcode_inactive, R.drawable.ic_tab_location_active, R.drawable.ic_tab_order_inactive), icons())
        main.findViewById<View>(R.id.icon_orders).performClick()
        waitUntil { content(main) is OrderIndexFragment }
        assertEquals(listOf(R.drawable.ic_tab_barcode_inactive, R.drawable.ic_tab_location_inactive, R.drawable.ic_tab_order_active), icons())
        main.findViewById<View>(R.id.icon_home).performClick()
        waitUntil { content(main) is HomeFragment }
        assertEquals(listOf(R.drawable.ic_tab_barcode_active, R.drawable.ic_tab_location_inactive, R.drawable.ic_tab_order_inactive), icons())
        val home = content(main) as HomeFragment
        assertTrue(texts(home.view!!).containsAll(listOf("Hai, Budi!", "Rp. 150,000", "7")))
        // Decodes the QR image and parses its text as JSON.
        val qr = JSONObject(qrText(home.qrCodeImage))
        assertEquals(1001, qr.getInt("id"))
        // msg is the first 8 hex characters of the HMAC of ts followed by id; for example ts 42
        // with id 1001 signs the text 421001.
        assertEquals(Crypto.payload("${qr.getLong("ts")}1001").substring(0, 8), qr.getString("msg"))
        withText(main.window.decorView, "Profil").performClick()
        assertEquals(ProfileActivity::class.java.name, started(main))
    }

    /** Push notification: a push with title and body opens login when signed out, the order of its `id` when signed in; one without both shows nothing. */
    @Test
    fun pushNotificationOpensLoginOrTheOrder() {
        val service = Robolectric.buildService(FirebaseCloudMessagingService::class.java).create().get()
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        // When signed out, a push with a title and a body opens login.
        service.onMessageReceived(RemoteMessage("Cucian siap", "Order ALT-0103 siap diambil", mapOf("id" to "103")))
        val notification = notifications.allNotifications.single()
        assertEquals("Cucian siap", shadowOf(notification).contentTitle)
        assertEquals(LoginActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Clears the notifications so that later checks start from none.
        manager.cancelAll()
        signIn()
        // A push without a body, or without both title and body, posts nothing.
        service.onMessageReceived(RemoteMessage("Cucian siap", null, mapOf("id" to "103")))
        service.onMessageReceived(RemoteMessage(null, null, mapOf("id" to "103")))
        assertTrue(notifications.allNotifications.isEmpty())
        for (id in listOf(102, 105)) {
            // Sleeps 2 ms between the pushes, so the two are never posted in the same millisecond.
            Thread.sleep(2)
            service.onMessageReceived(RemoteMessage("Cucian siap", "Order siap diambil", mapOf("id" to "$id")))
        }
        val intents = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent }
        // Both notifications must remain and each must open its own order. They are sorted by id,
        // so the posting order does not matter.
        assertEquals(listOf(OrderDetailsActivity::class.java.name to 102, OrderDetailsActivity::class.java.name to 105),
                intents.map { it.component!!.className to it.getIntExtra("id", 0) }.sortedBy { it.second })
    }

    /** Token refresh: a refreshed token is kept as gcm_key and, signed in, stored by the server. */
    @Test
    fun tokenRefreshSendsTheTokenWhenSignedIn() {
        val key = signIn()["session_key"].asString
        // Triggers the same path that a new push token takes.
        Robolectric.buildService(FirebaseInstanceService::class.java).create().get().onTokenRefresh()
        assertEquals(FirebaseInstanceId.getInstance().token, prefs.getString("gcm_key"))
        // The app does not wait for the upload, so the test polls the server until it holds the
        // token.
        waitUntil { details(key)["gcm_key"]?.asString == prefs.getString("gcm_key") }
    }

    /** Token refresh: signed out, the token is only kept; opening a session sends it. */
    @Test
    fun tokenIsKeptWhenSignedOutAndSentWhenTheSessionOpens() {
        Robolectric.buildService(FirebaseInstanceService::class.java).create().get().onTokenRefresh()
        assertEquals(FirebaseInstanceId.getInstance().token, prefs.getString("gcm_key"))
        val response = signIn()
        // Opening the session through bootstrap must send the token that was stored while signed
        // out.
        Session.bootstrap(launch(LoginActivity::class.java), response)
        waitUntil { details(response["session_key"].asString)["gcm_key"]?.asString == prefs.getString("gcm_key") }
    }
}
