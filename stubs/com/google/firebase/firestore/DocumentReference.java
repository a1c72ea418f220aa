// Stand-in for Firestore's DocumentReference: an in-memory document of the stand-in store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final String collection;
    final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    String path() {
        return collection + "/" + id;
    }

    /** Reads the document. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, Store.read(this)));
    }

    /** Writes the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        Store.write(this, Store.with(null, data));
        return Tasks.forResult(null);
    }

    /** Merges the map into the document, creating it if needed. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (Store.class) {
            Store.write(this, Store.with(Store.read(this), data));
        }
        return Tasks.forResult(null);
    }

    /** Updates one field (the name is taken flat, dots included); fails with NOT_FOUND if the document is missing. */
    public Task<Void> update(String field, Object value) {
        synchronized (Store.class) {
            Map<String, Object> fields = Store.read(this);
            if (fields == null)
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path(),
                        FirebaseFirestoreException.Code.NOT_FOUND));
            Store.apply(fields, field, value);
            Store.write(this, fields);
        }
        return Tasks.forResult(null);
    }

    /** Deletes the document. */
    public Task<Void> delete() {
        Store.write(this, null);
        return Tasks.forResult(null);
    }

    /** The listener gets the current snapshot at once, then one after every change, all posted on the main looper. */
    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<DocumentSnapshot> listener) {
        return Store.listen(this, listener);
    }
}
