/*
 * Records the camera together with a looping video playback. Both feed one RenderPipeline whose
 * output size is the configured video size, and the combined pipeline drives both preview and
 * recording. The first camera open builds this pipeline and binds the recorder. Later opens, such
 * as after switchCamera, keep that pipeline and only swap the camera source of its first input, so
 * the playback and recording setup carry over.
 */
package video.movieous.shortvideo.record;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.PipelineFactory;
import video.movieous.engine.PipelineFactory.PipelineBuilder;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.VideoFilter;
import video.movieous.engine.render.RenderPipeline;

public class EditRecordManager extends CameraRecordManager {

    private PipelineBuilder playbackPipeline;
    private PipelineBuilder previewPipeline;
    private RenderPipeline renderPipeline;

    /**
     * Call this before the camera first opens, since the first createRenderManager puts
     * playbackPipeline into the input list. renderPipeline must exist by the time the player
     * reports prepared, because the prepared listener starts it.
     */
    public void preparePlayback(Uri uri) {
        playbackPipeline = PipelineFactory.create(uri)
                .setLooping(true)
                .setOnPreparedListener(player -> {
                    ULog.i(TAG, "onPrepared");
                    // Playback rendering starts only once the player reports prepared, not when
                    // the pipeline is built.
                    renderPipeline.start();
                })
                .setOnCompletionListener(player -> ULog.i(TAG, "onCompletion"));
    }

    @Override
    protected int getPreviewHeight() {
        return super.getPreviewHeight();
    }

    @Override
    protected int getPreviewWidth() {
        // Halving the width narrows the camera preview sizes that configureCamera accepts; the
        // height is left as it is.
        return super.getPreviewWidth() / 2;
    }

    @Override
    protected void createRenderManager() {
        previewPipeline = PipelineFactory.fromCamera(camera, camera.getParameters().getPreviewSize());
        if (renderPipeline == null) {
            // 首次打开相机
            List<PipelineBuilder> pipelineBuilderList = new ArrayList<>();
            pipelineBuilderList.add(previewPipeline);
            // The camera goes first and playback second, because the reopen branch relies on index
            // 0 being the camera input.
            pipelineBuilderList.add(playbackPipeline);
            renderPipeline = new RenderPipeline();
            ULog.i(TAG, "out size: " + config.getVideoWidth() + "*" + config.getVideoHeight());
            renderPipeline.setOutputSize(config.getVideoWidth(), config.getVideoHeight());
            renderManager = PipelineFactory
                    .combine(pipelineBuilderList, renderPipeline)
                    .setOutput(getRecordPath(), true, true)
                    .setBackgroundColor(backgroundColor)
                    // 绑定 UTextureView
                    .setPreviewView(renderView).setListener(this);

            bindRecorder();
        } else {
            // 再次打开相机：替换第一路输入
            VideoFilter cameraInput = renderPipeline.getInputs().get(0);
            cameraInput.setSurfaceSource(previewPipeline.createInput(renderView));
        }
    }
}
