// Stand-in for GoogleSignIn: one process-wide account, signed in through the intent of the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Random;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.ACCOUNT_ID";
    /** The id of this process's account: "g" and 10 digits. */
    static final String ACCOUNT_ID = String.format("g%010d", Math.floorMod(new Random().nextLong(), 10_000_000_000L));
    /** The signed-in account, or null until an interactive sign-in has finished (and after sign-out). */
    static GoogleSignInAccount signedIn = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Data carrying the account extra signs that account in; anything else (null: cancelled) fails with 12501. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (id == null) return Tasks.forException(new ApiException(12501));
        signedIn = new GoogleSignInAccount(id);
        return Tasks.forResult(signedIn);
    }
}
