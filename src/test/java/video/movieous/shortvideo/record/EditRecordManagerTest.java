/*
 * Records a duet: EditRecordManager draws camera frames beside playback of a prepared video
 * through one RenderPipeline with two inputs. The test reads the pipeline and each input's private
 * source by reflection. It checks that the pipeline starts only after the main looper idles, that
 * recording yields one clip, and that switching camera replaces only the camera input's source.
 */
package video.movieous.shortvideo.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import video.movieous.TestHost;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.core.VideoFilter;
import video.movieous.engine.render.RenderPipeline;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UShortVideoEnv;

@RunWith(RobolectricTestRunner.class)
public class EditRecordManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the private field named source from a pipeline input, so sources can be compared by
     * identity before and after a switch.
     */
    private static Object source(VideoFilter input) {
        return ReflectionHelpers.getField(input, "source");
    }

    @Test
    public void recordsTheCameraBesideThePlayback() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        TestHost.addCameras(2);
        String video = TestHost.addMedia(folder.getRoot(), "duet.mp4", 32, 24, 0, 3000, TestHost.VIDEO_MIME, new byte[512]);
        EditRecordManager manager = new EditRecordManager();
        // Playback is prepared before init and startPreview; the pipeline then has the camera at
        // input 0 and playback at input 1.
        manager.preparePlayback(Uri.parse(video));
        manager.init(new UTextureView(RuntimeEnvironment.getApplication()));
        manager.setAVOptions(new UAVOptions()
                .setString("cache-dir", folder.newFolder().getPath() + "/")
                .setInteger("video-width", 32)
                .setInteger("video-height", 24));
        manager.startPreview();

        RenderPipeline renderPipeline = ReflectionHelpers.getField(manager, "renderPipeline");
        assertEquals(2, renderPipeline.getInputs().size());
        // The pipeline starts from work posted to the main looper, so it has not started until the
        // idle below.
        assertFalse(ReflectionHelpers.getField(renderPipeline, "started"));
        TestHost.idle(10);
        assertTrue(ReflectionHelpers.getField(renderPipeline, "started"));
        assertTrue(manager.startRecord());
        TestHost.previewFrames(manager.camera, 3, 50);
        manager.stopRecord();
        assertEquals(1, manager.getClipCount());
        // 3 frames 50 ms apart make a 100 ms clip.
        assertEquals(100, manager.getClipsDurationMs());

        List<VideoFilter> inputs = renderPipeline.getInputs();
        Object cameraSource = source(inputs.get(0));
        Object playbackSource = source(inputs.get(1));
        // The switch keeps the pipeline object and the playback input's source, and only input 0
        // gets a new camera source.
        manager.switchCamera();
        assertSame(renderPipeline, ReflectionHelpers.getField(manager, "renderPipeline"));
        assertNotSame(cameraSource, source(inputs.get(0)));
        assertSame(playbackSource, source(inputs.get(1)));
        manager.release();
    }
}
