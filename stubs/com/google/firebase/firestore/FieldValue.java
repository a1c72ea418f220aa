// Stand-in for Firestore's FieldValue: a delete, server-time or increment marker the stand-in store resolves on write.
package com.google.firebase.firestore;

import java.util.Map;

public class FieldValue {
    private static final int DELETE = 0, SERVER_TIME = 1, INCREMENT = 2;
    private final int kind;
    private final long amount;

    private FieldValue(int kind, long amount) {
        this.kind = kind;
        this.amount = amount;
    }

    /** Deletes the field. */
    public static FieldValue delete() {
        return new FieldValue(DELETE, 0);
    }

    /** The server's time (a Long of milliseconds). */
    public static FieldValue serverTimestamp() {
        return new FieldValue(SERVER_TIME, 0);
    }

    /** Adds n to the number field (0 if absent). */
    public static FieldValue increment(long n) {
        return new FieldValue(INCREMENT, n);
    }

    void applyTo(Map<String, Object> fields, String field) {
        if (kind == DELETE) fields.remove(field);
        else if (kind == SERVER_TIME) fields.put(field, System.currentTimeMillis());
        else {
            Object old = fields.get(field);
            if (old instanceof Double || old instanceof Float) fields.put(field, ((Number) old).doubleValue() + amount);
            else fields.put(field, (old instanceof Number ? ((Number) old).longValue() : 0L) + amount);
        }
    }
}
