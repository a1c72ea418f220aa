// Stand-in for Firestore's CollectionReference: a named collection of the stand-in store (and a query over it).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class CollectionReference extends Query {
    private static final Random random = new Random();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    CollectionReference(String collection) {
        super(collection, new ArrayList<>());
    }

    /** The document with that id. */
    public DocumentReference document(String id) {
        return new DocumentReference(collection, id);
    }

    /** Adds a document with a new unique id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        synchronized (Store.class) {
            String id;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 20; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
                id = sb.toString();
            } while (Store.collection(collection).containsKey(id));
            DocumentReference doc = new DocumentReference(collection, id);
            Store.write(doc, Store.with(null, data));
            return Tasks.forResult(doc);
        }
    }
}
