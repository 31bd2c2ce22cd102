package video.movieous.engine.camera.util;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreviewSizeSelector {
    /**
     * Keeps the sizes that cover width x height in either orientation, so 640x480 covers a
     * 480x640 portrait recording.
     */
    public static List<Camera.Size> filter(List<Camera.Size> sizes, int width, int height) {
        List<Camera.Size> result = new ArrayList<>();
        for (Camera.Size size : sizes) {
            if (Math.max(size.width, size.height) >= Math.max(width, height)
                    && Math.min(size.width, size.height) >= Math.min(width, height)) {
                result.add(size);
            }
        }
        return result;
    }

    /**
     * Smallest area first.
     */
    public static List<Camera.Size> sort(List<Camera.Size> sizes) {
        List<Camera.Size> result = new ArrayList<>(sizes);
        Collections.sort(result, Comparator.comparingInt(size -> size.width * size.height));
        return result;
    }
}
