// Stand-in for Realm's query (io.realm): conditions on field values, matched against the stand-in
// Realm's stored objects.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {

    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * Realm rejects an unknown field name here, but this stub only records it, so value() throws
     * later, at read time, and never if nothing is stored.
     */
    public RealmQuery<E> equalTo(String fieldName, Object value) {
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    /** The result is live: each read answers from the objects stored at that moment. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    List<E> matches() {
        List<E> matches = new ArrayList<>();
        synchronized (Realm.class) {
            for (Object object : Realm.table(clazz)) {
                boolean match = true;
                for (int i = 0; i < fields.size() && match; i++) {
                    Object value = value(object, fields.get(i));
                    match = value == null ? values.get(i) == null : value.equals(values.get(i));
                }
                if (match) matches.add(clazz.cast(object));
            }
        }
        return matches;
    }

    static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + fieldName + " in " + object.getClass(), e);
        }
    }
}
