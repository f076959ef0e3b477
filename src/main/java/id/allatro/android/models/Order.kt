/*
 * Builds Order records from server JSON, stores them in Realm and reads them back. fromJSONArray
 * passes each array element to fromJSON. fromJSON fills an Order field by field, hands nested
 * objects to the Locker, Location, PickupLocation and OrderLog parsers, and saves the result with
 * copyToRealmOrUpdate, so callers must already be inside a Realm write transaction. The integer
 * status and type fields hold enum ordinals, which statusDisplay turns into a label. The companion
 * get and all query the default Realm instance.
 */
package id.allatro.android.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import id.allatro.android.core.DateUtils

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.PrimaryKey

import java.util.Date

/**
 * Realm model whose id is the primary key, so saving an order with an existing id replaces the
 * stored row.
 */
open class Order : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var created: Date? = null
    /**
     * Holds an Order.Status ordinal, not the enum: 0 is NULL, 1 is CUSTOMER_DROPOFF, and so on in
     * declaration order.
     */
    var status: Int = 0
    var pickupLocation: PickupLocation? = null
    var pickupLocker: Locker? = null
    var pickupTime: Date? = null
    var dropoffLocker: Locker? = null
    var dropoffTime: Date? = null
    var cashInserted: Double = 0.0
    var balanceUsed: Double = 0.0
    var totalPayment: Double = 0.0
    var change: Double = 0.0
    var cashbackValue: Double = 0.0
    var balanceAdded: Double = 0.0
    var startingBalance: Double = 0.0
    var endingBalance: Double = 0.0
    /**
     * Holds an Order.Type ordinal, for example 2 for POST_PAID.
     */
    var type: Int = 0
    var weight: Double = 0.0
    var location: Location? = null
    var code: String? = null
    var transactionId: String? = null
    var price: Int = 0
    /**
     * fromJSON replaces the whole list when the JSON has a logs key; otherwise it stays empty.
     */
    var logs = RealmList<OrderLog>()
    var stampsTransactionStatus: String? = null
    var estimatedCompletionTime: Date? = null

    /**
     * Only the ordinal is used here, so reordering or inserting constants changes the meaning of
     * every stored status integer.
     */
    enum class Status private constructor(value: String) {
        NULL("null"),
        CUSTOMER_DROPOFF("Customer Dropoff"),
        EMPLOYEE_PICKUP("Employee Pickup"),
        EMPLOYEE_DROPOFF("Employee Dropoff"),
        CUSTOMER_PICKUP("Customer Pickup"),
        COMPLETED("Completed"),
        CANCELED("Canceled"),
        EXPIRED("Expired");

    }

    enum class Type private constructor(value: String) {
        NULL("null"),
        PRE_PAID("Pre Paid"),
        POST_PAID("Post Paid");

    }

    /**
     * Compares status against ordinals one by one; NULL (0), CUSTOMER_PICKUP (4) and any
     * out-of-range value fall through to the empty string.
     */
    val statusDisplay: String
        get() {
            if (status == Order.Status.CUSTOMER_DROPOFF.ordinal) {
                return "Order dibuat"
            } else if (status == Order.Status.EMPLOYEE_PICKUP.ordinal) {
                return "Sedang diproses"
            } else if (status == Order.Status.EMPLOYEE_DROPOFF.ordinal) {
                return "Siap Pickup"
            } else if (status == Order.Status.EXPIRED.ordinal) {
                return "Laundry dipindah"
            } else if (status == Order.Status.COMPLETED.ordinal) {
                return "Selesai"
            } else if (status == Order.Status.CANCELED.ordinal) {
                return "Batal"
            }
            return ""
        }

    /**
     * Both balances start at -1.0, so an order whose JSON carries null for them keeps -1.0 instead
     * of 0.0.
     */
    init {
        this.startingBalance = -1.0
        this.endingBalance = -1.0
    }

    companion object {

        /**
         * Keeps array order; each element must be a JSON object, and each order is saved as soon
         * as it is parsed.
         */
        fun fromJSONArray(realm: Realm, orderJSONArray: JsonArray): RealmList<Order> {
            val orders = RealmList<Order>()
            for (orderObject in orderJSONArray) {
                orders.add(fromJSON(realm, orderObject.asJsonObject))
            }
            return orders
        }

        /**
         * Keys read without a null check must be present and non-null, or the accessor throws; the
         * guarded keys keep their defaults when the value is JSON null.
         */
        fun fromJSON(realm: Realm, orderData: JsonObject): Order {
            val order = Order()
            order.id = orderData.get("id").asInt
            // Timestamps arrive as longs and are passed to DateUtils.fromUnixTime.
            order.created = DateUtils.fromUnixTime(orderData.get("created").asLong)
            order.status = orderData.get("status").asInt
            order.dropoffLocker = Locker.fromJSON(realm, orderData.get("dropoffLocker").asJsonObject)
            order.dropoffTime = DateUtils.fromUnixTime(orderData.get("dropoffTime").asLong)
            order.code = orderData.get("code").asString
            order.stampsTransactionStatus = orderData.get("stampsTransactionStatus").asString
            order.change = orderData.get("change").asDouble
            order.location = Location.fromJSON(realm, orderData.get("location").asJsonObject)
            order.balanceUsed = orderData.get("balanceUsed").asDouble
            order.cashbackValue = orderData.get("cashbackValue").asDouble
            order.type = orderData.get("type").asInt
            order.balanceAdded = orderData.get("balanceAdded").asDouble
            order.cashInserted = orderData.get("cashInserted").asDouble
            if (!orderData.get("price").isJsonNull) {
                order.price = orderData.get("price").asInt
            }
            if (!orderData.get("totalPayment").isJsonNull) {
                order.totalPayment = orderData.get("totalPayment").asDouble
            }
            if (!orderData.get("weight").isJsonNull) {
                order.weight = orderData.get("weight").asDouble
            }
            if (!orderData.get("pickupLocation").isJsonNull) {
                order.pickupLocation = PickupLocation.fromJSON(realm, orderData.get("pickupLocation").asJsonObject)
            }
            if (!orderData.get("pickupLocker").isJsonNull) {
                order.pickupLocker = Locker.fromJSON(realm, orderData.get("pickupLocker").asJsonObject)
            }
            if (!orderData.get("pickupTime").isJsonNull) {
                order.pickupTime = DateUtils.fromUnixTime(orderData.get("pickupTime").asLong)
            }
            if (!orderData.get("transactionId").isJsonNull) {
                order.transactionId = orderData.get("transactionId").asString
            }

            if (orderData.has("logs")) {
                // Passes this order along so each parsed log can refer back to it.
                order.logs = OrderLog.fromJSONArray(realm, orderData.get("logs").asJsonArray, order)
            }

            // The JSON key completionTime fills estimatedCompletionTime.
            if (!orderData.get("completionTime").isJsonNull) {
                order.estimatedCompletionTime = DateUtils.fromUnixTime(orderData.get("completionTime").asLong)
            }

            if (!orderData.get("startingBalance").isJsonNull) {
                order.startingBalance = orderData.get("startingBalance").asDouble
            }
            if (!orderData.get("endingBalance").isJsonNull) {
                order.endingBalance = orderData.get("endingBalance").asDouble
            }
            // Upserts by id and needs an open write transaction; the returned object is the
            // unmanaged instance built above, not the managed copy Realm returns.
            realm.copyToRealmOrUpdate(order)
            return order
        }

        /**
         * The operator form allows Order[id]; it returns null when no row has that id.
         */
        operator fun get(id: Int): Order? {
            val realm = Realm.getDefaultInstance()
            return realm.where(Order::class.java).equalTo("id", id).findFirst()
        }

        /**
         * Newest dropoffTime first, as a live RealmResults tied to the default instance.
         */
        fun all(): RealmResults<Order> {
            val realm = Realm.getDefaultInstance()
            return realm.where(Order::class.java).sort("dropoffTime", Sort.DESCENDING).findAll()
        }
    }
}
