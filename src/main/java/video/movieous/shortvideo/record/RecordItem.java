package video.movieous.shortvideo.record;

import java.io.File;

/**
 * A recorded clip: its file and its duration in milliseconds.
 */
public class RecordItem {
    public String path;
    public long duration;

    public void delete() {
        new File(path).delete();
    }
}
