package video.movieous.shortvideo;

import android.graphics.Bitmap;
import android.graphics.Rect;

import video.movieous.engine.core.StickerRender;

/**
 * An image sticker: its size, position and angle in output pixels, and its time window from
 * startMs for durationMs, on the clock of its time controller.
 */
public class USticker {
    public enum StickerType {
        IMAGE
    }

    private final StickerRender render = new StickerRender();
    private StickerType type;
    private int width;
    private int height;
    private int startMs;
    private int durationMs;
    private int x;
    private int y;
    private int angle;
    private Bitmap image;

    public USticker init(StickerType type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
        return this;
    }

    public USticker setDuration(int startMs, int durationMs) {
        this.startMs = startMs;
        this.durationMs = durationMs;
        return this;
    }

    public USticker setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public USticker setAngle(int angle) {
        this.angle = angle;
        return this;
    }

    public USticker setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public StickerType getStickerType() {
        return type;
    }

    public StickerRender getStickerRender() {
        render.setSticker(image, new Rect(x, y, x + width, y + height), angle, startMs, durationMs);
        return render;
    }

    /**
     * The controller gives the time in seconds; the window ends no later than timelineDurationMs.
     */
    public void setTimeController(StickerRender.TimeController controller, long timelineDurationMs) {
        render.setTimeController(controller, timelineDurationMs);
    }

    /**
     * A new sticker of the given type with this one's size, window, position, angle and image.
     */
    public USticker cloneSticker(StickerType type) {
        return new USticker().init(type, width, height)
                .setDuration(startMs, durationMs)
                .setPosition(x, y)
                .setAngle(angle)
                .setImage(image);
    }
}
