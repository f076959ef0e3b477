/*
 * Stores pickup locations in Realm. fromJSON parses a server JSON object, saves it with
 * copyToRealmOrUpdate inside the caller's write transaction and returns the unmanaged object, and
 * get reads one back by id from the default Realm instance.
 */
package id.allatro.android.models

import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PickupLocation : RealmObject() {
    @PrimaryKey
    var id: Int = 0

    var name: String? = null
    var lat: Double? = null
    var long: Double? = null
    var address: String? = null
    var phone: String? = null
    var status: Int = 0


    companion object {
        fun fromJSON(realm: Realm, locationData: JsonObject): PickupLocation {
            val location = PickupLocation()

            location.id = locationData.get("id").asInt
            location.name = locationData.get("name").asString
            location.address = locationData.get("address").asString
            location.lat = locationData.get("lat").asDouble
            location.long = locationData.get("long").asDouble

            // Phone is optional: a JSON null leaves the field null, while name, address, lat and
            // long must be present and non-null.
            if (!locationData.get("phone").isJsonNull){
                location.phone = locationData.get("phone").asString
            }

            realm.copyToRealmOrUpdate(location)

            return location
        }

        fun get(id: Int): PickupLocation? {
            return Realm.getDefaultInstance().where<PickupLocation>(PickupLocation::class.java)
                .equalTo("id", id)
                .findFirst()
        }
    }
}
