// Stand-in for Realm's RealmResults (Realm is not served here): live, reruns its query on each read.
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.list().get(index);
    }

    @Override
    public int size() {
        return query.list().size();
    }

    /** Walks one run of the query, not one run per element. */
    @Override
    public Iterator<E> iterator() {
        return query.list().iterator();
    }

    public boolean deleteAllFromRealm() {
        // No write transaction is checked, unlike Realm, which throws IllegalStateException
        // outside one.
        return Realm.table(query.type).values().removeAll(query.list());
    }
}
