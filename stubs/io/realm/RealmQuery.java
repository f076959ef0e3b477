// Stand-in for Realm's RealmQuery (Realm is not served here): filters the in-memory objects.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final Class<E> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private boolean negate;
    private Comparator<Object> order;

    RealmQuery(Class<E> type) {
        this.type = type;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String field, Object[] values) {
        return add(field, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> not() {
        negate = true;
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field, Sort sort) {
        Comparator<Object> c = Comparator.comparing(o -> (Comparable) value(o, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sort == Sort.ASCENDING ? c : c.reversed();
        return this;
    }

    public E findFirst() {
        List<E> list = list();
        return list.isEmpty() ? null : list.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    @SuppressWarnings("unchecked")
    List<E> list() {
        List<E> list = new ArrayList<>();
        for (RealmObject o : Realm.table(type).values())
            if (conditions.stream().allMatch(c -> c.test(o))) list.add((E) o);
        if (order != null) list.sort(order);
        return list;
    }

    /**
     * Field names are not checked here, so an unknown name fails with IllegalArgumentException
     * only when the query runs, unlike Realm, which throws as soon as the condition is added.
     */
    private RealmQuery<E> add(String path, Predicate<Object> test) {
        boolean negated = negate;
        negate = false;
        conditions.add(o -> matches(o, path, test) != negated);
        return this;
    }

    // "logs.id" matches when any element of the list field logs has a matching id.
    private static boolean matches(Object o, String path, Predicate<Object> test) {
        int dot = path.indexOf('.');
        if (dot < 0) return test.test(value(o, path));
        for (Object item : (Iterable<?>) value(o, path.substring(0, dot)))
            if (matches(item, path.substring(dot + 1), test)) return true;
        return false;
    }

    private static Object value(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }
}
