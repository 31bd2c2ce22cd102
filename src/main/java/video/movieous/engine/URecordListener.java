/*
 * Callbacks for recording start and stop, the finished file and its duration, and clip changes.
 */
package video.movieous.engine;

public interface URecordListener {
    void onRecordStart();

    void onRecordStop();

    void onRecordFinish(String path, long durationMs);

    void onClipChanged(long totalDurationMs, int clipCount);
}
