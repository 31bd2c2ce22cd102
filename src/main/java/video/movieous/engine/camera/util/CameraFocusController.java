package video.movieous.engine.camera.util;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.Collections;

import video.movieous.engine.UCameraFocusListener;

/**
 * Focuses the camera on a point of the preview view.
 */
public class CameraFocusController {
    private static final int AREA_HALF_SIZE = 100;

    private final Camera camera;
    private final UCameraFocusListener listener;
    private int viewWidth;
    private int viewHeight;

    public CameraFocusController(Camera camera, UCameraFocusListener listener) {
        this.camera = camera;
        this.listener = listener;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Maps the view point to the camera's -1000..1000 area space, sets a focus area around it where
     * the camera supports focus areas, and starts autofocus. onManualFocusStart reports whether the
     * area was set; onManualFocusStop reports the camera's result.
     */
    public void focus(float x, float y) {
        Camera.Parameters params = camera.getParameters();
        boolean areaSet = params.getMaxNumFocusAreas() > 0 && viewWidth > 0 && viewHeight > 0;
        if (areaSet) {
            int centerX = Math.round(x / viewWidth * 2000 - 1000);
            int centerY = Math.round(y / viewHeight * 2000 - 1000);
            Rect area = new Rect(clamp(centerX - AREA_HALF_SIZE), clamp(centerY - AREA_HALF_SIZE),
                    clamp(centerX + AREA_HALF_SIZE), clamp(centerY + AREA_HALF_SIZE));
            params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(params);
        }
        listener.onManualFocusStart(areaSet);
        camera.autoFocus((success, focusedCamera) -> listener.onManualFocusStop(success));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
