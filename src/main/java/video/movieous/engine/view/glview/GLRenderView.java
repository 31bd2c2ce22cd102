package video.movieous.engine.view.glview;

/**
 * A layout whose drawing can be recorded as a pipeline's source.
 */
public interface GLRenderView {
}
