package video.movieous.engine.core;

import java.nio.FloatBuffer;

/**
 * Stand-in for the GL renderer's base filter. Without GL there are no texture coordinates to draw
 * with and no frame buffer to size, so these calls change nothing.
 */
public class Filter extends IdentityFilter {
    protected void setTextureBuffers(FloatBuffer[] textureBuffers) {
    }

    protected void updateFrameBuffer() {
    }
}
