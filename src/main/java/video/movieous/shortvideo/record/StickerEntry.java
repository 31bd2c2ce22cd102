package video.movieous.shortvideo.record;

import android.view.View;

import video.movieous.shortvideo.USticker;

public class StickerEntry {

    public View view;
    public long timestamp;
    public int index;
    public USticker sticker;

    /**
     * The sticker is not set here and stays null until assigned.
     */
    public StickerEntry(View view, long timestamp, int index) {
        this.view = view;
        this.timestamp = timestamp;
        this.index = index;
    }
}
