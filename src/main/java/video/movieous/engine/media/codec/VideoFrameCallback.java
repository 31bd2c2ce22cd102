package video.movieous.engine.media.codec;

import android.graphics.SurfaceTexture;

public interface VideoFrameCallback {
    /**
     * Each decoded frame's presentation time, before the frame is encoded.
     */
    void onFrame(long pts);

    SurfaceTexture getSurfaceTexture();
}
