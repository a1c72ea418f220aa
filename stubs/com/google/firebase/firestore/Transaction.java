// Stand-in for Firestore's Transaction: reads the stand-in store and collects updates to apply all together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<T> {
        T apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private record Update(DocumentReference doc, String field, Object value) {
    }

    private final List<Update> updates = new ArrayList<>();

    Transaction() {
    }

    /**
     * Unlike real Firestore, which throws when a read follows a write in a transaction, this stub
     * allows reads at any point.
     */
    public DocumentSnapshot get(DocumentReference doc) throws FirebaseFirestoreException {
        return new DocumentSnapshot(doc.id, Store.read(doc));
    }

    public Transaction update(DocumentReference doc, String field, Object value) {
        updates.add(new Update(doc, field, value));
        return this;
    }

    /** Applies every update, or none if one of the documents is missing (NOT_FOUND). Caller holds the store lock. */
    void commit() throws FirebaseFirestoreException {
        Map<String, DocumentReference> docs = new LinkedHashMap<>();
        Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
        for (Update u : updates) {
            String path = u.doc().path();
            if (!fields.containsKey(path)) {
                Map<String, Object> f = Store.read(u.doc());
                if (f == null)
                    throw new FirebaseFirestoreException("No document to update: " + path,
                            FirebaseFirestoreException.Code.NOT_FOUND);
                docs.put(path, u.doc());
                fields.put(path, f);
            }
            // Dotted field names stay flat here, unlike Firestore, which reads them as nested
            // paths.
            Store.apply(fields.get(path), u.field(), u.value());
        }
        for (String path : docs.keySet()) Store.write(docs.get(path), fields.get(path));
    }
}
