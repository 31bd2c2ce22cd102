/*
 * Drives UVideoRecordManager against two fake cameras from TestHost, feeding preview frames at
 * fixed intervals so clip durations come out exact. setUp builds each test's manager with 32x24
 * video written to a temporary cache folder, and with a listener that logs every callback into
 * events and each finished clip's path into clips. The tests check clip recording and deletion,
 * the order of listener callbacks, and how the preview size is picked from the recording size.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.movieous.TestHost;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.URecordListener;
import video.movieous.engine.camera.util.PreviewSizeSelector;
import video.movieous.engine.view.UTextureView;

@RunWith(RobolectricTestRunner.class)
public class UVideoRecordManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Listener callbacks in arrival order as short strings, so a whole sequence can be compared in
     * one assertEquals.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Paths from onRecordFinish in order; index 0 is the first clip finished.
     */
    private final List<String> clips = new ArrayList<>();
    private UVideoRecordManager manager;

    @Before
    public void setUp() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        // Two cameras are registered so that a front-facing one exists for startPreview to open.
        TestHost.addCameras(2);
        manager = new UVideoRecordManager()
                .init(new UTextureView(RuntimeEnvironment.getApplication()))
                .setAVOptions(new UAVOptions()
                        .setString("cache-dir", folder.newFolder().getPath() + "/")
                        .setInteger("video-width", 32)
                        .setInteger("video-height", 24))
                .setRecordListener(new URecordListener() {
                    @Override
                    public void onRecordStart() {
                        events.add("start");
                    }

                    @Override
                    public void onRecordStop() {
                        events.add("stop");
                    }

                    @Override
                    public void onRecordFinish(String path, long durationMs) {
                        events.add("finish " + durationMs);
                        clips.add(path);
                    }

                    @Override
                    public void onClipChanged(long totalDurationMs, int clipCount) {
                        events.add("clips " + clipCount + " " + totalDurationMs);
                    }
                });
    }

    private Camera camera() {
        return TestHost.openCamera(manager, "mVideoRecordManager");
    }

    /**
     * Records one clip of the given number of frames; its duration is the span from first to last
     * frame, so 3 frames 100 ms apart give 200 ms.
     */
    private void record(int frames, long intervalMs) throws InterruptedException {
        assertTrue(manager.startRecord());
        TestHost.previewFrames(camera(), frames, intervalMs);
        manager.stopRecord();
        // clip names are stamped with the current millisecond
        Thread.sleep(2);
    }

    @Test
    public void recordsClipsAndRemovesThem() throws Exception {
        manager.startPreview();
        // The front camera is the one opened first.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        record(3, 100);
        // Frames shown between clips are preview only and add nothing to the clip total.
        TestHost.previewFrames(camera(), 2, 50);
        assertTrue(manager.startRecord());
        // The pause means a clip started now would get a different millisecond-stamped name than
        // the running one, so the file checks below would notice a replaced file.
        Thread.sleep(2);
        // a second tap while recording keeps the running clip's file
        assertFalse(manager.startRecord());
        TestHost.previewFrames(camera(), 5, 100);
        manager.stopRecord();

        assertEquals(2, manager.getClipCount());
        // 3 frames at 100 ms give 200 and 5 frames at 100 ms give 400, for 600 in all.
        assertEquals(600, manager.getClipsDurationMs());
        File first = new File(clips.get(0));
        File second = new File(clips.get(1));
        assertTrue(first.length() > 0);
        assertTrue(second.length() > 0);

        // Removing the last clip deletes its file and takes away its 400 ms, leaving the first
        // clip's 200.
        manager.removeLastClip();
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(200, manager.getClipsDurationMs());
        manager.removeAllClips();
        assertFalse(first.exists());
        assertEquals(0, manager.getClipCount());

        manager.stopPreview();
        manager.release();
    }

    @Test
    public void clipListReportsEachChange() throws Exception {
        manager.startPreview();
        record(2, 40);
        record(3, 40);
        manager.removeLastClip();
        manager.removeAllClips();
        // Each clip reports start, stop, then the new clip list, then finish: 2 frames at 40 ms
        // give 40, 3 frames give 80 for a 120 total; each removal reports the list again, first 1
        // clip of 40 ms, then none.
        assertEquals(List.of("start", "stop", "clips 1 40", "finish 40",
                "start", "stop", "clips 2 120", "finish 80",
                "clips 1 40", "clips 0 0"), events);
    }

    @Test
    public void previewIsTheSmallestSizeThatCoversTheRecording() {
        // The recording is asked for in portrait, 480 wide and 640 high, and the camera ends up
        // with a 640x480 preview.
        manager.setAVOptions(new UAVOptions().setInteger("video-width", 480).setInteger("video-height", 640));
        manager.startPreview();
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);

        List<Camera.Size> sizes = Arrays.asList(camera().new Size(1280, 720), camera().new Size(320, 240), camera().new Size(720, 480));
        // Against 480x640 a size covers the recording when it is at least 640x480 in landscape:
        // 720x480 and 1280x720 pass, 320x240 is dropped, and sort puts the smaller 720x480 first.
        List<Camera.Size> covering = PreviewSizeSelector.sort(PreviewSizeSelector.filter(sizes, 480, 640));
        assertEquals(Arrays.asList(sizes.get(2), sizes.get(0)), covering);
    }
}
