/*
 * A single-method callback that is handed one Bitmap through bitmapOutput.
 */
package video.movieous.engine;

import android.graphics.Bitmap;

public interface UBitmapOutputCallback {
    void bitmapOutput(Bitmap bitmap);
}
