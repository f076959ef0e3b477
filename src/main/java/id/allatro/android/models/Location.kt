/*
 * Realm model for a location, with helpers that import it from server JSON. fromJSONArray first
 * marks every stored location inactive, then upserts each array entry by id through fromJSON.
 * Listed entries take isActive from their JSON, while stored locations missing from the array stay
 * inactive. Callers must already hold a write transaction on the realm they pass, because
 * copyToRealmOrUpdate requires one.
 */
package id.allatro.android.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Location: RealmObject() {

    @PrimaryKey var id: Int = 0
    var name: String? = null
    var address: String? = null
    var isActive: Boolean = true
    /**
     * Holds the ordinal of a Status value, so NULL is 0 and FULL is 3. Reordering the enum
     * constants changes the meaning of values already stored.
     */
    var status: Int = Status.NULL.ordinal
    var lat: Double? = null
    var long: Double? = null

    enum class Status(value: String) {
        NULL("null"),
        AVAILABLE("Available"),
        RUNNING_LOW("Running Low"),
        FULL("Full")
    }

    companion object {

        fun get(id: Int) : Location? {
            // This instance is left open, and a managed result stays readable only while its Realm
            // is open.
            val realm = Realm.getDefaultInstance()
            return realm.where(Location::class.java).equalTo("id", id).findFirst()
        }

        fun fromJSONArray(realm: Realm, locationJSONArray: JsonArray): RealmList<Location> {
            for ( location in realm.where(Location::class.java).findAll() ) {
                location.isActive = false
                realm.copyToRealmOrUpdate(location)
            }
            // The list collects the unmanaged objects that fromJSON returns.
            val locations = RealmList<Location>()
            for ( locationObject in locationJSONArray ) {
                locations.add(
                    fromJSON(realm, locationObject.asJsonObject)
                )
            }
            return locations
        }

        fun fromJSON(realm: Realm, locationData: JsonObject): Location {
            val location = Location()
            location.id         = locationData["id"].asInt
            location.name       = locationData["name"].asString
            location.address    = locationData["address"].asString
            location.isActive   = locationData["isActive"].asBoolean
            location.status     = locationData["status"].asInt
            location.lat        = locationData["lat"].asDouble
            location.long       = locationData["long"].asDouble
            realm.copyToRealmOrUpdate(location)
            // Returns the unmanaged object built here rather than the managed copy. Later changes
            // to it are not persisted unless it is copied again.
            return location
        }

    }

}
