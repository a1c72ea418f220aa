// Stand-in for FirebaseFirestoreSettings: settings the in-memory stand-in store accepts and ignores.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {
    }

    public static class Builder {
        /** Turns local persistence on or off. */
        public Builder setPersistenceEnabled(boolean persistenceEnabled) {
            return this;
        }

        /** Builds the settings. */
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
