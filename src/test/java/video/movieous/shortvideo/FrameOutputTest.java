/*
 * Tests what the record manager hands out per preview frame: a captured bitmap, a copy in a direct
 * output buffer, and the order of surface and draw callbacks next to audio buffers. Native
 * graphics mode gives bitmaps real pixels. The view is 64x48 and the options ask for 32x24 video,
 * while frames and captures come out at 320x240.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.TestHost;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.view.UTextureView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameOutputTest {
    private final List<String> events = new ArrayList<>();
    private UVideoRecordManager manager;

    @Before
    public void setUp() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        TestHost.addCameras(2);
        UTextureView view = new UTextureView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 64, 48);
        manager = new UVideoRecordManager().init(view)
                .setAVOptions(new UAVOptions().setInteger("video-width", 32).setInteger("video-height", 24));
    }

    /**
     * Feeds count preview frames, 50 ms apart, to the camera the inner manager has open.
     */
    private void frames(int count) {
        TestHost.previewFrames(TestHost.openCamera(manager, "mVideoRecordManager"), count, 50);
    }

    @Test
    public void captureAndOutputBufferHoldTheFrame() {
        // One 320x240 frame at 4 bytes per pixel: 307,200 bytes.
        ByteBuffer output = ByteBuffer.allocateDirect(320 * 240 * 4);
        manager.setOutputBuffer(output);
        // The background colour is set on the inner manager and shows in the captured frame.
        manager.mVideoRecordManager.setBackgroundColor(Color.RED);
        // nothing to capture before the preview
        manager.captureVideoFrame(null);
        manager.startPreview();
        Bitmap[] captured = new Bitmap[1];
        // The capture callback fires on the next preview frame.
        manager.captureVideoFrame(bitmap -> captured[0] = bitmap);
        frames(1);
        assertEquals(320, captured[0].getWidth());
        assertEquals(240, captured[0].getHeight());
        assertEquals(Color.RED, captured[0].getPixel(10, 10));
        ByteBuffer pixels = ByteBuffer.allocateDirect(output.capacity());
        captured[0].copyPixelsToBuffer(pixels);
        // The output buffer holds the same bytes as the bitmap's pixels. Rewind is needed because
        // copyPixelsToBuffer advances the position, and ByteBuffer equality compares only the
        // remaining bytes.
        assertEquals(pixels.rewind(), output);

        manager.mVideoRecordManager.setBackgroundColor(Color.BLUE);
        // The two-argument form with false captures again at the same size and shows the new
        // colour in the far corner.
        manager.captureVideoFrame(bitmap -> captured[0] = bitmap, false);
        frames(1);
        assertEquals(Color.BLUE, captured[0].getPixel(319, 239));
    }

    @Test
    public void listenersSeeEachFrameAndAudioBuffer() {
        manager.setVideoFrameListener(new UVideoFrameListener() {
            @Override
            public void onSurfaceCreated() {
                events.add("created");
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                events.add("changed " + width + "x" + height);
            }

            @Override
            public void onSurfaceDestroyed() {
                events.add("destroyed");
            }

            @Override
            public int onDrawFrame(int texId, int texWidth, int texHeight) {
                events.add("draw " + texWidth + "x" + texHeight);
                // Returns a different texture id, which the recorder then keeps, as the textureId
                // check shows.
                return 42;
            }
        });
        manager.setAudioFrameListener(new UAudioFrameListener() {
            @Override
            public void onAudioRecordFailed(int error) {
                events.add("failed");
            }

            @Override
            public void onAudioFrameAvailable(ByteBuffer buffer, int size, long timestampUs) {
                events.add("audio");
            }
        });
        manager.startPreview();
        frames(1);
        // One frame before recording and two during it, so three draws in all.
        manager.startRecord();
        frames(2);
        manager.stopRecord();
        // Release brings the surface-destroyed call that ends the list.
        manager.release();

        Object recorder = ReflectionHelpers.getField(manager.mVideoRecordManager, "recorder");
        assertEquals(42, (int) ReflectionHelpers.getField(recorder, "textureId"));
        // Surface created, then changed to the view's 64x48, then one 320x240 draw per frame.
        assertEquals(List.of("created", "changed 64x48", "draw 320x240", "draw 320x240", "draw 320x240"),
                events.subList(0, 5));
        // Everything between the draws and destroyed is audio, and there is at least one such
        // buffer.
        assertTrue(events.subList(5, events.size() - 1).stream().allMatch("audio"::equals));
        assertTrue(events.size() > 6);
        assertEquals("destroyed", events.get(events.size() - 1));
    }
}
