// Stands in for Realm (io.realm), which cannot run on a desktop JVM.
package io.realm;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions join with AND unless or() comes between them; beginGroup/endGroup bracket them.
 * Results are the stored objects themselves.
 */
public class RealmQuery<E> {

    private final List<E> objects;
    private final Deque<Object[]> groups = new ArrayDeque<>();
    private Predicate<E> condition;
    private boolean or;
    private Comparator<E> order;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return add(o -> Objects.equals(Realm.value(o, field), value));
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return add(o -> !Objects.equals(Realm.value(o, field), value));
    }

    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Object[]{condition, or});
        condition = null;
        or = false;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> endGroup() {
        Predicate<E> group = condition == null ? o -> true : condition;
        Object[] outer = groups.pop();
        condition = (Predicate<E>) outer[0];
        or = (Boolean) outer[1];
        return add(group);
    }

    /** Null values sort first in ascending order, as in Realm. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field, Sort sort) {
        Comparator<E> ascending = Comparator.comparing(o -> (Comparable) Realm.value(o, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sort == Sort.DESCENDING ? ascending.reversed() : ascending;
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (E object : objects) {
            if (condition == null || condition.test(object)) {
                results.add(object);
            }
        }
        if (order != null) {
            results.sort(order);
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> add(Predicate<E> next) {
        condition = condition == null ? next : or ? condition.or(next) : condition.and(next);
        or = false;
        return this;
    }
}
