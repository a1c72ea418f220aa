// Stand-in for Firestore's SnapshotMetadata: in memory every snapshot is already confirmed.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata CONFIRMED = new SnapshotMetadata();

    private SnapshotMetadata() {
    }

    /** The snapshot has writes not yet confirmed by the server: never, in memory. */
    public boolean hasPendingWrites() {
        return false;
    }
}
