package video.movieous.engine.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Stand-in for the GL sticker filter: it draws the sticker image into the frame at its bounds and
 * angle (degrees, counter-clockwise as in GL) while the time controller's clock is inside the
 * sticker's window.
 */
public class StickerRender extends Filter {
    public interface TimeController {
        float getTimeSec();
    }

    private Bitmap image;
    private Rect bounds;
    private int angle;
    private long startMs;
    private long endMs;
    private TimeController timeController;
    private long timelineDurationMs;

    public void setSticker(Bitmap image, Rect bounds, int angle, int startMs, int durationMs) {
        this.image = image;
        this.bounds = bounds;
        this.angle = angle;
        this.startMs = startMs;
        this.endMs = (long) startMs + durationMs;
    }

    /**
     * The window ends no later than the timeline's duration.
     */
    public void setTimeController(TimeController timeController, long timelineDurationMs) {
        this.timeController = timeController;
        this.timelineDurationMs = timelineDurationMs;
    }

    @Override
    public void draw(Bitmap frame, long timestampUs) {
        if (image == null || !isVisible()) {
            return;
        }
        Canvas canvas = new Canvas(frame);
        canvas.rotate(-angle, bounds.exactCenterX(), bounds.exactCenterY());
        canvas.drawBitmap(image, null, bounds, null);
    }

    private boolean isVisible() {
        if (timeController == null) {
            return true;
        }
        long nowMs = (long) (timeController.getTimeSec() * 1000);
        return nowMs >= startMs && nowMs < (timelineDurationMs > 0 ? Math.min(endMs, timelineDurationMs) : endMs);
    }
}
