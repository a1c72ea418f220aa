// Stand-in for FirebaseFirestoreException: a Firestore failure; its code is taken and not kept, as nothing reads it.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public enum Code {ABORTED, NOT_FOUND}

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
    }
}
