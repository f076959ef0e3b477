// Stand-in for Realm's RealmChangeListener (Realm is not served here).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
