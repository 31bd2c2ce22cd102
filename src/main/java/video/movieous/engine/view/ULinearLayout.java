/*
 * A LinearLayout that also implements GLRenderView, built from a context alone.
 */
package video.movieous.engine.view;

import android.content.Context;
import android.widget.LinearLayout;

import video.movieous.engine.view.glview.GLRenderView;

public class ULinearLayout extends LinearLayout implements GLRenderView {
    public ULinearLayout(Context context) {
        super(context);
    }
}
