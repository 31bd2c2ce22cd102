package video.movieous.engine.view;

import android.content.Context;
import android.widget.TextView;

/**
 * A text view laid over the preview; exports render it as a sticker.
 */
public class UTextView extends TextView {
    public UTextView(Context context) {
        super(context);
    }
}
