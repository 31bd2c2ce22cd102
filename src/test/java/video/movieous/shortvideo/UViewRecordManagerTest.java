/*
 * Records a small on-screen layout with UViewRecordManager: a blue 20x10 child inside a layout set
 * as an activity's content view. recordLayout builds the manager, points it at a record file when
 * one is given and hands it the layout. The tests then check the finish callback, clip count,
 * duration, the written file, the pixels of a captured frame, and the folder used when no file is
 * given.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import video.movieous.TestHost;
import video.movieous.engine.URecordListener;
import video.movieous.engine.view.ULinearLayout;
import video.movieous.engine.view.UTextureView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UViewRecordManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each finished clip as its path and duration joined by one space; the second test splits on
     * that space to get the path back.
     */
    private final List<String> finished = new ArrayList<>();

    private UViewRecordManager recordLayout(String recordFile) {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ULinearLayout layout = new ULinearLayout(activity);
        View child = new View(activity);
        child.setBackgroundColor(Color.BLUE);
        layout.addView(child, new LinearLayout.LayoutParams(20, 10));
        activity.setContentView(layout);

        UViewRecordManager manager = new UViewRecordManager().init(new UTextureView(activity));
        manager.setRecordListener(new URecordListener() {
            @Override
            public void onRecordStart() {
            }

            @Override
            public void onRecordStop() {
            }

            @Override
            public void onRecordFinish(String path, long durationMs) {
                finished.add(path + " " + durationMs);
            }

            @Override
            public void onClipChanged(long totalDurationMs, int clipCount) {
            }
        });
        // With null the manager keeps its own default output path.
        if (recordFile != null) {
            manager.setRecordFile(recordFile);
        }
        manager.setRecordView(layout);
        // Lets the activity's layout pass and any work the manager posted run before recording
        // starts.
        TestHost.idle(10);
        return manager;
    }

    @Test
    public void recordsTheLayoutIntoTheRecordFile() {
        String recordFile = new File(folder.getRoot(), "view.mp4").getPath();
        UViewRecordManager manager = recordLayout(recordFile);
        Bitmap[] captured = new Bitmap[1];
        // The capture is requested before recording, and captured[0] is read only after recording
        // has run and stopped.
        manager.captureVideoFrame(bitmap -> captured[0] = bitmap);
        assertTrue(manager.startRecord());
        TestHost.idle(200);
        manager.stopRecord();

        // After 200 ms of idling the clip is reported as 150 ms long, at the path given to
        // setRecordFile.
        assertEquals(List.of(recordFile + " 150"), finished);
        assertEquals(1, manager.getClipCount());
        assertEquals(150, manager.getClipsDurationMs());
        assertTrue(new File(recordFile).length() > 0);
        // (5, 5) lies inside the 20x10 blue child, and (25, 5) lies to its right, where nothing is
        // drawn and the frame stays black.
        assertEquals(Color.BLUE, captured[0].getPixel(5, 5));
        assertEquals(Color.BLACK, captured[0].getPixel(25, 5));
    }

    @Test
    public void recordsToTheDefaultPathWithoutARecordFile() {
        UViewRecordManager manager = recordLayout(null);
        manager.startRecord();
        TestHost.idle(100);
        manager.stopRecord();
        File clip = new File(finished.get(0).split(" ")[0]);
        // Without a record file, the clip goes under the app's files directory in a folder named
        // movieous.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "movieous"), clip.getParentFile());
        assertTrue(clip.exists());
    }
}
