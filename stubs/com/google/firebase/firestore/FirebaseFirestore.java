// Stand-in for FirebaseFirestore: the entry point to the stand-in in-memory store shared by the whole process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    /** The instance. */
    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /** The collection with that name. */
    public CollectionReference collection(String collection) {
        return new CollectionReference(collection);
    }

    /**
     * Runs fn at once against the store, which is held locked meanwhile; its updates are applied
     * together when it returns. An exception fails the task and applies nothing.
     */
    public <T> Task<T> runTransaction(Transaction.Function<T> fn) {
        synchronized (Store.class) {
            try {
                Transaction transaction = new Transaction();
                T result = fn.apply(transaction);
                transaction.commit();
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }
}
