// Stand-in for the game engine's Texture (an asset image decoded into a Bitmap).
package engine.framework.core.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** An asset PNG decoded at its own size (no density scaling). */
public class Texture {

    private final Context context;
    /** The asset path, e.g. "ui.png". */
    public final String file;
    /** The decoded image; Graphics draws from it. */
    public Bitmap bitmap;

    /**
     * Decodes the asset; a missing or undecodable file throws a RuntimeException naming it.
     */
    public Texture(Context context, String file) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.file = file;
        reload();
    }

    /** Decodes the asset again. */
    public void reload() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded;
        try (InputStream in = context.getAssets().open(file)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load texture '" + file + "'", e);
        }
        if (decoded == null)
            throw new RuntimeException("Couldn't decode texture '" + file + "'");
        bitmap = decoded;
    }
}
