// Stand-in for the Firestore backend: the one in-memory store of this process and its document listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Store {
    /** collection name -> document id -> fields (flat names; integers kept as Long). */
    private static final Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
    /** "collection/id" -> active snapshot listeners of that document. */
    private static final Map<String, List<Registration>> listeners = new HashMap<>();

    private Store() {
    }

    static synchronized Map<String, Map<String, Object>> collection(String name) {
        return data.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** A copy of the document's fields, or null when it does not exist. */
    static synchronized Map<String, Object> read(DocumentReference doc) {
        Map<String, Object> fields = collection(doc.collection).get(doc.id);
        return fields == null ? null : new LinkedHashMap<>(fields);
    }

    /** Replaces the document (null deletes it) and, if that changed it, tells its listeners. */
    static synchronized void write(DocumentReference doc, Map<String, Object> fields) {
        Map<String, Map<String, Object>> coll = collection(doc.collection);
        if (Objects.equals(coll.get(doc.id), fields)) return;
        if (fields == null) coll.remove(doc.id);
        else coll.put(doc.id, new LinkedHashMap<>(fields));
        for (Registration r : listeners.getOrDefault(doc.path(), List.of())) r.post(fields);
    }

    /** The fields with the data's fields set on them (a new document when fields is null). */
    static Map<String, Object> with(Map<String, Object> fields, Map<String, Object> data) {
        Map<String, Object> result = fields == null ? new LinkedHashMap<>() : fields;
        for (Map.Entry<String, Object> e : data.entrySet()) apply(result, e.getKey(), e.getValue());
        return result;
    }

    /** Sets one field; a FieldValue deletes it, stamps the time or increments it. */
    static void apply(Map<String, Object> fields, String field, Object value) {
        if (value instanceof FieldValue) ((FieldValue) value).applyTo(fields, field);
        else fields.put(field, normalize(value));
    }

    static Object normalize(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;
    }

    /** Equality as a query filter sees it: numbers compare by value. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float)
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    static synchronized ListenerRegistration listen(DocumentReference doc, EventListener<DocumentSnapshot> listener) {
        Registration r = new Registration(doc, listener);
        listeners.computeIfAbsent(doc.path(), k -> new ArrayList<>()).add(r);
        r.post(read(doc));
        return r;
    }

    private static final class Registration implements ListenerRegistration {
        final DocumentReference doc;
        final EventListener<DocumentSnapshot> listener;
        volatile boolean active = true;

        Registration(DocumentReference doc, EventListener<DocumentSnapshot> listener) {
            this.doc = doc;
            this.listener = listener;
        }

        /** Delivers a snapshot of the given state later on the main looper, unless removed by then. */
        void post(Map<String, Object> fields) {
            DocumentSnapshot snapshot = new DocumentSnapshot(doc.id, fields);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (Store.class) {
                List<Registration> list = listeners.get(doc.path());
                if (list != null) list.remove(this);
            }
        }
    }
}
