// Stand-in for Firestore's Query: equality filters over one collection of the stand-in store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final String collection;
    private final List<Object[]> filters;

    Query(String collection, List<Object[]> filters) {
        this.collection = collection;
        this.filters = filters;
    }

    /** Documents whose field equals value (numbers compare by value). */
    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, Store.normalize(value)});
        return new Query(collection, more);
    }

    /** Runs the query. */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        synchronized (Store.class) {
            // Matches come in insertion order here, whereas real Firestore returns them sorted by
            // document id.
            for (Map.Entry<String, Map<String, Object>> e : Store.collection(collection).entrySet()) {
                boolean match = true;
                for (Object[] f : filters) {
                    Map<String, Object> fields = e.getValue();
                    if (!fields.containsKey((String) f[0]) || !Store.same(fields.get((String) f[0]), f[1])) match = false;
                }
                if (match) docs.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
            }
        }
        return Tasks.forResult(new QuerySnapshot(docs));
    }
}
