/*
 * Checks how RecordConfig derives sizes, channel count and output path from a UAVOptions it holds
 * by reference, so options changed after setOptions still show in later getters. Size level 3 is
 * used throughout.
 */
package video.movieous.shortvideo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import video.movieous.engine.UAVOptions;
import video.movieous.shortvideo.UShortVideoEnv;

@RunWith(RobolectricTestRunner.class)
public class RecordConfigTest {
    private final RecordConfig config = new RecordConfig();
    /**
     * The same options object is changed inside the tests; the getters see those changes without
     * another setOptions call.
     */
    private final UAVOptions options = new UAVOptions().setInteger("record-size-level", 3);

    @Before
    public void setUp() {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        config.setOptions(options);
    }

    @Test
    public void sizeFollowsOrientationUnlessGiven() {
        // Size level 3 gives 720x1280 in portrait; after switching the host to landscape, the two
        // sides swap.
        assertEquals(720, config.getVideoWidth());
        assertEquals(1280, config.getVideoHeight());
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(1280, config.getVideoWidth());
        assertEquals(720, config.getVideoHeight());

        // An explicit width and height win over the level and the orientation, and are returned as
        // given without swapping.
        options.setInteger("video-width", 100).setInteger("video-height", 50);
        assertEquals(100, config.getVideoWidth());
        assertEquals(50, config.getVideoHeight());
    }

    @Test
    public void onlyStereoCountsTwoChannels() {
        // Mono by default; only CHANNEL_IN_STEREO counts as two, and other masks such as
        // CHANNEL_IN_FRONT count as one.
        assertEquals(1, config.getAudioChannelCount());
        options.setInteger("audio-channel-config", AudioFormat.CHANNEL_IN_STEREO);
        assertEquals(2, config.getAudioChannelCount());
        options.setInteger("audio-channel-config", AudioFormat.CHANNEL_IN_FRONT);
        assertEquals(1, config.getAudioChannelCount());
    }

    @Test
    public void outputPathIsInCacheDirOrTheDefaultFolder() {
        File defaultDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "movieous");
        assertEquals(defaultDir, new File(config.getOutputPath()).getParentFile());

        // cache-dir is given with a trailing slash; the output file lands directly in that folder,
        // which is created if absent.
        File cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clips");
        options.setString("cache-dir", cacheDir.getPath() + "/");
        String path = config.getOutputPath();
        assertEquals(cacheDir, new File(path).getParentFile());
        assertTrue(cacheDir.isDirectory());
    }
}
