/*
 * Tests model, storage and helper rules without screens: how server orders and locations are
 * written into Realm, the schema migration, field validation, number formatting, sync timing,
 * session user data and status texts. post sends the stored session key in a JSON body, and orders
 * signs in first when no key is stored, so each test can fetch server data on its own. Realm
 * writes go through executeTransaction, and results read before a write reflect that write
 * afterwards.
 */
package id.allatro.android

import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import id.allatro.android.core.Preferences
import id.allatro.android.core.Session
import id.allatro.android.core.Sync
import id.allatro.android.core.Utils
import id.allatro.android.core.Validator
import id.allatro.android.models.Location
import id.allatro.android.models.Migration
import id.allatro.android.models.Order
import id.allatro.android.models.OrderLog
import io.realm.DynamicRealm
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class RulesTest : AppTest() {
    /**
     * Reads the key each time it is called, so a sign-in made earlier in the same test is picked
     * up.
     */
    private fun post(path: String) = call(path, """{"session_key": "${Preferences(app).getString("sessionKey")}"}""")

    private fun orders(): JsonArray {
        if (Preferences(app).getString("sessionKey").isEmpty()) signIn()
        return post("orders/index").getAsJsonArray("orders")
    }

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    @Test
    fun serverOrdersAreStoredUpdatedInPlaceAndListedLive() {
        val realm = Realm.getDefaultInstance()
        // Order.all is read before any write, and the assertions later see the new rows through
        // it, so it is a live result sorted by id.
        val all = Order.all()
        // Reverses the server array, so the id-ordered listing below proves sorting rather than
        // insert order.
        val reversed = JsonArray().apply { orders().reversed().forEach { add(it) } }
        realm.executeTransaction { Order.fromJSONArray(it, reversed) }
        assertEquals(listOf(101, 102, 103, 104, 105, 106), all.map { it.id })
        // Nested objects are stored with the order: the locker with its pin, the location, and the
        // logs in id order.
        val order = Order[103]!!
        assertEquals("482193", order.pickupLocker!!.pin)
        assertEquals("Allatro Kemang", order.location!!.name)
        assertEquals(listOf(1004, 1005, 1006), order.logs.map { it.id })
        // reversed[3] is order 103, since six orders reversed run 106, 105, 104, 103. Setting
        // status 5 and an ending balance and writing again updates that same row in place, as the
        // earlier reference and the unchanged count of 6 show.
        val completed = reversed[3].asJsonObject.apply { addProperty("status", 5); addProperty("endingBalance", 105000) }
        realm.executeTransaction { Order.fromJSON(it, completed) }
        assertEquals(5, order.status)
        assertEquals(105000.0, order.endingBalance, 0.0)
        assertEquals(6, all.size)
        // Logs written as part of an order can be read back by their own id.
        assertEquals("Budi Santoso", OrderLog.get(1004)!!.createdBy)
    }

    @Test
    fun migrationIsRegisteredAndAddsTheFieldsOfEachStepFromItsVersion() {
        val config = Realm.getDefaultConfiguration()
        // Version 5 is the target for both migrate calls below.
        assertEquals(5L, config.schemaVersion)
        // Starts from two classes with no fields, so every field checked afterwards was added by
        // migrating from version 0.
        val fresh = DynamicRealm().apply { schema.create("PickupLocation"); schema.create("Order") }
        (config.migration as Migration).migrate(fresh, 0, config.schemaVersion)
        assertTrue(fresh.schema.get("PickupLocation").hasField("phone"))
        for (field in listOf("estimatedCompletionTime", "balanceUsed", "startingBalance", "endingBalance", "cashbackValue", "weight", "type", "balanceAdded"))
            assertTrue(field, fresh.schema.get("Order").hasField(field))
        // Migrating from version 2 runs only the later steps: balanceUsed is added, but
        // estimatedCompletionTime, which an earlier step adds, is not.
        val later = DynamicRealm().apply { schema.create("Order") }
        config.migration.migrate(later, 2, config.schemaVersion)
        assertTrue(later.schema.get("Order").hasField("balanceUsed"))
        assertFalse(later.schema.get("Order").hasField("estimatedCompletionTime"))
    }

    @Test
    fun validatorTrimsBeforeCountingOnEditTextAndTextViewAndChecksEmail() {
        // Text is trimmed before its length is compared, while inner spaces still count. Two
        // spaces, ab, two spaces counts 2, below 3; space, abc, space counts 3; three spaces count
        // 0; "1 Mei" counts 5.
        assertFalse(Validator.validateMinLength(EditText(app).apply { setText("  ab  ") }, 3))
        assertTrue(Validator.validateMinLength(EditText(app).apply { setText(" abc ") }, 3))
        assertFalse(Validator.validateMinLength(TextView(app).apply { text = "   " }, 1))
        assertTrue(Validator.validateMinLength(TextView(app).apply { text = "1 Mei" }, 5))
        assertTrue(Validator.validateEmail(EditText(app).apply { setText("budi@example.com") }))
        // An address whose domain has no dot is rejected.
        assertFalse(Validator.validateEmail(EditText(app).apply { setText("budi@example") }))
    }

    @Test
    fun otpIsTheLastWordAndNumbersGetCommas() {
        // The OTP is the last space-separated word of the message.
        assertEquals("482193", Utils.extractOTP("Kode verifikasi Allatro Anda 482193"))
        // Int, Long and Double all get a comma every three digits. A Double keeps its fraction
        // only when it is not zero, so 1234567.5 keeps .5 and 0.0 prints as 0.
        assertEquals("1,234,567", Utils.addThousandSeparator(1234567))
        assertEquals("150,000", Utils.addThousandSeparator(150000L))
        assertEquals("1,234,567.5", Utils.addThousandSeparator(1234567.5))
        assertEquals("0", Utils.addThousandSeparator(0.0))
    }

    @Test
    fun syncIsNeededWhenNeverDoneOrPastTheInterval() {
        // With nothing stored under the key, a sync is always due.
        assertTrue(Sync.isNeeded(app, "orders", 10))
        Sync.setSyncTime(app, "orders")
        assertFalse(Sync.isNeeded(app, "orders", 10))
        // The stored time is moved back 11 minutes. That makes a sync due for a 10-minute interval
        // but not for a 12-minute one, so the interval is counted in minutes from now.
        Preferences(app).set("orders", Date().time - 11 * 60000L)
        assertTrue(Sync.isNeeded(app, "orders", 10))
        assertFalse(Sync.isNeeded(app, "orders", 12))
    }

    @Test
    fun userDataWritesOnlyItsGroupAndKeepsTheEmailOnNull() {
        val preferences = Preferences(app)
        signIn()
        // A second user's fields without an email; the calls below add either another email or a
        // null one.
        val other = """"stamps_id": 2002, "name": "Sari Dewi", "mobile_number": "+628111", "status": 100, "balance": 99, "stamps": 3"""
        // With the flag true, only balance and stamps are taken from the reply. Stamps id, name,
        // number, email and status keep the signed-in user's values.
        Session.saveUserData(app, json("{$other, \"email\": \"sari@example.com\"}"), true)
        assertEquals(listOf(99L, 3, 1001, "Budi Santoso", PHONE, "budi@example.com", 300),
                listOf(preferences.getLong("balance"), preferences.getInt("stamps"), preferences.getInt("stampsID"),
                        preferences.getString("name"), preferences.getString("mobileNumber"), preferences.getString("email"), preferences.getInt("status")))
        // With false, the identity fields are written instead: stamps id, name, number and status
        // change. Balance stays 99 even though the reply sends 1, and a null email keeps the
        // stored one.
        Session.saveUserData(app, json("{$other, \"email\": null, \"balance\": 1}"), false)
        assertEquals(listOf(99L, 3, 2002, "Sari Dewi", "+628111", "budi@example.com", 100),
                listOf(preferences.getLong("balance"), preferences.getInt("stamps"), preferences.getInt("stampsID"),
                        preferences.getString("name"), preferences.getString("mobileNumber"), preferences.getString("email"), preferences.getInt("status")))
        // The first name is the part before the first space, and an empty name gives an empty
        // first name.
        assertEquals("Sari", Session.getFirstName(preferences))
        preferences.set("name", "")
        assertEquals("", Session.getFirstName(preferences))
    }

    @Test
    fun statusTextsOfOrdersAndLogs() {
        Realm.getDefaultInstance().executeTransaction { Order.fromJSONArray(it, orders()) }
        // Order status texts, read in id order.
        assertEquals(listOf("Order dibuat", "Sedang diproses", "Siap Pickup", "Selesai", "Batal", "Laundry dipindah"),
                Order.all().map { it.statusDisplay })
        assertEquals(listOf("Order dibuat", "Sedang diproses", "Siap diambil", "Diambil di Allatro Laundry Kemang"),
                Order[106]!!.logs.map { it.getStatusDisplay() })
        assertEquals(listOf("Order selesai", "Batal"), listOf(OrderLog.get(1010)!!, OrderLog.get(1012)!!).map { it.getStatusDisplay() })
        // CUSTOMER_PICKUP and the out-of-range status 9 both give an empty text. The same holds
        // for logs, where a log with its default status is also empty.
        val unknown = Order().apply { status = Order.Status.CUSTOMER_PICKUP.ordinal }
        assertEquals(listOf("", ""), listOf(unknown.statusDisplay, unknown.apply { status = 9 }.statusDisplay))
        assertEquals(listOf("", ""), listOf(OrderLog().getStatusDisplay(), OrderLog().apply { status = 9 }.getStatusDisplay()))
    }

    @Test
    fun nullOptionalOrderKeysLeaveDefaultsAndMissingLocationsTurnInactive() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { Order.fromJSONArray(it, orders()) }
        val made = Order[101]!!
        // Order 101 has no price, payment, weight, pickup or transaction yet. Numbers default to
        // zero and objects and times to null, while the two balances default to -1.0.
        assertEquals(listOf(0, 0.0, 0.0, null, null, null, null, -1.0, -1.0), listOf(made.price, made.totalPayment, made.weight,
                made.pickupLocation, made.pickupLocker, made.pickupTime, made.transactionId, made.startingBalance, made.endingBalance))
        assertEquals(Date(1735959600000), made.estimatedCompletionTime)
        val done = Order[104]!!
        // A completed order fills those same fields from the server reply.
        assertEquals(listOf(60000, 6.0, 204000.0, 150000.0, "TRX-20241224-0104"),
                listOf(done.price, done.weight, done.startingBalance, done.endingBalance, done.transactionId))
        // Location 9 exists only in the local store. After the server list is written it is still
        // stored but inactive, like 4, while 1 to 3 stay active.
        realm.executeTransaction { realm.copyToRealmOrUpdate(Location().apply { id = 9; name = "Allatro Lama" }) }
        realm.executeTransaction { Location.fromJSONArray(it, post("locations/index").getAsJsonArray("locations")) }
        assertEquals(listOf(true, true, true, false, false), listOf(1, 2, 3, 4, 9).map { Location.get(it)!!.isActive })
        assertEquals(Location.Status.FULL.ordinal, Location.get(3)!!.status)
        // No location 5 is stored after writing the server list.
        assertNull(Location.get(5))
    }
}
