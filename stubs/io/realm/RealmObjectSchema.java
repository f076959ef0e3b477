// Stand-in for Realm's RealmObjectSchema (Realm is not served here): records field names.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmObjectSchema {
    private final Map<String, Class<?>> fields = new HashMap<>();

    public RealmObjectSchema addField(String name, Class<?> type) {
        // A repeated name overwrites here; Realm throws instead.
        fields.put(name, type);
        return this;
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }
}
