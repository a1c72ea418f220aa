// Stand-in for the game engine's Engine (the screen an activity runs each frame).
package gamelib.core.framework;

/**
 * The screen that a {@link gamelib.core.framework.gl.RenderActivity} runs: every frame it calls
 * {@link #update} and then {@link #present}; touches arrive through {@link #onTouch}.
 */
public abstract class Engine {

    /** Advances the screen by deltaTime seconds. */
    public abstract void update(float deltaTime);

    /** Draws the screen; deltaTime is the same value update just received. */
    public abstract void present(float deltaTime);

    /**
     * A touch on the render view.
     *
     * @param action MotionEvent.getActionMasked()
     * @param x      x in surface pixels
     * @param y      y in surface pixels
     */
    public abstract void onTouch(int action, float x, float y);
}
