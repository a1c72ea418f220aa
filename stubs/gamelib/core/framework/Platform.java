// Stand-in for the game engine's Platform (store-page helper).
package gamelib.core.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Knows the attached app and points intents at its store page. */
public final class Platform {

    // Only the package name is kept, so no activity is held past its life.
    private static String packageName;

    private Platform() {
    }

    /** Remembers the app the activity belongs to. */
    public static void attach(Activity activity) {
        packageName = activity.getPackageName();
    }

    /**
     * Sets the intent's data to the attached app's store page,
     * {@code market://details?id=<package>}, and returns the same intent. Before any attach the
     * intent is returned unchanged.
     */
    public static Intent prepareIntent(Intent intent) {
        if (packageName != null)
            intent.setData(Uri.parse("market://details?id=" + packageName));
        return intent;
    }
}
