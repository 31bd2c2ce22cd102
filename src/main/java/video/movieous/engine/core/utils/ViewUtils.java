package video.movieous.engine.core.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewUtils {
    /**
     * Draws the view, as it is laid out, scaled to width x height.
     */
    public static Bitmap createBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f * width / view.getWidth(), 1f * height / view.getHeight());
        view.draw(canvas);
        return bitmap;
    }
}
