package video.movieous.engine.media.codec;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import video.movieous.engine.core.VideoFilter;

/**
 * Stand-in for the GL renderer's input, a texture that a producer draws into. Each new picture,
 * reported through updateTimestamp, makes the renderer draw a frame. A source with a picture of
 * its own (a bitmap, a view) draws it in draw(); a producer whose picture can't be had here (a
 * player, a view) ticks at a frame rate on the main looper instead.
 */
public class SurfaceSource {
    private static int nextTextureId = 1;

    private final int textureId = nextTextureId++;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            onFrameTick();
            handler.postDelayed(this, frameIntervalMs);
        }
    };
    private SurfaceTexture surfaceTexture;
    private VideoFilter renderer;
    private int width;
    private int height;
    private long frameIntervalMs;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(textureId);
        }
        return surfaceTexture;
    }

    public void setRenderer(VideoFilter renderer) {
        this.renderer = renderer;
    }

    public void updateTimestamp(long timestampUs) {
        if (renderer != null) {
            renderer.drawFrame(timestampUs);
        }
    }

    /**
     * Draws the source's own picture, where it has one, into a canvas of the source's size.
     */
    public void draw(Canvas canvas) {
    }

    public void startFrameClock(int fps) {
        stopFrameClock();
        frameIntervalMs = 1000 / fps;
        handler.postDelayed(frameTick, frameIntervalMs);
    }

    public void stopFrameClock() {
        handler.removeCallbacks(frameTick);
    }

    protected void onFrameTick() {
        updateTimestamp(SystemClock.elapsedRealtimeNanos() / 1000);
    }

    public void release() {
        stopFrameClock();
        renderer = null;
    }
}
