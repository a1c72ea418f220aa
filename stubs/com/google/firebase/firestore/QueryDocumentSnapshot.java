// Stand-in for Firestore's QueryDocumentSnapshot: an existing document found by a query of the stand-in store.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> fields) {
        super(id, fields);
    }

    /** The document id. */
    public String getId() {
        return id;
    }
}
