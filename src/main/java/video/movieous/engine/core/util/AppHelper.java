/*
 * Decodes a picture file into a Bitmap, optionally scaled to fit a box; the Context argument is
 * not used by either overload.
 */
package video.movieous.engine.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AppHelper {
    public static Bitmap decodeBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scales the decoded picture to fit inside width x height, keeping its aspect ratio.
     */
    public static Bitmap decodeBitmap(Context context, String path, int width, int height) {
        Bitmap bitmap = decodeBitmap(context, path);
        if (bitmap == null) {
            return null;
        }
        // The smaller ratio keeps the whole picture inside the box: 4000x3000 into 1280x720 gives
        // min(0.32, 0.24) = 0.24, so 960x720; a 640x480 picture is scaled up by 1.5 to the same
        // 960x720.
        float scale = Math.min(1f * width / bitmap.getWidth(), 1f * height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
