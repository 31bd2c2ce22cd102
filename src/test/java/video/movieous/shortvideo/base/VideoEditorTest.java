/*
 * Plays a 3-second 64x48 clip with 90-degree rotation through VideoEditor and checks playback
 * state, position reports, trimming, looping and refusal of a missing file. play() sets up the
 * editor with a listener that logs into events, and it pauses the looper behind the editor's
 * position handler. Reports then go out only when idleWithPositions drains that looper after
 * moving the main clock, so positions step exactly with the idled milliseconds.
 */
package video.movieous.shortvideo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import video.movieous.TestHost;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UShortVideoEnv;
import video.movieous.shortvideo.UVideoPlayListener;
import video.movieous.shortvideo.edit.VideoEditor;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final VideoEditor editor = new VideoEditor();
    private final UTextureView view = new UTextureView(RuntimeEnvironment.getApplication());
    /**
     * Path of the fake clip registered with TestHost in setUp.
     */
    private String video;

    @Before
    public void setUp() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        video = TestHost.addMedia(folder.getRoot(), "clip.mp4", 64, 48, 90, 3000, TestHost.VIDEO_MIME, new byte[512]);
    }

    private void play(boolean loop) {
        editor.initVideo(view, video);
        editor.setLooping(loop);
        editor.setPlayListener(new UVideoPlayListener() {
            @Override
            public void onPrepared() {
                events.add("prepared");
            }

            @Override
            public void onCompletion() {
                events.add("completion");
            }

            @Override
            public void onPositionChanged(int positionMs) {
                events.add("position " + positionMs);
            }
        }, 100);
        // position reports run only when the test idles their thread, on a clock that stands still
        positions().pause();
        editor.start();
        // Runs the prepare work that start() posted, so onPrepared fires before any time passes.
        TestHost.idle(0);
    }

    private ShadowLooper positions() {
        Handler positions = ReflectionHelpers.getField(editor, "positionHandler");
        return shadowOf(positions.getLooper());
    }

    /**
     * Advances playback time first and then delivers the position reports queued meanwhile; the
     * other order would report the old position.
     */
    private void idleWithPositions(long ms) {
        TestHost.idle(ms);
        positions().idle();
    }

    @Test
    public void playsPausesResumesAndStops() {
        play(true);
        // The 90-degree rotation swaps the sides, so 64x48 plays 48 wide and 64 high.
        assertEquals(48, editor.outputWidth);
        assertEquals(64, editor.outputHeight);
        idleWithPositions(500);
        assertEquals("prepared", events.get(0));
        assertEquals(500, editor.getCurrentTimeMs());
        assertEquals("position 500", events.get(events.size() - 1));

        editor.pause();
        idleWithPositions(300);
        // While paused, the 300 ms idle leaves the position at 500; after resume, 200 ms more
        // takes it to 700.
        assertEquals(500, editor.getCurrentTimeMs());
        assertEquals("position 500", events.get(events.size() - 1));
        editor.resume();
        idleWithPositions(200);
        assertEquals(700, editor.getCurrentTimeMs());
        assertEquals("position 700", events.get(events.size() - 1));

        editor.stop();
        // stop() drops the render manager, and a later start() builds playback again.
        assertNull(editor.renderManager);
        editor.start();
        TestHost.idle(0);
        assertTrue(editor.scaler.isPlaying());
        editor.release();
    }

    @Test
    public void trimLoopsBackToItsStart() {
        play(true);
        UMediaTrimTime trim = new UMediaTrimTime();
        trim.startTimeMs = 1000;
        trim.endTimeMs = 2000;
        // After 1100 ms under a 1000 to 2000 ms trim, the position lies inside that range, never
        // before its start or at its end.
        editor.setTrimTime(trim);
        TestHost.idle(1100);
        int position = editor.getCurrentTimeMs();
        assertTrue("position " + position, position >= 1000 && position < 2000);
    }

    @Test
    public void completionRestartsOnlyWhenLooping() {
        play(true);
        // 3100 ms runs past the 3000 ms clip, so completion fires; with looping on, playback
        // carries on.
        TestHost.idle(3100);
        assertTrue(events.contains("completion"));
        assertTrue(editor.scaler.isPlaying());

        events.clear();
        editor.stop();
        // Without looping, the player stays stopped after completion.
        play(false);
        TestHost.idle(3100);
        assertTrue(events.contains("completion"));
        assertFalse(editor.scaler.isPlaying());
    }

    @Test
    public void missingFileIsRefused() {
        // The file does not exist, so start() sets up nothing: there is no render manager and no
        // output size.
        editor.initVideo(view, folder.getRoot() + "/missing.mp4");
        editor.start();
        assertNull(editor.renderManager);
        assertEquals(0, editor.outputWidth);
    }
}
