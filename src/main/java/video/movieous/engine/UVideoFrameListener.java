package video.movieous.engine;

/**
 * Render callbacks of a pipeline. onDrawFrame receives each frame's texture and returns the texture
 * that the chain goes on with.
 */
public interface UVideoFrameListener {
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onSurfaceDestroyed();

    int onDrawFrame(int texId, int texWidth, int texHeight);
}
