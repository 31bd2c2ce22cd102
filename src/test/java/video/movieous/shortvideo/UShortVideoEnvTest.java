/*
 * Checks that init on both record managers throws IllegalStateException until UShortVideoEnv.init
 * has stored a context, and succeeds afterwards.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import video.movieous.engine.view.UTextureView;

@RunWith(RobolectricTestRunner.class)
public class UShortVideoEnvTest {
    @Test
    public void facadesStartOnlyAfterInit() {
        UTextureView view = new UTextureView(RuntimeEnvironment.getApplication());
        assertThrows(IllegalStateException.class, () -> new UVideoRecordManager().init(view));
        assertThrows(IllegalStateException.class, () -> new UViewRecordManager().init(view));

        // init keeps the application context of the context it is given.
        UShortVideoEnv.init(RuntimeEnvironment.getApplication());
        new UVideoRecordManager().init(view);
        new UViewRecordManager().init(view);
    }
}
