// Stand-in for Firestore's DocumentSnapshot: a copy of one document of the stand-in store at one moment.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentSnapshot {
    final String id;
    private final Map<String, Object> fields;

    /** fields null means the document does not exist. */
    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields == null ? null : new LinkedHashMap<>(fields);
    }

    /** The document exists. */
    public boolean exists() {
        return fields != null;
    }

    /** A String field, or null. */
    public String getString(String field) {
        Object v = fields == null ? null : fields.get(field);
        return v instanceof String ? (String) v : null;
    }

    /** A number field as a Long, or null. */
    public Long getLong(String field) {
        Object v = fields == null ? null : fields.get(field);
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    /** The snapshot's metadata. */
    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.CONFIRMED;
    }
}
