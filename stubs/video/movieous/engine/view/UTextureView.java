package video.movieous.engine.view;

import android.content.Context;
import android.view.TextureView;

import video.movieous.engine.core.VideoFilter;
import video.movieous.engine.core.env.FitViewHelper;

/**
 * Stand-in for the GL texture view that shows a pipeline. The stand-in renderer shows nothing, so
 * this view only hands its surface events and render requests to the renderer bound to it: the
 * surface is created when a renderer binds, and changes with the view's size.
 */
public class UTextureView extends TextureView {
    private VideoFilter renderer;
    private float aspectRatio;

    public UTextureView(Context context) {
        super(context);
    }

    public void setRenderer(VideoFilter renderer) {
        this.renderer = renderer;
        renderer.surfaceCreated(null, null);
        renderer.surfaceChanged(null, getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (renderer != null) {
            renderer.surfaceChanged(null, width, height);
        }
    }

    public void requestRender() {
        if (renderer != null) {
            renderer.requestRender();
        }
    }

    public FitViewHelper.ScaleType getScaleType() {
        return FitViewHelper.ScaleType.CENTER_INSIDE;
    }

    /**
     * Turns the shown picture; nothing is shown here.
     */
    public void setRotate90Degrees(int times) {
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio, int width, int height) {
        this.aspectRatio = aspectRatio;
    }
}
