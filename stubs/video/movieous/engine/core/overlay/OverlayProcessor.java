package video.movieous.engine.core.overlay;

import video.movieous.engine.base.utils.ULog;

/**
 * Stand-in for the GL overlay blender, which lays an overlay video and its mask over each frame.
 * It has no textures to blend, so each frame's texture goes on unchanged.
 */
public class OverlayProcessor {
    private final String overlayPath;
    private final String maskPath;
    private int width;
    private int height;

    public OverlayProcessor(String overlayPath, String maskPath) {
        this.overlayPath = overlayPath;
        this.maskPath = maskPath;
    }

    public void init(int width, int height) {
        ULog.i("OverlayProcessor", "init " + overlayPath + " + " + maskPath + " at " + width + "x" + height);
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int process(int texture) {
        return texture;
    }

    public void release() {
        ULog.i("OverlayProcessor", "release " + width + "x" + height);
    }
}
