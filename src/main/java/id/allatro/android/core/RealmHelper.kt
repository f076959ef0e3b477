/*
 * Prunes local orders that a server list no longer names; with codes A and B, a stored C is
 * deleted.
 */
package id.allatro.android.core

import id.allatro.android.models.Order
import io.realm.Realm

class RealmHelper {

    /**
     * Must run inside the caller's transaction. Deletes every stored order whose code is not in
     * codes.
     */
    fun cleanUpOrders(codes: Array<String>, realm: Realm) {
        realm.where(Order::class.java).not().`in`("code", codes).findAll().deleteAllFromRealm()
    }
}
