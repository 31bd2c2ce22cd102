/*
 * Tests background music in three parts: how AudioMixer sums microphone and music samples at their
 * volumes with clamping, how the record manager plays music and writes it into a clip until the
 * path is set to null, and that a seek made before the music player is prepared is kept. Music
 * files are host media with one raw audio track of little-endian 16-bit samples built by pcm.
 */
package video.movieous.engine.media.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.hardware.Camera;
import android.media.MediaPlayer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.IntStream;

import video.movieous.TestHost;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UShortVideoEnv;
import video.movieous.shortvideo.UVideoRecordManager;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Packs each value as a little-endian 16-bit sample, two bytes per value; the short cast wraps
     * values outside the 16-bit range.
     */
    private static byte[] pcm(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) {
            b.putShort((short) sample);
        }
        return b.array();
    }

    /**
     * Registers a one-second file named music in the temporary folder, with a single audio track
     * holding these samples.
     */
    private String music(int... samples) throws Exception {
        return TestHost.addMedia(folder.getRoot(), "music", 0, 0, 0, 1000, TestHost.AUDIO_MIME, pcm(samples));
    }

    /**
     * Mixes in place, passing the same direct buffer as origin and output with its whole byte
     * capacity as length. After put the position is at the end, so flip is needed before reading
     * the result back as shorts in the buffer's little-endian order.
     */
    private static short[] mix(AudioMixer mixer, int... origin) {
        ByteBuffer b = ByteBuffer.allocateDirect(origin.length * 2).order(ByteOrder.LITTLE_ENDIAN).put(pcm(origin));
        mixer.mix(b, b, b.capacity());
        short[] out = new short[origin.length];
        ((ByteBuffer) b.flip()).asShortBuffer().get(out);
        return out;
    }

    @Test
    public void mixesOriginAndMusicAtTheirVolumesClamped() throws Exception {
        AudioMixer mixer = new AudioMixer();
        assertTrue(mixer.setMusicFile(music(30000, -30000, 100, -100, 500), false));
        // At the starting volumes: 10000+30000 clamps to 32767, -10000-30000 to -32768, 200+100
        // gives 300, and 0-100 gives -100. The fifth music sample, 500, is not used yet.
        assertArrayEquals(new short[]{32767, -32768, 300, -100}, mix(mixer, 10000, -10000, 200, 0));
        // The first argument is the origin's volume: 9999 at 0 drops out and the leftover 500
        // comes through at 1, so the music's read position carries over between mixes.
        mixer.setVolumes(0, 1);
        assertArrayEquals(new short[]{500}, mix(mixer, 9999));
        mixer.setOriginVolume(1);
        mixer.setMusicVolume(0);
        // With origin at 1 and music at 0, the origin sample -7 comes back unchanged.
        assertArrayEquals(new short[]{-7}, mix(mixer, -7));
    }

    @Test
    public void recordsTheMusicAtItsVolumeUntilThePathIsEmptied() throws Exception {
        // a silent microphone; the host's own reads write nothing
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                buffer.duplicate().put(new byte[size]);
                return size;
            }
        });
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        TestHost.addCameras(2);
        File clips = folder.newFolder();
        UVideoRecordManager manager = new UVideoRecordManager().init(new UTextureView(RuntimeEnvironment.getApplication()))
                .setAVOptions(new UAVOptions().setString("cache-dir", clips.getPath() + "/")
                        .setInteger("video-width", 32).setInteger("video-height", 24));
        // 6000 distinct samples, from -30000 in steps of 10, so any run of them can be found in
        // the clip.
        int[] samples = IntStream.range(0, 6000).map(i -> i * 10 - 30000).toArray();
        manager.startPreview();
        manager.setMusicFile(music(samples));
        manager.setMusicVolume(0.5f);
        // Runs pending main-looper work so the music player is started before it is inspected.
        TestHost.idle(0);
        // The media player sits two fields down: the inner manager's audioPlayer, then its player.
        MediaPlayer player = getField(getField(getField(manager, "mVideoRecordManager"), "audioPlayer"), "player");
        assertTrue(player.isPlaying());
        // The 0.5 music volume is set on the player itself too.
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);

        Camera camera = TestHost.openCamera(manager, "mVideoRecordManager");
        assertTrue(manager.startRecord());
        // the second frame reads 100 ms: 4410 samples
        TestHost.previewFrames(camera, 2, 100);
        // A null path stops the player; frames after this record only the silent microphone.
        manager.setMusicFile(null);
        assertFalse(player.isPlaying());
        TestHost.previewFrames(camera, 2, 100);
        manager.stopRecord();

        // Reads the only clip in the cache folder as ISO-8859-1, which maps each byte to one char,
        // so byte runs can be searched as substrings.
        String clip = new String(Files.readAllBytes(clips.listFiles()[0].toPath()), "ISO-8859-1");
        // The clip holds the first 4410 music samples at half volume over silence; integer
        // division truncates, so -30000 becomes -15000.
        assertTrue(clip.contains(new String(pcm(Arrays.stream(samples, 0, 4410).map(m -> m / 2).toArray()), "ISO-8859-1")));
        // It ends with 8820 zero bytes, which are 4410 silent 16-bit samples.
        assertTrue(clip.endsWith(new String(new byte[8820], "ISO-8859-1")));
    }

    @Test
    public void aSeekBeforeThePlayerIsPreparedIsKept() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        TestHost.addCameras(2);
        UVideoRecordManager manager = new UVideoRecordManager().init(new UTextureView(RuntimeEnvironment.getApplication()));
        manager.startPreview();
        // The seek comes before the looper runs, so the player is not yet prepared.
        manager.setMusicFile(music(1, 2));
        manager.setMusicPositionMs(300);
        TestHost.idle(0);
        MediaPlayer player = getField(getField(getField(manager, "mVideoRecordManager"), "audioPlayer"), "player");
        // Once the looper has run, the player is at the 300 ms asked for earlier.
        assertEquals(300, player.getCurrentPosition());
    }
}
