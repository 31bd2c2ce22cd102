/*
 * Drives camera capture for recording. Opening a camera sets its orientation, preview size, flash
 * and focus, then builds a render pipeline from that camera into the preview view and the record
 * output, and points the recorder's listener at this class. startPreview opens the current camera
 * after the base preview has started, switchCamera reopens another one, and stopPreview and
 * release close it. Flash, zoom and tap-to-focus act on whichever camera is open at the time.
 * Focus results from CameraFocusController come back through this class to an optional outside
 * listener, and audio playback runs from the start to the stop of each recording.
 */
package video.movieous.shortvideo.record;

import android.content.res.Configuration;
import android.hardware.Camera;

import java.util.List;

import video.movieous.engine.PipelineFactory;
import video.movieous.engine.UCameraFocusListener;
import video.movieous.engine.base.utils.ContextHolder;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.camera.util.CameraFocusController;
import video.movieous.engine.camera.util.PreviewSizeSelector;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.base.BaseRecordManager;

/**
 * Owns the Camera. It is opened by startPreview and switchCamera, and released by
 * releaseCamera before any reopen or release.
 */
public class CameraRecordManager extends BaseRecordManager implements UCameraFocusListener {

    protected Camera camera;
    /**
     * Passed directly as the id to Camera.open, and switchCamera advances it, so a reopen after
     * stopPreview uses the camera chosen last.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private CameraFocusController focusHandler;
    /**
     * Optional; while it is null, focus start and stop results are dropped.
     */
    private UCameraFocusListener focusListener;

    @Override
    public void init(UTextureView textureView) {
        // Assigned before super.init, so anything the base init logs already carries this tag.
        TAG = "VideoRecordManager";
        super.init(textureView);
    }

    @Override
    public void startPreview() {
        super.startPreview();
        // The base preview setup runs first; opening the camera then builds the render manager
        // from the new camera.
        openCamera(cameraId);
    }

    @Override
    public void stopPreview(boolean clear) {
        super.stopPreview(clear);
        // The camera is released in both cases; the clear flag only decides whether the last frame
        // is also wiped from the view.
        releaseCamera();
        if (!clear) {
            return;
        }
        // Clearing the render and then requesting a render redraws the view without the old camera
        // frame.
        if (renderManager != null) {
            renderManager.clear();
        }
        if (renderView != null) {
            renderView.requestRender();
        }
    }

    @Override
    public boolean startRecord() {
        // Audio playback starts before the base recording does, and needsAudioPlayback reports
        // true to match.
        startAudioPlay();
        return super.startRecord();
    }

    @Override
    public void stopRecord() {
        stopAudioPlay();
        super.stopRecord();
    }

    @Override
    public void release() {
        ULog.i(TAG, "release");
        super.release();
        releaseCamera();
    }

    @Override
    public boolean needsAudioPlayback() {
        return true;
    }

    public void setFocusListener(UCameraFocusListener listener) {
        focusListener = listener;
    }

    public void switchCamera() {
        ULog.i(TAG, "switchCamera");
        // With two cameras the id alternates 1 → 0 → 1; with a single camera it becomes 0 and
        // stays 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        // The old camera has to be released before Camera.open is called on the new id; openCamera
        // then rebuilds the configuration and the render manager.
        releaseCamera();
        openCamera(cameraId);
    }

    /**
     * 聚焦到指定点
     */
    public void focusAt(float x, float y) {
        // Created lazily for the currently open camera. releaseCamera drops it, so the next
        // focus binds to the newly opened camera.
        if (focusHandler == null) {
            focusHandler = new CameraFocusController(camera, this);
            // The view size is read only once here, so the controller keeps that size until the
            // camera is released.
            focusHandler.setViewSize(renderView.getWidth(), renderView.getHeight());
        }
        focusHandler.focus(x, y);
    }


