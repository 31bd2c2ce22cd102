package video.movieous.engine;

/**
 * A time range of a media file in milliseconds, from startTimeMs to endTimeMs.
 */
public class UMediaTrimTime {
    public int startTimeMs;
    public long endTimeMs;

    public long getDuration() {
        return endTimeMs - startTimeMs;
    }
}
