/*
 * Gives a chainable public API for recording a linear or relative layout into video clips. Every
 * call forwards unchanged to one PreviewPlayer instance, and this class keeps no state of its own.
 * init runs the environment check before handing over the texture view. The other calls set the
 * view, file, listeners and music, start and stop recording, and manage or combine the resulting
 * clips.
 */
package video.movieous.shortvideo;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.URecordListener;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.view.ULinearLayout;
import video.movieous.engine.view.URelativeLayout;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.record.PreviewPlayer;

public class UViewRecordManager {
    /**
     * The single delegate; this class adds no behaviour beyond the defaults chosen in its
     * overloads.
     */
    private PreviewPlayer mViewRecordManager = new PreviewPlayer();

    public UViewRecordManager init(UTextureView textureView) {
        UShortVideoEnv.checkEnv();
        mViewRecordManager.init(textureView);
        return this;
    }

    public void setRecordFile(String recordFile) {
        // The path goes to the player's setPath; nothing is checked here.
        mViewRecordManager.setPath(recordFile);
    }

    /**
     * The two overloads let either layout type be recorded; both go to the same setView call.
     */
    public void setRecordView(ULinearLayout recordView) {
        mViewRecordManager.setView(recordView);
    }

    public void setRecordView(URelativeLayout recordView) {
        mViewRecordManager.setView(recordView);
    }

    public UViewRecordManager setAVOptions(UAVOptions options) {
        mViewRecordManager.setAVOptions(options);
        return this;
    }

    public UViewRecordManager setVideoFrameListener(UVideoFrameListener listener) {
        // Always passes false for the second flag, so callers of this class cannot choose it.
        mViewRecordManager.setVideoFrameListener(listener, false);
        return this;
    }

    public UViewRecordManager setAudioFrameListener(UAudioFrameListener listener) {
        mViewRecordManager.setAudioFrameListener(listener);
        return this;
    }

    public UViewRecordManager setRecordListener(URecordListener listener) {
        mViewRecordManager.setRecordListener(listener);
        return this;
    }

    public void release() {
        mViewRecordManager.release();
    }

    public boolean isRecording() {
        return mViewRecordManager.isRecording();
    }

    public boolean startRecord() {
        return mViewRecordManager.startRecord();
    }

    public void stopRecord() {
        mViewRecordManager.stopRecord();
    }

    public void combineClip(String outputPath, UVideoSaveListener listener) {
        mViewRecordManager.combineClip(outputPath, listener);
    }

    public void removeLastClip() {
        mViewRecordManager.removeLastClip();
    }

    public void removeAllClips() {
        mViewRecordManager.removeAllClips();
    }

    public void captureVideoFrame(UBitmapOutputCallback callback) {
        // Captures default to the filtered image.
        captureVideoFrame(callback, true);
    }

    public void captureVideoFrame(UBitmapOutputCallback callback, boolean withFilter) {
        // Unlike the camera manager, no torch handling happens here; the callback goes straight
        // through.
        mViewRecordManager.captureVideoFrame(callback, withFilter);
    }

    public void setMusicFile(String filePath) {
        mViewRecordManager.setMusicFile(filePath);
    }

    public void setOriginVolume(float volume) {
        mViewRecordManager.setOriginVolume(volume);
    }

    public void setMusicVolume(float volume) {
        mViewRecordManager.setMusicVolume(volume);
    }

    public void setMusicPositionMs(int positionMs) {
        mViewRecordManager.setMusicPositionMs(positionMs);
    }

    public int getClipCount() {
        return mViewRecordManager.getClipCount();
    }

    public int getClipsDurationMs() {
        return mViewRecordManager.getClipsDurationMs();
    }
}
