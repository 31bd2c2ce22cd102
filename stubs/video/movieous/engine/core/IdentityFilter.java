package video.movieous.engine.core;

import android.graphics.Bitmap;

/**
 * Stand-in for the GL renderer's pass-through filter; it does no GL. It keeps the texture and the
 * size that the previous stage hands on, and sees each drawn frame's pixels through draw().
 */
public class IdentityFilter {
    protected int textureId;
    protected int width;
    protected int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    protected void setWidth(int width) {
        this.width = width;
    }

    protected void setHeight(int height) {
        this.height = height;
    }

    public void setInputTexture(int textureId, IdentityFilter display) {
        this.textureId = textureId;
        setWidth(display.getWidth());
        setHeight(display.getHeight());
    }

    /**
     * Called for each drawn frame, after setInputTexture.
     */
    public void draw(Bitmap frame, long timestampUs) {
    }
}
