// Stand-in for Realm's DynamicRealm (Realm is not served here): only gives a schema.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
