/*
 * Callbacks for a save's success with its path, its progress, failure code or cancellation.
 */
package video.movieous.engine;

public interface UVideoSaveListener {
    void onVideoSaveSuccess(String path);

    void onVideoSaveProgress(float percent);

    void onVideoSaveFail(int error);

    void onVideoSaveCancel();
}
