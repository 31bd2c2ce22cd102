/*
 * Focus callbacks: whether a focus area was set, then the autofocus result.
 */
package video.movieous.engine;

public interface UCameraFocusListener {
    void onManualFocusStart(boolean success);

    void onManualFocusStop(boolean success);
}
