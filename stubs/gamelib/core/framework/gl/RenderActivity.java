// Stand-in for the game engine's RenderActivity (no OpenGL: frames are drawn on a Canvas).
package gamelib.core.framework.gl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import engine.framework.core.Audio;
import engine.framework.core.gl.Graphics;
import gamelib.core.framework.Engine;

/**
 * An activity that runs an {@link Engine}. It keeps the GLSurfaceView.Renderer callbacks, but
 * nothing here touches OpenGL: the GL arguments are always null, the engine draws through
 * {@link #graphics} onto a Bitmap, and a plain View shows that Bitmap.
 *
 * <p>The render view calls {@link #onSurfaceCreated} on its first size and
 * {@link #onSurfaceChanged} on every size. While the activity is resumed, a main-looper Handler
 * runs {@link #onDrawFrame} every 16 ms once the engine exists and graphics has a size.
 */
public abstract class RenderActivity extends Activity implements GLSurfaceView.Renderer {

    private static final long FRAME_INTERVAL_MS = 16;
    private static final float FIRST_FRAME_DELTA = 1f / 60f;
    private static final float MAX_FRAME_DELTA = 0.1f;

    /** True on a television device (UI mode type television). */
    public boolean tvMode;
    /** What the engine draws with; created in onCreate. */
    public Graphics graphics;

    private Audio audio;
    private Engine engine;
    private RenderView renderView;
    private Handler frameHandler;
    private boolean resumed, surfaceLost;
    /** uptimeMillis of the last frame, or -1 when the next frame is the first one. */
    private long lastFrameTime = -1;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;
            if (engine != null && graphics.getWidth() > 0 && graphics.getHeight() > 0)
                onDrawFrame(null);
            if (resumed) frameHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int uiMode = getResources().getConfiguration().uiMode;
        tvMode = (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        graphics = new Graphics();
        audio = new Audio(this);
        frameHandler = new Handler(Looper.getMainLooper());
        renderView = new RenderView(this);
        setContentView(renderView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Like a GLSurfaceView's, the surface is lost on pause and created again on resume
        if (surfaceLost && renderView.getWidth() > 0) {
            onSurfaceCreated(null, null);
            onSurfaceChanged(null, renderView.getWidth(), renderView.getHeight());
        }
        surfaceLost = false;
        frameHandler.removeCallbacks(frameTask);
        frameHandler.post(frameTask);
    }

    @Override
    protected void onPause() {
        resumed = false;
        surfaceLost = true;
        frameHandler.removeCallbacks(frameTask);
        lastFrameTime = -1;
        super.onPause();
    }

    /** Creates the engine the first time a surface exists. */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (engine == null) engine = createEngine();
    }

    /** Sizes the graphics to the surface. */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        graphics.resize(width, height);
    }

    /**
     * One frame: update and present the engine with the seconds since the last frame (1/60 for
     * the first frame after a start or resume, at most 0.1), then redraw the view.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        float deltaTime;
        if (lastFrameTime < 0) deltaTime = FIRST_FRAME_DELTA;
        else deltaTime = Math.min((now - lastFrameTime) / 1000f, MAX_FRAME_DELTA);
        lastFrameTime = now;

        if (engine != null) {
            engine.update(deltaTime);
            engine.present(deltaTime);
        }
        if (renderView != null) renderView.invalidate();
    }

    /** Makes the engine this activity runs; called once, from the first onSurfaceCreated. */
    public abstract Engine createEngine();

    public Audio getAudio() {
        return audio;
    }

    /**
     * Called by the game's 100 ms loop. The real engine does its periodic work here; this
     * stand-in has nothing to do.
     */
    public void tick() {
        // Nothing to do in the stand-in.
    }

    /** Shows the graphics bitmap and passes touches to the engine. */
    private static final class RenderView extends View {
        private final RenderActivity activity;
        private boolean surfaceCreated;

        RenderView(Context context) {
            super(context);
            activity = (RenderActivity) context;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (!surfaceCreated) {
                surfaceCreated = true;
                activity.onSurfaceCreated(null, null);
            }
            activity.onSurfaceChanged(null, w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap bitmap = activity.graphics != null ? activity.graphics.getBitmap() : null;
            if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (activity.engine != null)
                activity.engine.onTouch(event.getActionMasked(), event.getX(), event.getY());
            return true;
        }
    }
}
