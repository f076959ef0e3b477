// Stand-in for Realm's RealmSchema (Realm is not served here): records class names.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema s = new RealmObjectSchema();
        // Silently replaces an existing class; Realm throws instead.
        classes.put(className, s);
        return s;
    }
}