    public boolean isFlashSupported() {
        if (camera == null) {
            ULog.e(TAG, "Error: camera is null");
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        // Only torch support counts as flash support, so a camera that lists other flash modes but
        // not torch reports false, and setFlashMode then refuses every mode.
        return params != null && params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean setFlashMode(String mode) {
        if (!isFlashSupported()) {
            return false;
        }
        ULog.i(TAG, "setCameraFlashMode: " + mode);
        Camera.Parameters params = camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        // If the camera is already in the requested mode, the parameters are not rewritten and the
        // call still returns true.
        boolean needsUpdateMode = !params.getFlashMode().equals(mode);
        if (needsUpdateMode) {
            if (flashModes.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            } else {
                ULog.e(TAG, "setCameraFlashMode: flash mode is not supported");
                return false;
            }
        }
        return true;
    }

    public boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    /**
     * 设置变焦
     *
     * @param progress 0~100
     */
    public void setZoom(int progress) {
        if (camera == null) {
            ULog.e(TAG, "setCameraZoom error, mCamera is null");
            return;
        }
        Camera.Parameters params = camera.getParameters();
        // The 0–100 progress is scaled to the camera's own zoom steps; for example, 50 with
        // getMaxZoom 30 gives zoom 15.
        int zoom = clampZoom(progress, params.getMaxZoom());
        params.setZoom(zoom);
        camera.setParameters(params);
    }

    private int clampZoom(int zoom, int maxZoom) {
        if (zoom < 0) {
            zoom = 0;
        } else if (zoom > 100) {
            zoom = 100;
        }
        // The scaling uses float math and then truncates, so 33 with maxZoom 10 gives 3.3, stored
        // as 3; out-of-range input such as 150 or -5 is first clamped to 100 or 0.
        return (int) (1.0f * zoom * maxZoom / 100);
    }

    /**
     * Reads the preview size, so it must run after configureCamera has set it. Subclasses
     * replace how the pipeline is built.
     */
    protected void createRenderManager() {
        renderManager = PipelineFactory
                .fromCamera(camera, camera.getParameters().getPreviewSize())
                .setOutput(getRecordPath(), true, true)
                .setBackgroundColor(backgroundColor)
                .setPreviewView(renderView)
                .setListener(this);
        renderManager.getOutputRender().setOutputBuffer(outputBuffer);
        bindRecorder();
    }

    private void configureCamera() {
        Camera.Parameters params = camera.getParameters();

        // Every orientation other than landscape, including an undefined one, takes the portrait
        // branch.
        if (ContextHolder.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            params.set("orientation", "portrait");
            // For a front camera whose sensor orientation is 270, the display rotation is 360 -
            // 270 = 90; a back camera with sensor orientation 90 uses 90 unchanged.
            int rotation = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                params.set("rotation", 270);
                rotation = 360 - info.orientation;
            } else {
                params.set("rotation", 90);
                rotation = info.orientation;
            }
            camera.setDisplayOrientation(rotation);
            renderView.setRotate90Degrees(0);
            ULog.i(TAG, "Camera: setDisplayOrientation: portrait");
        } else {
            params.set("orientation", "landscape");
            camera.setDisplayOrientation(0);
            renderView.setRotate90Degrees(1);
            ULog.i(TAG, "Camera: setDisplayOrientation: landscape");
        }
        List<Camera.Size> previewSizeList = null;
        // Candidates are filtered against getPreviewWidth/getPreviewHeight, which subclasses
        // override, and then sorted.
        previewSizeList = PreviewSizeSelector.sort(PreviewSizeSelector.filter(params.getSupportedPreviewSizes(), getPreviewWidth(), getPreviewHeight()));
        if (previewSizeList != null && !previewSizeList.isEmpty()) {
            // 摄像头预览大小至少要比录制需要的大
            Camera.Size size = previewSizeList.get(previewSizeList.size() / 2);
            for (int i = 0; i < previewSizeList.size(); i++) {
                Camera.Size temp = previewSizeList.get(i);
                if (temp.width * temp.height >= config.getVideoWidth() * config.getVideoHeight()) {
                    size = temp;
                    break;
                }
            }
            params.setPreviewSize(size.width, size.height);
            ULog.i(TAG, "set camera preview size: " + size.width + "x" + size.height);
        }

        // Auto flash and continuous video focus are applied only if the camera lists them, and
        // every change goes to the camera in the single setParameters call at the end.
        List<String> flashList = params.getSupportedFlashModes();
        if (flashList != null && flashList.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        List<String> focusList = params.getSupportedFocusModes();
        if (focusList != null && focusList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);
    }

    private void openCamera(int cameraId) {
        ULog.i(TAG, "openCamera: id = " + cameraId + "+");
        // The order is required: configureCamera sets the preview size that createRenderManager
        // reads, and the recorder listener is set only once the render manager exists.
        camera = Camera.open(cameraId);
        configureCamera();
        createRenderManager();
        recorder.setRecordListener(this);
        ULog.i(TAG, "openCamera - ");
    }

    private void releaseCamera() {
        ULog.i(TAG, "releaseCamera + ");
        if (camera != null) {
            // Preview is stopped before the camera is released, and the field is cleared so a
            // second call does nothing.
            camera.stopPreview();
            camera.release();
            camera = null;
            focusHandler = null;
        }
        ULog.i(TAG, "releaseCamera - ");
    }

    @Override
    public int getCurrentTimeMs() {
        return 0;
    }

    @Override
    public void onManualFocusStart(boolean success) {
        if (focusListener != null) {
            focusListener.onManualFocusStart(success);
        }
    }

    @Override
    public void onManualFocusStop(boolean success) {
        if (focusListener != null) {
            focusListener.onManualFocusStop(success);
        }
    }
}
