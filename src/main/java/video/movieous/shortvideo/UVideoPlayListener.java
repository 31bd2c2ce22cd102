/*
 * Callbacks for playback becoming prepared, completing, and its position changing in milliseconds.
 */
package video.movieous.shortvideo;

public interface UVideoPlayListener {
    void onPrepared();

    void onCompletion();

    void onPositionChanged(int positionMs);
}
