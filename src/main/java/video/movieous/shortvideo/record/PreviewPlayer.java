/*
 * Sets up a preview pipeline once a render view is attached, writing output to a chosen path or a
 * default one. The build is posted to the view, so it runs later on the view's thread, then binds
 * the recorder. The current time is always reported as zero, and audio playback is always
 * requested.
 */
package video.movieous.shortvideo.record;

import android.text.TextUtils;
import android.view.View;

import video.movieous.engine.PipelineFactory;
import video.movieous.engine.base.utils.PathUtils;
import video.movieous.engine.view.glview.GLRenderView;
import video.movieous.shortvideo.base.BaseRecordManager;

public class PreviewPlayer extends BaseRecordManager {
    private GLRenderView view;

    public void setPath(String path) {
        // Only read when the posted pipeline build runs; set it before that build to replace the
        // default output path.
        recordFile = path;
    }

    public void setView(GLRenderView view) {
        this.view = view;
        ((View) view).post(() -> createRenderManager());
    }

    // Builds the render pipeline for the attached view, falling back to the default path when none was set
    private void createRenderManager() {
        renderManager = PipelineFactory.fromView(view)
                .setOutput(TextUtils.isEmpty(recordFile) ? PathUtils.getDefaultOutputPath() : recordFile, true, true)
                .setBackgroundColor(backgroundColor)
                .setPreviewView(renderView).setListener(this);
        bindRecorder();
    }

    @Override
    public int getCurrentTimeMs() {
        return 0;
    }

    @Override
    public boolean needsAudioPlayback() {
        return true;
    }
}
