// Stand-in for Realm (io.realm): the real database is native code that does not run on the JVM.
// It keeps the stored objects in memory, in insertion order, and hands them out live, so a setter
// called inside a transaction is kept; each commit writes them all as JSON to the configured file.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Gson GSON = new Gson();
    private static RealmConfiguration configuration;
    private static Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();

    public static synchronized void setDefaultConfiguration(RealmConfiguration config) {
        configuration = config;
        tables = new LinkedHashMap<>();
        if (!config.file.exists()) return;
        try (Reader reader = new FileReader(config.file)) {
            JsonObject stored = new JsonParser().parse(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : stored.entrySet()) {
                Class<?> clazz = Class.forName(table.getKey());
                List<Object> objects = new ArrayList<>();
                for (JsonElement object : table.getValue().getAsJsonArray()) {
                    objects.add(GSON.fromJson(object, clazz));
                }
                tables.put(clazz, objects);
            }
        } catch (Exception e) {
            if (!config.deleteIfMigrationNeeded) throw new IllegalStateException(e);
            config.file.delete();
        }
    }

    public static Realm getDefaultInstance() {
        if (configuration == null) throw new IllegalStateException("no default configuration");
        return new Realm();
    }

    static synchronized List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Empty here, so nothing is locked and writes made outside a transaction still go through,
     * whereas Realm itself throws IllegalStateException for such writes.
     */
    public void beginTransaction() {
    }

    /** An instance holds nothing of its own here: the tables are shared and written on commit. */
    public void close() {
    }

    public void commitTransaction() {
        synchronized (Realm.class) {
            JsonObject stored = new JsonObject();
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                JsonArray objects = new JsonArray();
                for (Object object : table.getValue()) objects.add(GSON.toJsonTree(object));
                stored.add(table.getKey().getName(), objects);
            }
            try (Writer writer = new FileWriter(configuration.file)) {
                GSON.toJson(stored, writer);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Realm returns a managed copy and throws if an object with the same primary key is already
     * stored, but this stub stores and returns the same instance with no key check.
     */
    public <E> E copyToRealm(E object) {
        synchronized (Realm.class) {
            List<Object> table = table(object.getClass());
            if (!table.contains(object)) table.add(object);
        }
        return object;
    }

    /** Replaces the stored object with the same primary key in its place, or adds it at the end. */
    public <E> E copyToRealmOrUpdate(E object) {
        synchronized (Realm.class) {
            List<Object> table = table(object.getClass());
            Object key = primaryKey(object);
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) return object;
                if (key != null && key.equals(primaryKey(table.get(i)))) {
                    table.set(i, object);
                    return object;
                }
            }
            // Realm throws IllegalArgumentException when the class has no @PrimaryKey, but here
            // such an object is simply appended.
            table.add(object);
        }
        return object;
    }

    private static Object primaryKey(Object object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return RealmQuery.value(object, field.getName());
        }
        return null;
    }
}
