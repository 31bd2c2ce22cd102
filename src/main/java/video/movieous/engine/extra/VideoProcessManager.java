/*
 * Defers configuration to the next process(texture) call and then runs each texture through an
 * OverlayProcessor when one exists. Tasks are kept under a string key, so a newer addOverlayTask
 * replaces one that has not yet run. setSize marks the manager ready and destroy clears it,
 * releasing any overlay.
 */
package video.movieous.engine.extra;

import java.util.HashMap;
import java.util.Map;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.overlay.OverlayProcessor;

public class VideoProcessManager {
    private boolean ready = false;
    private int width;
    private int height;
    private Map<String, Runnable> pendingTasks = new HashMap<>();

    private String inputPath;
    private String outputPath;
    private OverlayProcessor overlayProcessor;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.ready = true;
    }

    public void destroy() {
        ULog.i("VideoProcessManager", "destroy");
        releaseOverlay();
        width = 0;
        height = 0;
        ready = false;
    }

    public void addOverlayTask(final String videoLocalPath, final String overlayPath, final int loops, final int durationUs) {
        // The task reads width and height when it runs, not when it is queued, so a setSize in
        // between is used. Null paths leave any previous overlay released and no new one created.
        pendingTasks.put("overlay-task", () -> {
            releaseOverlay();

            if (videoLocalPath == null || overlayPath == null) {
                return;
            }

            inputPath = videoLocalPath;
            outputPath = overlayPath;
            overlayProcessor = new OverlayProcessor(inputPath, outputPath);
            overlayProcessor.init(width, height);
            overlayProcessor.setSize(width, height);
        });
    }

    public int process(int texture) {
        // All queued tasks run once, in HashMap order, and are then cleared. Without an overlay,
        // the texture id is returned unchanged.
        if (!pendingTasks.isEmpty()) {
            for (Map.Entry<String, Runnable> entry : pendingTasks.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().run();
                }
            }
            pendingTasks.clear();
        }

        if (overlayProcessor != null) {
            texture = overlayProcessor.process(texture);
        }

        return texture;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean hasInputPath() {
        return inputPath != null;
    }

    public String getInputPath() {
        return inputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Also clears both paths, so hasInputPath is false after a release or a destroy.
     */
    private void releaseOverlay() {
        if (overlayProcessor != null) {
            overlayProcessor.release();
            overlayProcessor = null;
        }

        inputPath = null;
        outputPath = null;
    }
}
