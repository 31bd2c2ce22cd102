package video.movieous.engine.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.core.VideoFilter;
import video.movieous.engine.media.codec.SurfaceSource;

/**
 * Stand-in for the GL compositor. Each input is rendered by a VideoFilter of its own; once
 * started, every input frame redraws the output, where the inputs' last frames stand side by side,
 * each fitted into its share of the output width.
 */
public class RenderPipeline extends SurfaceSource {
    private final List<VideoFilter> inputs = new ArrayList<>();
    private volatile boolean started;
    private final UVideoFrameListener inputListener = new UVideoFrameListener() {
        @Override
        public void onSurfaceCreated() {
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
        }

        @Override
        public void onSurfaceDestroyed() {
        }

        @Override
        public int onDrawFrame(int texId, int texWidth, int texHeight) {
            if (started) {
                updateTimestamp(SystemClock.elapsedRealtimeNanos() / 1000);
            }
            return texId;
        }
    };

    public void setOutputSize(int width, int height) {
        setSize(width, height);
    }

    public void addInput(SurfaceSource source) {
        VideoFilter input = new VideoFilter();
        input.setVideoFrameListener(inputListener);
        input.setSurfaceSource(source);
        inputs.add(input);
    }

    public List<VideoFilter> getInputs() {
        return inputs;
    }

    public void start() {
        started = true;
    }

    @Override
    public void draw(Canvas canvas) {
        float slotWidth = 1f * getWidth() / inputs.size();
        for (int i = 0; i < inputs.size(); i++) {
            Bitmap frame = inputs.get(i).getFrame();
            if (frame == null) {
                continue;
            }
            float scale = Math.min(slotWidth / frame.getWidth(), 1f * getHeight() / frame.getHeight());
            float left = i * slotWidth + (slotWidth - frame.getWidth() * scale) / 2;
            float top = (getHeight() - frame.getHeight() * scale) / 2;
            canvas.drawBitmap(frame, null, new RectF(left, top, left + frame.getWidth() * scale, top + frame.getHeight() * scale), null);
        }
    }
}
