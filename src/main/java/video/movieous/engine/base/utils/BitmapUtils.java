/*
 * Writes a bitmap to a file at quality 100, picking the compression format from the path's
 * extension regardless of case, so "a.PNG" is written as PNG and "a.jpeg" as JPEG.
 */
package video.movieous.engine.base.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {
    /**
     * The format follows the extension: .png and .webp, anything else is written as JPEG.
     */
    public static boolean saveToFile(Bitmap bitmap, String path) {
        String lowerPath = path.toLowerCase();
        Bitmap.CompressFormat format = lowerPath.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : lowerPath.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            // Returns compress's own result; an IOException from opening or closing the file is
            // logged and gives false.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            ULog.e("BitmapUtils", "saveToFile failed: " + e.getMessage());
            return false;
        }
    }
}
