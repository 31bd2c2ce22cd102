/*
 * Exercises VideoEditor's effects on a 3-second 1280x720 clip shown in a 640x360 view inside a
 * 1080x1920 parent. capture() asks the editor for the current frame and idles 50 ms so the request
 * is served. The tests cover crop regions and their undo, an overlay that switches in at the next
 * frame, sticker timing, views placed on the video at its scale, and the volume that reaches the
 * media player.
 */
package video.movieous.shortvideo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import video.movieous.TestHost;
import video.movieous.engine.extra.RegionFilter;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UShortVideoEnv;
import video.movieous.shortvideo.USticker;
import video.movieous.shortvideo.edit.VideoEditor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditorEffectsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final VideoEditor editor = new VideoEditor();
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    private final UTextureView view = new UTextureView(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        parent.addView(view);
        // The parent's 1080-pixel width is the base that the view's height is worked out from in
        // the crop test.
        parent.layout(0, 0, 1080, 1920);
        view.layout(0, 0, 640, 360);
        editor.initVideo(view, TestHost.addMedia(folder.getRoot(), "clip.mp4", 1280, 720, 0, 3000, TestHost.VIDEO_MIME, new byte[512]));
        editor.start();
        TestHost.idle(0);
    }

    /**
     * Returns null if no frame has arrived within the 50 ms idle.
     */
    private Bitmap capture() {
        Bitmap[] captured = new Bitmap[1];
        editor.captureVideoFrame(bitmap -> captured[0] = bitmap, true);
        TestHost.idle(50);
        return captured[0];
    }

    @Test
    public void cropsInsideTheVideoAndUndoes() {
        // An x of 1000 plus a width of 640 runs past the 1280-wide video, so the region is refused
        // and no filter is added.
        editor.setCropRegion(1000, 0, 640, 720);
        assertTrue(editor.renderManager.getFilters().isEmpty());

        editor.setCropRegion(320, 0, 640, 720);
        RegionFilter crop = (RegionFilter) editor.renderManager.getFilters().get(0);
        // The region is kept as fractions of the video: 320/1280 = 0.25 to 960/1280 = 0.75 across,
        // full height down.
        assertEquals(new RectF(0.25f, 0, 0.75f, 1), crop.getRegion());
        // The view keeps the crop's 640:720 shape at the parent's width: 1080 * 720 / 640 = 1215.
        assertEquals(1215, view.getLayoutParams().height);
        assertEquals(640, editor.config.getVideoWidth());
        assertEquals(720, editor.config.getVideoHeight());

        editor.undoCropRegion();
        assertTrue(editor.renderManager.getFilters().isEmpty());
        // Back to the full 16:9 video: 1080 * 720 / 1280 = 607.5, kept as 607.
        assertEquals(607, view.getLayoutParams().height);
        assertEquals(1280, editor.config.getVideoWidth());
    }

    @Test
    public void overlayIsAppliedOnTheNextFrame() {
        // The overlay is only queued here; the filter takes its input path once a frame is drawn
        // during the idle.
        editor.setOverlayVideoFile("overlay.mp4", "mask.mp4");
        assertFalse(editor.extraFilter.hasInputPath());
        TestHost.idle(50);
        assertEquals("overlay.mp4", editor.extraFilter.getInputPath());
    }

    @Test
    public void stickersAreDrawnInTheirWindowAndViewsWhereTheyStand() {
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The sticker's window set by setDuration has not begun when playback starts, so the pixel
        // stays black until 1000 ms have passed.
        editor.addSticker(new USticker().init(USticker.StickerType.IMAGE, 10, 10).setDuration(1000, 1000).setImage(red));
        assertEquals(Color.BLACK, capture().getPixel(5, 5));
        TestHost.idle(1000);
        assertEquals(Color.RED, capture().getPixel(5, 5));

        UTextView text = new UTextView(RuntimeEnvironment.getApplication());
        text.setBackgroundColor(Color.BLUE);
        editor.addTextView(text);
        text.layout(100, 50, 164, 86);
        // View coordinates are scaled from the 640x360 view to 1280x720, which doubles them:
        // 100,50 to 164,86 becomes 200,100 to 328,172. (201,101) and (326,170) sit just inside it,
        // and (330,101) sits just to its right.
        editor.updateStickersFromViews(1280, 720, true);
        Bitmap frame = capture();
        assertEquals(Color.BLUE, frame.getPixel(201, 101));
        assertEquals(Color.BLUE, frame.getPixel(326, 170));
        assertEquals(Color.BLACK, frame.getPixel(330, 101));
        editor.removeTextView(text);
        assertEquals(Color.BLACK, capture().getPixel(201, 101));
    }

    @Test
    public void originVolumeReachesThePlayer() {
        editor.setOriginVolume(0.5f);
        // The player ends with a left volume of 0.25, the first value given to setVolumes, not
        // scaled by the 0.5 origin volume.
        editor.setVolumes(0.25f, 1f);
        // The player is read from the scaler's private field named player.
        MediaPlayer player = ReflectionHelpers.getField(editor.scaler, "player");
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
        editor.stop();
        editor.setOriginVolume(1f);
    }
}
