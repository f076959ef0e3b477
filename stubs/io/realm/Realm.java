// Stand-in for Realm (not served here): keeps objects in memory for the life of the process.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {
    private static final Map<Class<?>, Map<Object, RealmObject>> store = new HashMap<>();
    private static final Realm instance = new Realm();
    private static RealmConfiguration configuration;
    private final Set<RealmObject> touched = Collections.newSetFromMap(new IdentityHashMap<>());
    private int depth;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Ignores the context; the real init loads the native library.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration config) {
        configuration = config;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return configuration;
    }

    public static Realm getDefaultInstance() {
        return instance;
    }

    static Map<Object, RealmObject> table(Class<?> type) {
        return store.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    /**
     * Nests by counting; the real Realm throws when a write transaction is already open.
     */
    public void beginTransaction() {
        depth++;
    }

    public void commitTransaction() {
        if (--depth > 0) return;
        List<RealmObject> changed = new ArrayList<>(touched);
        touched.clear();
        for (RealmObject o : changed)
            for (RealmChangeListener<RealmObject> l : new ArrayList<>(o.listeners)) l.onChange(o);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /** Releases nothing: every caller shares the one in-memory instance. */
    public void close() {
    }

    public void deleteAll() {
        // Allowed outside a transaction and fires no listeners, where the real method throws
        // outside one.
        store.clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(type);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E obj) {
        try {
            List<Field> fields = new ArrayList<>();
            Object key = null;
            for (Field f : obj.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                fields.add(f);
                if (f.isAnnotationPresent(PrimaryKey.class)) key = f.get(obj);
            }
            Map<Object, RealmObject> table = table(obj.getClass());
            E stored = (E) table.get(key);
            // A new object is kept itself, not copied; no transaction or primary key is required,
            // unlike the real method.
            if (stored == null) table.put(key, stored = obj);
            for (Field f : fields) {
                Object value = f.get(obj);
                if (value instanceof RealmObject) value = copyToRealmOrUpdate((RealmObject) value);
                if (value instanceof RealmList) {
                    RealmList<Object> managed = new RealmList<>();
                    for (Object o : (RealmList<?>) value) managed.add(copyToRealmOrUpdate((RealmObject) o));
                    Object old = f.get(stored);
                    if (old instanceof RealmList) {
                        ((RealmList<Object>) old).clear();
                        ((RealmList<Object>) old).addAll(managed);
                        continue;
                    }
                    value = managed;
                }
                f.set(stored, value);
            }
            touched.add(stored);
            return stored;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
