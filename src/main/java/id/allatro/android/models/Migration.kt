/*
 * Upgrades the stored Realm schema from an older version by adding fields to existing classes. The
 * steps run in order starting at oldVersion, and each one advances the local version. A database
 * at version 1 therefore receives the steps for versions 2, 3, 4 and 5 in one call. newVersion is
 * not read, and the final step leaves the local version unchanged.
 */
package id.allatro.android.models

import io.realm.DynamicRealm
import io.realm.RealmMigration
import java.util.Date

class Migration: RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        // Each step bumps the version so the following steps run as well
        var version = oldVersion
        if (version == 0L) {
            // get returns null when the schema has no class with this name, and the !! then
            // throws.
            val locationSchema = schema.get("PickupLocation")!!
            locationSchema.addField("phone", String::class.java)
            version = 1
        }
        if (version == 1L) {
            val orderSchema = schema.get("Order")!!
            orderSchema.addField("estimatedCompletionTime", Date::class.java)
            version = 2
        }
        if (version == 2L) {
            val orderSchema = schema.get("Order")!!
            // javaPrimitiveType makes the field a required double rather than a nullable Double.
            orderSchema.addField("balanceUsed", Double::class.javaPrimitiveType)
            version = 3
        }
        if (version == 3L) {
            val orderSchema = schema.get("Order")!!
            orderSchema.addField("startingBalance", Double::class.javaPrimitiveType)
                    .addField("endingBalance", Double::class.javaPrimitiveType)
            version = 4
        }
        // Databases at version 4 receive all five new Order fields in one chained call.
        if (version == 4L) {
            val orderSchema = schema.get("Order")!!
            orderSchema
                    .addField("cashbackValue", Double::class.javaPrimitiveType)
                    .addField("weight", Double::class.javaPrimitiveType)
                    .addField("type", Int::class.javaPrimitiveType)
                    .addField("balanceAdded", Double::class.javaPrimitiveType)
                    .addField("cashPayment", Double::class.javaPrimitiveType)
        }
    }

}
