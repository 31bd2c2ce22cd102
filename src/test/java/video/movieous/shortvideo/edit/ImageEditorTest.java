/*
 * Checks how ImageEditor saves a picture with text views drawn over it. start() puts the editor on
 * a 400x300 view. save() writes a PNG to the temp folder, keeps the bitmap handed to the callback
 * in saved, and returns the file decoded back.
 */
package video.movieous.shortvideo.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UShortVideoEnv;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ImageEditor editor = new ImageEditor();
    /**
     * Holds the callback's bitmap from the last save, and stays null when none is handed over.
     */
    private final Bitmap[] saved = new Bitmap[1];

    private Bitmap save() {
        String path = new File(folder.getRoot(), "saved.png").getPath();
        editor.saveBitmap(path, bitmap -> saved[0] = bitmap);
        return BitmapFactory.decodeFile(path);
    }

    private void start() {
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        UTextureView view = new UTextureView(RuntimeEnvironment.getApplication());
        parent.addView(view);
        view.layout(0, 0, 400, 300);
        editor.init(view);
    }

    @Test
    public void savesThePictureWithItsViews() throws Exception {
        start();
        Bitmap red = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File picture = folder.newFile("red.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The 80x60 picture is scaled to fit 40x40 while keeping its 4:3 shape, which gives 40x30.
        editor.loadBitmapScaled(picture.getPath(), 40, 40);

        UTextView text = new UTextView(RuntimeEnvironment.getApplication());
        text.setBackgroundColor(Color.BLUE);
        editor.addTextView(text);
        // The view is laid out in the 400x300 view's coordinates and scaled by 40/400 = 0.1 into
        // the picture, covering 0..10 across and 0..15 down: (2,2) is blue, while (12,2) and
        // (2,16) fall outside it and stay red.
        text.layout(0, 0, 100, 150);
        Bitmap withView = save();
        assertEquals(40, withView.getWidth());
        assertEquals(30, withView.getHeight());
        assertEquals(Color.BLUE, withView.getPixel(2, 2));
        assertEquals(Color.RED, withView.getPixel(12, 2));
        assertEquals(Color.RED, withView.getPixel(2, 16));
        // The bitmap given to the callback holds the same drawing, and (9,14) is just inside the
        // scaled view.
        assertEquals(Color.BLUE, saved[0].getPixel(9, 14));

        editor.removeTextView(text);
        // Once the view is removed, the picture is red again.
        Bitmap withoutView = save();
        assertEquals(Color.RED, withoutView.getPixel(2, 2));
    }

    @Test
    public void nullBitmapBuildsNothing() {
        start();
        // With no bitmap set, saving hands no bitmap to the callback.
        editor.setBitmap(null);
        save();
        assertNull(saved[0]);
    }
}
