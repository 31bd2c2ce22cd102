package video.movieous.engine.view;

import android.content.Context;
import android.view.View;

/**
 * A view for the app to paint on, laid over the preview; exports render it as a sticker.
 */
public class UPaintView extends View {
    public UPaintView(Context context) {
        super(context);
    }
}
