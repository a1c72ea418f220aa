// Stand-in for GoogleSignInAccount: a signed-in account of the stand-in sign-in, with a player id and a name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;

    GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** "Ann " and the last 4 characters of the id. */
    public String getDisplayName() {
        return "Ann " + id.substring(Math.max(0, id.length() - 4));
    }
}
