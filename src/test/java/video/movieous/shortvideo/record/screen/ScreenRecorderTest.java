/*
 * Runs ScreenRecorder through the permission request, a failed start and a successful one, one
 * encoded frame, and stop. The shadow MediaProjectionManager hands out a projection whose service
 * is a proxy that logs each method name into calls, so the test can see the projection stopped.
 * Virtual displays are counted through DisplayManager to tell whether capture began and ended, and
 * the encoder is read by reflection to check its format and to push a frame in by hand.
 */
package video.movieous.shortvideo.record.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.*;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;

import video.movieous.TestHost;
import video.movieous.engine.UAVOptions;
import video.movieous.shortvideo.UShortVideoEnv;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecorderTest.ShadowProjectionManager.class)
public class ScreenRecorderTest {
    /**
     * Static so that the shadow can reach it; it is never cleared, so it holds calls from every
     * test in the run.
     */
    static final List<String> calls = new ArrayList<>();

    /** Grants a projection whose service records its calls. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Every call to the service is logged by its method name and answers null.
            MediaProjection projection = new MediaProjection(RuntimeEnvironment.getApplication(), (IMediaProjection)
                    Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                            new Class<?>[]{IMediaProjection.class}, (p, m, a) -> calls.add(m.getName()) ? null : null));
            // SDK 34+ captures only with a callback registered
            projection.registerCallback(new MediaProjection.Callback() {}, null);
            return projection;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsTheScreen() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        // MediaCodec.getCodecInfo() needs a listed codec
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File out = new File(folder.getRoot(), "dir/screen.mp4");
        ScreenRecorder recorder = new ScreenRecorder();
        recorder.prepare(activity, out.getPath(), new UAVOptions().setInteger("video-width", 32)
                .setInteger("video-height", 24).setInteger("video-bitrate", 64000)
                .setInteger("video-fps", 15).setInteger("video-keyframe-interval", 2));
        recorder.requestScreenRecord();
        var request = shadowOf(activity).getNextStartedActivityForResult();
        // The recorder asks for the capture permission with request code 2019.
        assertEquals(2019, request.requestCode);

        // A result is accepted only for code 2019 and only with the returned intent; a wrong code
        // or null data gives false.
        assertFalse(recorder.onActivityResult(2018, Activity.RESULT_OK, request.intent));
        assertFalse(recorder.onActivityResult(2019, Activity.RESULT_OK, null));
        assertTrue(recorder.onActivityResult(2019, Activity.RESULT_OK, request.intent));

        DisplayManager displays = activity.getSystemService(DisplayManager.class);
        File blocker = out.getParentFile();
        // A plain file stands where the output folder belongs, so dir/ cannot be created and the
        // first start adds no virtual display.
        blocker.createNewFile();
        recorder.startRecord();
        assertEquals(1, displays.getDisplays().length);
        blocker.delete();
        // With the file gone, the second start goes through and adds a virtual display.
        recorder.startRecord();
        TestHost.idle(0);
        MediaCodec encoder = ReflectionHelpers.getField(recorder, "encoder");
        MediaFormat f = encoder.getOutputFormat();
        // The encoder's format carries the given options: AVC, 32x24, 64000 bit/s, 15 fps and a
        // keyframe every 2 seconds.
        assertEquals("video/avc 32x24 64000 15 2", f.getString("mime") + " " + f.getInteger("width") + "x"
                + f.getInteger("height") + " " + f.getInteger("bitrate") + " " + f.getInteger("frame-rate")
                + " " + f.getInteger("i-frame-interval"));
        assertEquals(2, displays.getDisplays().length);
        // no input surface on this host: a frame goes in as a buffer
        encoder.getInputBuffer(0).put(new byte[]{1, 2, 3});
        encoder.queueInputBuffer(0, 0, 3, 0, 0);
        // Idling lets the encoder's output be written to the file.
        TestHost.idle(0);

        recorder.stopRecord();
        assertEquals(1, displays.getDisplays().length);
        // Stopping releases the virtual display, leaves exactly the three queued bytes in the
        // file, and stops the projection.
        assertEquals(3, out.length());
        assertTrue(calls.contains("stop"));
    }
}
