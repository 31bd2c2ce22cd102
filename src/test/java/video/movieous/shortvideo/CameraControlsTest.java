/*
 * Tests the camera controls of UVideoRecordManager on two host cameras, id 0 facing back and id 1
 * front: switching, tap focus and its callbacks, zoom scaling, and the torch. Setup gives the
 * manager a 200x100 view and starts the preview before each test. Each test reaches the open
 * camera through the inner manager's field and writes raw parameters to it to declare zoom or
 * flash support.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import video.movieous.TestHost;
import video.movieous.engine.UCameraFocusListener;
import video.movieous.engine.view.UTextureView;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    /**
     * Focus callbacks in order, as start or stop with the success flag.
     */
    private final List<String> focusEvents = new ArrayList<>();
    private UVideoRecordManager manager;

    @Before
    public void setUp() {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        TestHost.addCameras(2);
        UTextureView view = new UTextureView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 100);
        manager = new UVideoRecordManager().init(view).setFocusListener(new UCameraFocusListener() {
            @Override
            public void onManualFocusStart(boolean success) {
                focusEvents.add("start " + success);
            }

            @Override
            public void onManualFocusStop(boolean success) {
                focusEvents.add("stop " + success);
            }
        });
        manager.startPreview();
    }

    /**
     * Read again on every call, since a switch releases one camera and opens another.
     */
    private Camera camera() {
        return TestHost.openCamera(manager, "mVideoRecordManager");
    }

    /**
     * Writes one raw parameter back through the open camera, the way these tests turn on zoom or
     * flash support.
     */
    private void setParameter(String key, String value) {
        Camera.Parameters params = camera().getParameters();
        params.set(key, value);
        camera().setParameters(params);
    }

    @Test
    public void switchCameraReopensTheNextOne() {
        // The preview opens camera 1, the front one, first.
        Camera front = camera();
        manager.switchCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching releases the old camera and starts preview on the new one.
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf(camera()).isPreviewing());
        manager.switchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // a front camera at id 0 is turned as a front camera
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        manager.switchCamera();
        // Orientation follows facing rather than id: a front camera with orientation 270 is
        // displayed at 90.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
    }

    @Test
    public void focusSetsTheAreaAndReportsTheResult() {
        // (150, 75) is three quarters across each axis of the 200x100 view, which maps to 500 on
        // the camera area's -1000..1000 scale. The focus area is the 200-wide square around that
        // point.
        manager.focus(150, 75);
        Rect area = camera().getParameters().getFocusAreas().get(0).rect;
        assertEquals(new Rect(400, 400, 600, 600), area);
        // A failed result on the front camera gives start true, then stop false.
        shadowOf(camera()).invokeAutoFocusCallback(false, camera());

        manager.switchCamera();
        Camera back = camera();
        // Autofocus is requested on the back camera too; its success closes the list with stop
        // true.
        manager.focus(0, 0);
        assertNotSame(back, null);
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        shadowOf(back).invokeAutoFocusCallback(true, back);
        assertEquals(List.of("start true", "stop false", "start true", "stop true"), focusEvents);
    }

    @Test
    public void zoomIsScaledAndClamped() {
        // Zoom is unsupported until the parameters say so.
        assertFalse(manager.isCameraZoomSupported());
        setParameter("zoom-supported", "true");
        setParameter("max-zoom", "30");
        assertTrue(manager.isCameraZoomSupported());
        // Zoom takes 0-100 and scales it onto max-zoom: 50 of 30 gives 15; 150 clamps to 30 and -5
        // clamps to 0.
        manager.setCameraZoom(50);
        assertEquals(15, camera().getParameters().getZoom());
        manager.setCameraZoom(150);
        assertEquals(30, camera().getParameters().getZoom());
        manager.setCameraZoom(-5);
        assertEquals(0, camera().getParameters().getZoom());
    }

    @Test
    public void torchNeedsSupport() {
        // Without a list of flash modes, the torch cannot be turned on.
        assertFalse(manager.isCameraFlashSupported());
        assertFalse(manager.turnCameraLight(true));

        setParameter("flash-mode-values", "auto,on,off,torch");
        assertTrue(manager.isCameraFlashSupported());
        assertTrue(manager.turnCameraLight(true));
        assertEquals("torch", camera().getParameters().getFlashMode());
        // A mode that is not listed is refused, and the torch stays on.
        assertFalse(manager.setCameraFlashMode("red-eye"));
        assertEquals("torch", camera().getParameters().getFlashMode());

        // With this set, stopping a recording turns the flash off and starting one turns the torch
        // back on.
        manager.setLightOnEnalbed(true);
        manager.stopRecord();
        assertEquals("off", camera().getParameters().getFlashMode());
        manager.startRecord();
        assertEquals("torch", camera().getParameters().getFlashMode());
        // Capturing a frame while recording leaves the torch on.
        manager.captureVideoFrame(null);
        TestHost.previewFrames(camera(), 1, 0);
        assertEquals("torch", camera().getParameters().getFlashMode());
    }
}
