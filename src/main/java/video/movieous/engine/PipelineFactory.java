/*
 * Wraps each kind of picture source in a SurfaceSource and hands it to a PipelineBuilder, which
 * collects a preview view, an output file and a background color and turns them into a VideoFilter
 * when setListener is called. A camera source is stamped by preview callbacks and a view source is
 * driven by a frame clock, while fromBitmap starts neither. combine feeds the sources of several
 * builders into one RenderPipeline, which then becomes the source of a new builder.
 */
package video.movieous.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.util.List;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.VideoFilter;
import video.movieous.engine.media.codec.SurfaceSource;
import video.movieous.engine.media.record.RecordFilter;
import video.movieous.engine.pipeline.Pipeline;
import video.movieous.engine.render.RenderPipeline;
import video.movieous.engine.view.UTextureView;
import video.movieous.engine.view.glview.GLRenderView;

/**
 * Builds render pipelines from their sources: a camera, a bitmap, a laid-out view, a media file, or
 * other pipelines combined side by side.
 */
public class PipelineFactory {
    /**
     * Passed to startFrameClock by fromView; no other source here uses it.
     */
    private static final int FRAME_RATE = 20;

    /**
     * Starts the camera's preview; each preview frame is a new picture of the source.
     */
    public static PipelineBuilder fromCamera(Camera camera, Camera.Size size) {
        SurfaceSource source = new SurfaceSource();
        source.setSize(size.width, size.height);
        try {
            // A failure is only logged, and the preview callback and the preview are still set up
            // below.
            camera.setPreviewTexture(source.getSurfaceTexture());
        } catch (IOException e) {
            ULog.e("PipelineFactory", "setPreviewTexture failed: " + e.getMessage());
        }
        // The preview bytes are not read; the callback only stamps the source with the arrival
        // time in microseconds, so 2,500,000,000 ns of uptime becomes 2,500,000 µs.
        camera.setPreviewCallback((data, previewCamera) -> source.updateTimestamp(SystemClock.elapsedRealtimeNanos() / 1000));
        camera.startPreview();
        return new PipelineBuilder(source);
    }

    /**
     * The bitmap is drawn again on each render request.
     */
    public static PipelineBuilder fromBitmap(Bitmap bitmap) {
        SurfaceSource source = new SurfaceSource() {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        };
        // The source takes the bitmap's own pixel size, and draw puts the bitmap unscaled at the
        // top-left corner, so a 1080x1920 bitmap gives a 1080x1920 source.
        source.setSize(bitmap.getWidth(), bitmap.getHeight());
        return new PipelineBuilder(source);
    }

    /**
     * The view, at its laid-out size, is drawn on each tick of a frame clock.
     */
    public static PipelineBuilder fromView(GLRenderView view) {
        // The cast needs the GLRenderView to be an android View; any other implementation throws
        // ClassCastException here.
        View layout = (View) view;
        SurfaceSource source = new SurfaceSource() {
            @Override
            protected void onFrameTick() {
                // Reading the size on every tick, before the base tick runs, lets the source
                // follow the view through later layouts; before the first layout both are 0.
                setSize(layout.getWidth(), layout.getHeight());
                super.onFrameTick();
            }

            @Override
            public void draw(Canvas canvas) {
                layout.draw(canvas);
            }
        };
        source.startFrameClock(FRAME_RATE);
        return new PipelineBuilder(source);
    }

    public static PipelineBuilder combine(List<PipelineBuilder> builders, RenderPipeline renderPipeline) {
        for (PipelineBuilder builder : builders) {
            // createInput ignores its argument and returns the builder's own source, so each
            // builder's preview view has no effect on the combined input.
            renderPipeline.addInput(builder.createInput(builder.view));
        }
        // The RenderPipeline, which must be a SurfaceSource to be passed here, becomes the new
        // builder's source, so the combined result is configured like any single source.
        return new PipelineBuilder(renderPipeline);
    }

    public static Pipeline create(Uri uri) {
        return new Pipeline(uri);
    }

    public static class PipelineBuilder {
        private final SurfaceSource source;
        private UTextureView view;
        private String outputPath;
        private boolean withVideo;
        private boolean withAudio;
        /**
         * Black unless setBackgroundColor is called before setListener.
         */
        protected int backgroundColor = Color.BLACK;

        protected PipelineBuilder(SurfaceSource source) {
            this.source = source;
        }

        /**
         * Puts a recorder for this file at the end of the chain.
         */
        public PipelineBuilder setOutput(String path, boolean withVideo, boolean withAudio) {
            outputPath = path;
            this.withVideo = withVideo;
            this.withAudio = withAudio;
            return this;
        }

        public PipelineBuilder setPreviewView(UTextureView view) {
            this.view = view;
            return this;
        }

        public PipelineBuilder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public SurfaceSource createInput(UTextureView view) {
            return source;
        }

        /**
         * Builds the renderer, with the listener's render callbacks, and binds it to the preview
         * view.
         */
        public VideoFilter setListener(UVideoFrameListener listener) {
            // The setters are read only here, so setOutput, setPreviewView and setBackgroundColor
            // must come before this call; later changes do not reach a renderer already built.
            // Each call builds a new VideoFilter around the same source.
            VideoFilter renderer = new VideoFilter();
            renderer.setVideoFrameListener(listener);
            renderer.setBackgroundColor(backgroundColor);
            renderer.setSurfaceSource(createInput(view));
            // With no output path nothing is recorded, and withVideo and withAudio go unused.
            if (outputPath != null) {
                renderer.addFilter(new RecordFilter(outputPath, withVideo, withAudio));
            }
            // With no preview view, the renderer is only returned, bound to no view.
            if (view != null) {
                view.setRenderer(renderer);
            }
            return renderer;
        }
    }
}
