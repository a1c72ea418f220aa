// Stand-in for Firestore's SetOptions: only the merge option exists.
package com.google.firebase.firestore;

public class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /** Merge into the existing document. */
    public static SetOptions merge() {
        return MERGE;
    }
}
