/*
 * Crops a normalized sub-rectangle out of its input texture. setRegion turns the rectangle into
 * four texture-coordinate quads, one per corner ordering named 0, 90, 180 and 270, and hands them
 * to the base Filter. setInputTexture sizes the output framebuffer to that fraction of the display
 * size, so the cropped area keeps its pixel scale.
 */
package video.movieous.engine.extra;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.movieous.engine.core.Filter;
import video.movieous.engine.core.IdentityFilter;

public class RegionFilter extends Filter {
    /**
     * The default covers the whole texture, so the filter passes its input through until setRegion
     * is called.
     */
    private RectF region = new RectF(0, 0, 1, 1);

    public void setRegion(RectF region) {
        this.region = region;
        // Each quad holds four corners as x,y pairs, 8 floats in 32 bytes, placed in direct
        // native-order buffers as OpenGL needs and rewound to position 0 so that drawing reads
        // from the start.
        FloatBuffer[] buffers = new FloatBuffer[4];

        float left = region.left;
        float top = region.top;
        float right = region.right;
        float bottom = region.bottom;

        float[] buffer0 = new float[]{
                left, top,
                right, top,
                left, bottom,
                right, bottom,
        };
        buffers[0] = ByteBuffer.allocateDirect(buffer0.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffers[0].put(buffer0).position(0);

        float[] buffer90 = new float[]{
                right, top,
                right, bottom,
                left, top,
                left, bottom,
        };
        buffers[1] = ByteBuffer.allocateDirect(buffer90.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffers[1].put(buffer90).position(0);

        float[] buffer180 = new float[]{
                right, bottom,
                left, bottom,
                right, top,
                left, top,
        };
        buffers[2] = ByteBuffer.allocateDirect(buffer180.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffers[2].put(buffer180).position(0);

        float[] buffer270 = new float[]{
                left, bottom,
                left, top,
                right, bottom,
                right, top,
        };
        buffers[3] = ByteBuffer.allocateDirect(buffer270.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffers[3].put(buffer270).position(0);

        setTextureBuffers(buffers);
    }

    public RectF getRegion() {
        return region;
    }

    @Override
    public void setInputTexture(int textureId, IdentityFilter display) {
        this.textureId = textureId;
        // The output size is the display size scaled by the region, e.g. 1280x720 with a 0.5x0.5
        // region gives 640x360, and the framebuffer is rebuilt to match.
        setWidth(Math.round(display.getWidth() * region.width()));
        setHeight(Math.round(display.getHeight() * region.height()));
        updateFrameBuffer();
    }
}
