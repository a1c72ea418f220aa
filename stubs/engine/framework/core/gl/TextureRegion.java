// Stand-in for the game engine's TextureRegion (a rectangle of a texture, in pixels).
package engine.framework.core.gl;

/** A rectangle of a texture in texture pixels; the texture is null for a region without one. */
public class TextureRegion {

    public final Texture texture;
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public TextureRegion(Texture texture, float x, float y, float width, float height) {
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A region that belongs to no texture yet; textureWidth and textureHeight only describe the
     * texture it is meant for. Graphics draws it as a translucent yellow rectangle.
     */
    public TextureRegion(float textureWidth, float textureHeight, float x, float y, float width,
                         float height) {
        this(null, x, y, width, height);
    }
}
