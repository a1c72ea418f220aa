// Stand-in for the game engine's Graphics (draws on a Canvas-backed Bitmap instead of OpenGL).
package engine.framework.core.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws texture regions, rectangles and text onto an ARGB_8888 Bitmap through a Canvas. Nothing
 * is drawn before the first {@link #resize}. A transform set with {@link #setTransform} applies
 * to every later draw except {@link #clear}.
 */
public class Graphics {

    private static final int MISSING_TEXTURE_COLOR = 0x66FFFF00;

    private Bitmap bitmap;
    private Canvas canvas;
    private int width;
    private int height;

    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();

    public Graphics() {
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setStyle(Paint.Style.FILL);
    }

    /** Makes a new bitmap of that size, only when the size changes. */
    public void resize(int w, int h) {
        if (bitmap != null && w == width && h == height) return;
        if (w <= 0 || h <= 0) {
            bitmap = null;
            canvas = null;
            width = 0;
            height = 0;
            return;
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.setMatrix(matrix);
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The bitmap drawn on, or null before the first resize. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Later draws map x to x * scale + dx and y to y * scale + dy. */
    public void setTransform(float scale, float dx, float dy) {
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        if (canvas != null) canvas.setMatrix(matrix);
    }

    /** Fills the whole bitmap with the colour, whatever the transform. */
    public void clear(int color) {
        if (canvas == null) return;
        canvas.drawColor(color, PorterDuff.Mode.SRC);
    }

    /**
     * Draws the region's rectangle of its texture into the rectangle (x, y, w, h), filtered. A
     * region without a texture fills the rectangle with translucent yellow.
     */
    public void drawRegion(TextureRegion r, float x, float y, float w, float h) {
        if (canvas == null || r == null) return;
        dstRect.set(x, y, x + w, y + h);
        if (r.texture == null || r.texture.bitmap == null) {
            fillPaint.setColor(MISSING_TEXTURE_COLOR);
            canvas.drawRect(dstRect, fillPaint);
            return;
        }
        srcRect.set(Math.round(r.x), Math.round(r.y),
                Math.round(r.x + r.width), Math.round(r.y + r.height));
        canvas.drawBitmap(r.texture.bitmap, srcRect, dstRect, bitmapPaint);
    }

    /** Fills the rectangle with the colour (alpha included). */
    public void drawRect(float x, float y, float w, float h, int color) {
        if (canvas == null) return;
        fillPaint.setColor(color);
        dstRect.set(x, y, x + w, y + h);
        canvas.drawRect(dstRect, fillPaint);
    }

    /**
     * Draws anti-aliased text with its baseline at y.
     *
     * @param align -1 left edge at x, 0 centred on x, 1 right edge at x
     */
    public void drawText(String text, float x, float y, float size, int color, int align) {
        if (canvas == null || text == null) return;
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        textPaint.setTextAlign(align < 0 ? Paint.Align.LEFT
                : align > 0 ? Paint.Align.RIGHT : Paint.Align.CENTER);
        canvas.drawText(text, x, y, textPaint);
    }
}
