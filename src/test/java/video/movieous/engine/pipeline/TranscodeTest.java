/*
 * Tests saving a video: the editor's transcode, a save through PipelineFactory with a frame
 * listener, cancelling during or right after the start of a save, and OffscreenVideoSaver's trim
 * check. Saves end through the listener, which records events and counts down a latch on success,
 * failure or cancel, and the test awaits that latch. The host video is one 32x24 track of 1536
 * bytes lasting one second.
 */
package video.movieous.engine.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import video.movieous.TestHost;
import video.movieous.engine.PipelineFactory;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.export.OffscreenVideoSaver;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UShortVideoEnv;
import video.movieous.shortvideo.edit.VideoEditor;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A thread-safe list, since callbacks may come from the save's thread while the test reads the
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each end callback counts it down: success, failure or cancel. A single await therefore
     * covers every outcome; progress does not count.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * The video track's bytes, which a full save must reproduce exactly.
     */
    private final byte[] samples = TestHost.bytes(1536, 7);
    private String video;
    private String output;
    private final UVideoSaveListener saveListener = new UVideoSaveListener() {
        @Override
        public void onVideoSaveSuccess(String path) {
            events.add("success");
            done.countDown();
        }

        @Override
        public void onVideoSaveProgress(float percent) {
            events.add("progress " + percent);
        }

        @Override
        public void onVideoSaveFail(int error) {
            events.add("fail " + error);
            done.countDown();
        }

        @Override
        public void onVideoSaveCancel() {
            events.add("cancel");
            done.countDown();
        }
    };

    /**
     * Logs each frame's texture size, runs the given action, and returns the same texture id it
     * was given.
     */
    private UVideoFrameListener frameListener(Runnable onFrame) {
        return new UVideoFrameListener() {
            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
            }

            @Override
            public void onSurfaceDestroyed() {
            }

            @Override
            public int onDrawFrame(int texId, int texWidth, int texHeight) {
                events.add("frame " + texWidth + "x" + texHeight);
                onFrame.run();
                return texId;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        video = TestHost.addMedia(folder.getRoot(), "clip.mp4", 32, 24, 0, 1000, TestHost.VIDEO_MIME, samples);
        output = new File(folder.getRoot(), "saved.mp4").getPath();
    }

    @Test
    public void editorTranscodeIsRefusedWithoutLicence() {
        VideoEditor editor = new VideoEditor();
        editor.initVideo(new UTextureView(RuntimeEnvironment.getApplication()), video);
        editor.setSaveListener(saveListener);
        editor.transcode(output, null, null);
        // The failure, code 20008, is already in the list without waiting on the latch; there is
        // no progress and no file.
        assertEquals(List.of("fail 20008"), events);
        assertFalse(new File(output).exists());
    }

    @Test
    public void savesEachFrameOfTheVideo() throws Exception {
        PipelineFactory.create(Uri.parse(video))
                .setVideoSaveListener(saveListener)
                .setVideoFrameListener(frameListener(() -> { }))
                .save(output, null);
        assertTrue(done.await(1, TimeUnit.MINUTES));
        // Three frames at the video's 32x24, then one progress report of 1.0, then success.
        assertEquals(List.of("frame 32x24", "frame 32x24", "frame 32x24", "progress 1.0", "success"), events);
        // The saved file holds the video track's bytes unchanged.
        assertArrayEquals(samples, Files.readAllBytes(new File(output).toPath()));
    }

    @Test
    public void cancelStopsTheSave() throws Exception {
        Pipeline pipeline = PipelineFactory.create(Uri.parse(video)).setVideoSaveListener(saveListener);
        // Cancelling inside the first frame callback stops the save: that frame, then cancel, with
        // no progress or success.
        pipeline.setVideoFrameListener(frameListener(pipeline::cancel)).save(output, null);
        assertTrue(done.await(1, TimeUnit.MINUTES));
        assertEquals(List.of("frame 32x24", "cancel"), events);
    }

    @Test
    public void cancelBeforeTheFirstSampleIsReported() throws Exception {
        Pipeline pipeline = PipelineFactory.create(Uri.parse(video)).setVideoSaveListener(saveListener);
        pipeline.save(output, null);
        // Cancel comes right after save starts, and the only event is cancel.
        pipeline.cancel();
        assertTrue(done.await(1, TimeUnit.MINUTES));
        assertEquals(List.of("cancel"), events);
    }

    @Test
    public void onlyAValidTrimIsApplied() throws Exception {
        OffscreenVideoSaver saver = new OffscreenVideoSaver(video);
        UMediaTrimTime trim = new UMediaTrimTime();
        trim.startTimeMs = 800;
        // An end before the start is refused: trimTime stays null, and the saver is still returned
        // for chaining.
        trim.endTimeMs = 500;
        assertNull(ReflectionHelpers.getField(saver.setTrimTime(trim), "trimTime"));
        trim.endTimeMs = 900;
        // 800 to 900 ms is a valid window and is kept.
        assertNotNull(ReflectionHelpers.getField(saver.setTrimTime(trim), "trimTime"));
        saver.setSaveListener(saveListener).save(output);
        // The save still ends through one of the end callbacks although no sample falls in the
        // window.
        assertTrue(done.await(1, TimeUnit.MINUTES));
        // every sample of this host lies before the trim's start
        assertEquals(0, new File(output).length());
    }
}
