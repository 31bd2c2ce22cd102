/*
 * Pairs a sticker view with its start time and display duration, both in milliseconds.
 */
package video.movieous.shortvideo.record;

import android.view.View;

import video.movieous.shortvideo.USticker;

public class StickerEntry {

    public View view;
    public long startTimeMs;
    public int durationMs;
    /**
     * The constructor leaves this null; it is assigned separately.
     */
    public USticker sticker;

    public StickerEntry(View view, long startTimeMs, int durationMs) {
        this.view = view;
        this.startTimeMs = startTimeMs;
        this.durationMs = durationMs;
    }
}
