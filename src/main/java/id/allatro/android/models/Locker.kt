/*
 * Realm model for a locker with rack, number and PIN. It is read by id or upserted by id from
 * server JSON. fromJSON always marks the locker active and needs an open write transaction on the
 * realm passed in.
 */
package id.allatro.android.models

import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Locker: RealmObject() {

    @PrimaryKey var id: Int = 0
    var rack: String? = null
    var number: String? = null
    var pin: String? = null
    var isActive: Boolean = true

    companion object {

        fun get(id: Int) : Locker? {
            val realm = Realm.getDefaultInstance()
            return realm.where(Locker::class.java).equalTo("id", id).findFirst()
        }

        fun fromJSON(realm: Realm, lockerData: JsonObject): Locker {
            val locker = Locker()
            locker.id = lockerData["id"].asInt
            // The server field rackName feeds the model's rack property.
            locker.rack = lockerData["rackName"].asString
            locker.number = lockerData["number"].asString
            locker.pin = lockerData["pin"].asString
            locker.isActive = true
            realm.copyToRealmOrUpdate(locker)
            // The returned object is unmanaged; the stored copy is the one copyToRealmOrUpdate
            // wrote.
            return locker
        }

    }

}
