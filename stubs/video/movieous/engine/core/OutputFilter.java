package video.movieous.engine.core;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for the renderer's output stage: it copies each drawn frame's RGBA pixels into the
 * output buffer when one is set.
 */
public class OutputFilter extends IdentityFilter {
    private ByteBuffer outputBuffer;

    public void setOutputBuffer(ByteBuffer outputBuffer) {
        this.outputBuffer = outputBuffer;
    }

    @Override
    public void draw(Bitmap frame, long timestampUs) {
        if (outputBuffer != null) {
            outputBuffer.clear();
            frame.copyPixelsToBuffer(outputBuffer);
            outputBuffer.flip();
        }
    }
}
