// Stand-in for Firestore's MetadataChanges: whether metadata-only changes are reported (ignored in memory).
package com.google.firebase.firestore;

public enum MetadataChanges {
    INCLUDE
}
