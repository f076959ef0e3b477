// Stand-in for Realm's RealmMigration (Realm is not served here).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
