// Stands in for Realm (io.realm), which cannot run on a desktop JVM: an in-memory store kept for the life of the process.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Every instance shares one static store. Stored ("managed") objects are what the queries hand
 * out; copyFromRealm gives detached copies. Static, transient and @Ignore fields are not stored.
 */
public class Realm {

    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    private static boolean initialised;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        initialised = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialised) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        return new Realm();
    }

    /** Writes take effect at once; the transaction calls only mark where the app writes. */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(Realm.<E>stored(clazz));
    }

    /** Stores a copy and returns the stored object; its primary key must not be stored yet. */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (find(object) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + key(object));
        }
        E managed = copy(object);
        Realm.<E>stored(object.getClass()).add(managed);
        return managed;
    }

    /** Overwrites the stored object with the same primary key, or stores a copy. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        E managed = find(object);
        if (managed == null) {
            return copyToRealm(object);
        }
        copyFields(object, managed);
        return managed;
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        return object == null ? null : copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closing twice, or using a closed instance, is tolerated: the data stays in the store. */
    public void close() {
        closed = true;
    }

    static void remove(RealmObject object) {
        for (List<RealmObject> objects : STORE.values()) {
            objects.removeIf(o -> o == object);
        }
    }

    /** The stored value of a model field, looked up by its name as queries give it. */
    static Object value(Object object, String name) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            try {
                return get(object, c.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + name);
    }

    @SuppressWarnings("unchecked")
    private static <E> List<E> stored(Class<?> clazz) {
        return (List<E>) STORE.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static <E extends RealmObject> E find(E object) {
        for (E stored : Realm.<E>stored(object.getClass())) {
            if (Objects.equals(key(stored), key(object))) {
                return stored;
            }
        }
        return null;
    }

    private static Object key(Object object) {
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return get(object, field);
            }
        }
        throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey");
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !field.isAnnotationPresent(Ignore.class)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : fields(from.getClass())) {
                Object value = get(from, field);
                field.set(to, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
