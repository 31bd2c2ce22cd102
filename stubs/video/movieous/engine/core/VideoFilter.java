package video.movieous.engine.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.media.codec.SurfaceSource;

/**
 * Stand-in for the GL renderer. It keeps the chain as the callers build it and draws each frame on
 * a Canvas at the source's size: the background colour, the source's picture, then the sticker
 * renders. The frame's texture then goes through the frame listener and the filters (each one
 * also sees the pixels, so a recorder in the chain encodes them), a pending capture gets the
 * frame, and the output stage copies it to the output buffer. Nothing is shown on screen, so the
 * display's scale mode changes nothing.
 */
public class VideoFilter {
    private final List<IdentityFilter> filters = new ArrayList<>();
    private final List<StickerRender> renders = new ArrayList<>();
    private final OutputFilter output = new OutputFilter();
    private UVideoFrameListener listener;
    private SurfaceSource source;
    private int backgroundColor = Color.BLACK;
    private volatile UBitmapOutputCallback capture;
    private volatile boolean captureWithFilter;
    private volatile Bitmap frame;
    private volatile boolean stopped;

    public void setVideoFrameListener(UVideoFrameListener listener) {
        this.listener = listener;
    }

    public void surfaceCreated(GL10 gl, EGLConfig config) {
        if (listener != null) {
            listener.onSurfaceCreated();
        }
    }

    public void surfaceChanged(GL10 gl, int width, int height) {
        if (listener != null) {
            listener.onSurfaceChanged(width, height);
        }
    }

    public void setSurfaceSource(SurfaceSource source) {
        if (this.source != null) {
            this.source.setRenderer(null);
        }
        this.source = source;
        source.setRenderer(this);
    }

    /**
     * There are no shaders to compile without GL.
     */
    public void prepare() {
    }

    public void addFilter(IdentityFilter filter) {
        filters.add(filter);
    }

    public void addFilter(int index, IdentityFilter filter) {
        filters.add(index, filter);
    }

    public void removeFilter(IdentityFilter filter) {
        filters.remove(filter);
    }

    public List<IdentityFilter> getFilters() {
        return filters;
    }

    public void addRender(StickerRender render) {
        renders.add(render);
    }

    public void removeRender(StickerRender render) {
        renders.remove(render);
    }

    public OutputFilter getOutputRender() {
        return output;
    }

    public void setScaleMode(int sourceWidth, int sourceHeight, int surfaceWidth, int surfaceHeight, int scaleMode) {
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        stopped = true;
        if (source != null) {
            source.release();
        }
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
    }

    public void clear() {
        frame = null;
    }

    public void captureFrame(UBitmapOutputCallback callback, boolean withFilter) {
        captureWithFilter = withFilter;
        capture = callback;
    }

    public void finishCapture() {
        capture = null;
    }

    public void requestRender() {
        drawFrame(SystemClock.elapsedRealtimeNanos() / 1000);
    }

    /**
     * The last drawn frame, or null before the first one and after clear().
     */
    public Bitmap getFrame() {
        return frame;
    }

    public synchronized void drawFrame(long timestampUs) {
        if (stopped || source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        source.draw(canvas);
        for (StickerRender render : renders) {
            render.draw(bitmap, timestampUs);
        }
        frame = bitmap;

        int texture = source.getTextureId();
        if (listener != null) {
            texture = listener.onDrawFrame(texture, bitmap.getWidth(), bitmap.getHeight());
        }
        if (!captureWithFilter) {
            deliverCapture(bitmap);
        }
        output.setWidth(bitmap.getWidth());
        output.setHeight(bitmap.getHeight());
        IdentityFilter display = output;
        for (IdentityFilter filter : new ArrayList<>(filters)) {
            filter.setInputTexture(texture, display);
            filter.draw(bitmap, timestampUs);
            texture = filter.textureId;
            display = filter;
        }
        deliverCapture(bitmap);
        output.draw(bitmap, timestampUs);
    }

    private void deliverCapture(Bitmap bitmap) {
        UBitmapOutputCallback callback = capture;
        if (callback != null) {
            capture = null;
            callback.bitmapOutput(bitmap);
        }
    }
}
