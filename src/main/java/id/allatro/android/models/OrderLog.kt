/*
 * Stores order status log entries in Realm and turns their status into display text. The companion
 * parses server JSON into OrderLog objects and saves each with copyToRealmOrUpdate, so those calls
 * must run inside a Realm write transaction. Lookups by id and the search for the owning Order
 * read from the default Realm instance.
 */
package id.allatro.android.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import id.allatro.android.core.DateUtils

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class OrderLog : RealmObject() {
    @PrimaryKey
    var id: Int = 0

    var createdBy: String? = null
    var created: Date? = null
    /**
     * Holds the ordinal of an Order.Status value, not the enum itself; getStatusDisplay compares
     * against those ordinals.
     */
    var status: Int? = null


    /**
     * A null or unmatched status falls through every branch and yields an empty string.
     */
    fun getStatusDisplay() : String {
        when (status) {
            Order.Status.CUSTOMER_DROPOFF.ordinal -> return "Order dibuat"
            Order.Status.EMPLOYEE_PICKUP.ordinal -> return "Sedang diproses"
            Order.Status.EMPLOYEE_DROPOFF.ordinal -> return "Siap diambil"
            Order.Status.COMPLETED.ordinal -> return "Order selesai"
            // Only this label depends on other data: the pickup location name of the order that
            // owns this log, found through getOrder.
            Order.Status.EXPIRED.ordinal -> return "Diambil di %s".format(this.getOrder()!!.pickupLocation!!.name)
            Order.Status.CANCELED.ordinal -> return "Batal"
        }

        return ""
    }

    /**
     * Link query over Order.logs: returns the first Order whose log list holds an entry with this
     * id, or null if none does.
     */
    fun getOrder(): Order? {
        return Realm.getDefaultInstance().where(Order::class.java)
            .equalTo("logs.id", this.id)
            .findFirst()
    }


    companion object {
        fun fromJSONArray(realm: Realm, orderLogJsonArray: JsonArray, order: Order): RealmList<OrderLog> {
            val logs = RealmList<OrderLog>()

            orderLogJsonArray.forEach {
                logs.add(fromJSON(realm, it.asJsonObject))
            }

            return logs
        }

        fun fromJSON(realm: Realm, orderLogData: JsonObject): OrderLog {
            val log = OrderLog()
            // Every key must be present and non-null, because get returns null for a missing key
            // and the accessor call then fails.
            log.id = orderLogData.get("id").asInt
            log.createdBy = orderLogData.get("createdBy").asString
            log.created = DateUtils.fromUnixTime(orderLogData.get("created").asLong)
            log.status = orderLogData.get("status").asInt

            // Overwrites any row with the same primary key; the unmanaged log, not the managed
            // copy, is returned.
            realm.copyToRealmOrUpdate(log)

            return log
        }

        fun get(id: Int): OrderLog? {
            return Realm.getDefaultInstance().where<OrderLog>(OrderLog::class.java)
                .equalTo("id", id)
                .findFirst()
        }
    }
}
