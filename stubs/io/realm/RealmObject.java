// Stand-in for Realm's RealmObject (Realm is not served here): holds change listeners.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmObject {
    final transient List<RealmChangeListener<RealmObject>> listeners = new ArrayList<>();

    // Not generic: Kotlin cannot infer a type variable from `addChangeListener { order -> ... }`.
    public final void addChangeListener(RealmChangeListener<RealmObject> listener) {
        // Stores a null listener as well, where Realm throws IllegalArgumentException.
        listeners.add(listener);
    }

    public final void removeAllChangeListeners() {
        listeners.clear();
    }
}
