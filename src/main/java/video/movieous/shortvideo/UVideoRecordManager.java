/*
 * Gives a chainable public API for recording camera clips, forwarding almost every call unchanged
 * to one CameraRecordManager instance. init runs the environment check before handing over the
 * texture view. On top of the forwarding, it adds optional torch handling. When the light-on flag
 * is set, startRecord and captureVideoFrame switch the torch on and pause 100 ms. stopRecord
 * switches it off, and so does a returned capture unless a recording is still running.
 */
package video.movieous.shortvideo;

import java.nio.ByteBuffer;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.UCameraFocusListener;
import video.movieous.engine.URecordListener;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.record.CameraRecordManager;

public class UVideoRecordManager {
    /**
     * Every call except the torch handling goes to this single instance; it is protected, so
     * subclasses can reach it directly.
     */
    protected CameraRecordManager mVideoRecordManager = new CameraRecordManager();
    /**
     * Set only by setLightOnEnalbed and false by default; while false, checkLightStatus returns at
     * once, so recording and capture never touch the flash.
     */
    private boolean mLightOnEnabled;

    public UVideoRecordManager init(UTextureView textureView) {
        // The environment check runs before the texture view reaches the camera manager.
        UShortVideoEnv.checkEnv();
        mVideoRecordManager.init(textureView);
        return this;
    }

    public UVideoRecordManager setAVOptions(UAVOptions options) {
        mVideoRecordManager.setAVOptions(options);
        return this;
    }

    public void setOutputBuffer(ByteBuffer byteBuffer) {
        mVideoRecordManager.setOutputBuffer(byteBuffer);
    }

    public UVideoRecordManager setVideoFrameListener(UVideoFrameListener listener) {
        // Always passes false for the second flag, so callers of this class cannot choose it.
        mVideoRecordManager.setVideoFrameListener(listener, false);
        return this;
    }

    public UVideoRecordManager setAudioFrameListener(UAudioFrameListener listener) {
        mVideoRecordManager.setAudioFrameListener(listener);
        return this;
    }

    public UVideoRecordManager setRecordListener(URecordListener listener) {
        mVideoRecordManager.setRecordListener(listener);
        return this;
    }

    public void startPreview() {
        mVideoRecordManager.startPreview();
    }

    public void stopPreview() {
        // The no-argument form always clears the last frame.
        stopPreview(true);
    }

    public void stopPreview(boolean clearLastFrame) {
        mVideoRecordManager.stopPreview(clearLastFrame);
    }

    public void release() {
        mVideoRecordManager.release();
    }

    public boolean isRecording() {
        return mVideoRecordManager.isRecording();
    }

    public boolean startRecord() {
        // The torch is lit, with its 100 ms pause, before recording begins, so it is already on
        // when the recorder starts.
        checkLightStatus(true);
        return mVideoRecordManager.startRecord();
    }

    public void stopRecord() {
        // The torch goes off before the recorder is told to stop.
        checkLightStatus(false);
        mVideoRecordManager.stopRecord();
    }

    public void combineClip(String outputPath, UVideoSaveListener listener) {
        mVideoRecordManager.combineClip(outputPath, listener);
    }

    public void removeLastClip() {
        mVideoRecordManager.removeLastClip();
    }

    public void removeAllClips() {
        mVideoRecordManager.removeAllClips();
    }

    public void switchCamera() {
        mVideoRecordManager.switchCamera();
    }

    public void captureVideoFrame(UBitmapOutputCallback callback) {
        // Captures default to the filtered image.
        captureVideoFrame(callback, true);
    }

    public void captureVideoFrame(UBitmapOutputCallback callback, boolean withFilter) {
        // The torch is switched on before the capture is requested and is only switched off once
        // the bitmap comes back, unless a recording still needs it.
        checkLightStatus(true);
        mVideoRecordManager.captureVideoFrame(bitmap -> {
            // While recording, the torch stays on, because stopRecord is the call that switches it
            // off in that case.
            if (!isRecording()) {
                checkLightStatus(false);
            }
            // A null callback is allowed; the torch is still handled.
            if (callback != null) {
                callback.bitmapOutput(bitmap);
            }
        }, withFilter);
    }

    public void setMusicFile(String filePath) {
        mVideoRecordManager.setMusicFile(filePath);
    }

    public void setOriginVolume(float volume) {
        mVideoRecordManager.setOriginVolume(volume);
    }

    public void setMusicVolume(float volume) {
        mVideoRecordManager.setMusicVolume(volume);
    }

    public void setMusicPositionMs(int positionMs) {
        mVideoRecordManager.setMusicPositionMs(positionMs);
    }

    public int getClipCount() {
        return mVideoRecordManager.getClipCount();
    }

    public int getClipsDurationMs() {
        return mVideoRecordManager.getClipsDurationMs();
    }

    public UVideoRecordManager setFocusListener(UCameraFocusListener listener) {
        mVideoRecordManager.setFocusListener(listener);
        return this;
    }

    public void focus(float x, float y) {
        mVideoRecordManager.focusAt(x, y);
    }

    public boolean isCameraZoomSupported() {
        return mVideoRecordManager.isZoomSupported();
    }

    public void setCameraZoom(int zoom) {
        mVideoRecordManager.setZoom(zoom);
    }

    public boolean isCameraFlashSupported() {
        return mVideoRecordManager.isFlashSupported();
    }

    /**
     * Only stores the flag; the flash itself changes on the next record or capture call.
     */
    public UVideoRecordManager setLightOnEnalbed(boolean lightOnEnalbed) {
        mLightOnEnabled = lightOnEnalbed;
        return this;
    }

    public boolean turnCameraLight(boolean turnOn) {
        // Maps the boolean to the "torch" or "off" flash mode and returns whatever setFlashMode
        // reports.
        String mode = turnOn ? "torch" : "off";
        return mVideoRecordManager.setFlashMode(mode);
    }

    /**
     * The mode string is passed through as given, with no check here.
     */
    public boolean setCameraFlashMode(String flashMode) {
        return mVideoRecordManager.setFlashMode(flashMode);
    }

    /**
     * Switches the torch on or off only when the light-on flag is set; after switching on, it
     * blocks the calling thread for 100 ms, while switching off returns at once.
     */
    private void checkLightStatus(boolean turnOn) {
        if (!mLightOnEnabled) {
            return;
        }
        turnCameraLight(turnOn);
        if (turnOn) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
