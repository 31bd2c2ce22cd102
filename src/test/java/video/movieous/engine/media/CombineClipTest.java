/*
 * Tests joining recorded clips into one file. The first test records one clip through the record
 * manager's camera preview. It then shows that the public combineClip gives the listener only
 * failure code 20008, creates no output folder, and accepts a null listener. The second test
 * drives VideoCombiner directly on two host media files. It waits on a latch for the finish
 * callback, checks that the callback ran on a thread other than the test's, and compares the
 * output bytes with each clip's track samples in order.
 */
package video.movieous.engine.media;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import video.movieous.TestHost;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UShortVideoEnv;
import video.movieous.shortvideo.UVideoRecordManager;

@RunWith(RobolectricTestRunner.class)
public class CombineClipTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callbacks in the order they arrive, as strings the assertions compare whole.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The thread that ran onCombineFinished, kept so combine can check that it is not the test
     * thread.
     */
    private Thread finisher;

    @Test
    public void licenceRefusesThePublicCall() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        TestHost.addCameras(2);
        // The cache folder is given with a trailing slash, and recorded clips are written into it.
        UVideoRecordManager manager = new UVideoRecordManager().init(new UTextureView(RuntimeEnvironment.getApplication()))
                .setAVOptions(new UAVOptions().setString("cache-dir", folder.newFolder().getPath() + "/"));
        manager.startPreview();
        assertTrue(manager.startRecord());
        // The open camera is read from the inner manager's field; two frames 40 ms apart on the
        // looper clock give the clip content before it stops.
        TestHost.previewFrames(TestHost.openCamera(manager, "mVideoRecordManager"), 2, 40);
        manager.stopRecord();

        File out = new File(folder.getRoot(), "out/joined.mp4");
        manager.combineClip(out.getPath(), new UVideoSaveListener() {
            public void onVideoSaveSuccess(String path) { events.add("success"); }
            public void onVideoSaveProgress(float percent) { events.add("progress"); }
            public void onVideoSaveFail(int error) { events.add("fail " + error); }
            public void onVideoSaveCancel() { events.add("cancel"); }
        });
        // Only a failure with code 20008 is reported: no progress, success or cancel.
        assertEquals(List.of("fail 20008"), events);
        // This path never creates the output's parent folder.
        assertFalse(out.getParentFile().exists());
        // The same call with a null listener must not throw.
        manager.combineClip(out.getPath(), null);
    }

    /**
     * Runs VideoCombiner on the given inputs and blocks up to one minute on the latch for its
     * finish callback. The latch is needed because the callback comes from another thread, as the
     * assertNotSame check on finisher shows.
     */
    private void combine(String out, String... paths) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        new VideoCombiner(Arrays.asList(paths), out, new VideoCombiner.CombineListener() {
            public void onCombineProcessing(int index, int sum) { events.add(index + "/" + sum); }
            public void onCombineFinished(boolean ok, String file) { finisher = Thread.currentThread(); events.add(ok + " " + file); done.countDown(); }
        }).start();
        assertTrue(done.await(1, TimeUnit.MINUTES));
        assertNotSame(Thread.currentThread(), finisher);
    }

    @Test
    public void joinsClipsTrackByTrackAndFailsOnAnUnreadableClip() throws Exception {
        File dir = folder.getRoot();
        // clip 1 video: more than one 1 MiB read
        byte[][] samples = {TestHost.bytes(1_500_000, 1), TestHost.bytes(70, 50), TestHost.bytes(200, 90), TestHost.bytes(40, 7)};
        // Each clip has a video track then an audio track, registered with the host extractor in
        // that order.
        String first = TestHost.addMedia(dir, "a.mp4", 32, 24, 0, 400, TestHost.VIDEO_MIME, samples[0], TestHost.AUDIO_MIME, samples[1]);
        String second = TestHost.addMedia(dir, "b.mp4", 32, 24, 0, 600, TestHost.VIDEO_MIME, samples[2], TestHost.AUDIO_MIME, samples[3]);
        String out = new File(dir, "joined.mp4").getPath();

        combine(out, first, second);
        // Progress is reported once per input as index/sum counting from 1, then the finish call
        // reports true with the output path.
        assertEquals(List.of("1/2", "2/2", "true " + out), events);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (byte[] sample : samples) {
            expected.write(sample);
        }
        // The joined file is clip a's video and audio, then clip b's: 1,500,000 + 70 + 200 + 40
        // bytes in that order.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(out).toPath()));

        events.clear();
        String broken = new File(dir, "broken.mp4").getPath();
        // The second input was never registered with the host, so reading it fails.
        combine(broken, first, new File(dir, "missing.mp4").getPath());
        // Progress stops after the first clip, and the finish call reports false with the output
        // path.
        assertEquals(List.of("1/2", "false " + broken), events);
    }
}
