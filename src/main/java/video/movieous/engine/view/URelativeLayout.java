/*
 * A RelativeLayout that also implements GLRenderView, built from a context alone.
 */
package video.movieous.engine.view;

import android.content.Context;
import android.widget.RelativeLayout;

import video.movieous.engine.view.glview.GLRenderView;

public class URelativeLayout extends RelativeLayout implements GLRenderView {
    public URelativeLayout(Context context) {
        super(context);
    }
}
