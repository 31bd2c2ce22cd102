/*
 * Edits a still image on top of the base recording manager. A bitmap, either given directly or
 * decoded from a file, becomes the source of a render pipeline that previews into the view
 * prepared by init. saveBitmap turns the overlay views into stickers at the target size, asks the
 * render manager for one frame, writes it to a file, hands it to the callback and then ends the
 * capture. Removing a paint or text view also drops the stickers that were built from it.
 */
package video.movieous.shortvideo.edit;

import android.graphics.Bitmap;
import android.view.View;

import video.movieous.engine.PipelineFactory;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.base.utils.BitmapUtils;
import video.movieous.engine.base.utils.ContextHolder;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.core.util.AppHelper;
import video.movieous.engine.PipelineFactory.PipelineBuilder;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.base.BaseRecordManager;
import video.movieous.shortvideo.record.StickerEntry;

/**
 * 图片编辑器实现类
 */
public class ImageEditor extends BaseRecordManager {
    /**
     * Taken from the first usable bitmap only and kept for later bitmaps; used as the sticker
     * canvas size when saving.
     */
    private int targetWidth;
    private int targetHeight;
    private Bitmap bitmap;
    private PipelineBuilder bitmapPipeline;

    @Override
    public void init(UTextureView cameraView) {
        // Set before super.init so that the base class logs under this name.
        TAG = "ImageEditManager";
        super.init(cameraView);
    }

    @Override
    public int getCurrentTimeMs() {
        // A still image has no timeline, so the position is always zero.
        return 0;
    }

    @Override
    public boolean needsAudioPlayback() {
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Each new bitmap rebuilds the pipeline; a null or recycled one leaves the previous render
        // manager in place.
        createRenderManager();
    }


    public void loadBitmap(String filePath) {
        this.bitmap = AppHelper.decodeBitmap(ContextHolder.getContext(), filePath);
        createRenderManager();
    }


    public void loadBitmapScaled(String filePath, int width, int height) {
        this.bitmap = AppHelper.decodeBitmap(ContextHolder.getContext(), filePath, width, height);
        createRenderManager();
    }

    public void saveBitmap(String saveFilePath, final UBitmapOutputCallback callback) {
        // Before init or before a usable bitmap, saving only logs, and the callback is never
        // called.
        if (renderManager == null || renderView == null) {
            ULog.e(TAG, "save error");
            return;
        }
        // Stickers built for the capture get a duration of 100 ms.
        stickerDurationMs = 100;
        // Bakes the overlay views into stickers so that the captured frame contains them.
        updateStickersFromViews(targetWidth, targetHeight, true);
        // Runs once the frame is captured: the file is written first, then the callback gets the
        // bitmap, then the capture is ended.
        renderManager.captureFrame((bitmap) -> {
            writeBitmapFile(bitmap, saveFilePath);
            if (callback != null) {
                callback.bitmapOutput(bitmap);
            }
            finishCapture();
        }, true);
        // Triggers the draw that produces the frame; the capture must be registered before this
        // call.
        renderView.requestRender();
    }

    private void writeBitmapFile(Bitmap bitmap, String outPutPath) {
        boolean ret = BitmapUtils.saveToFile(bitmap, outPutPath);
        ULog.i(TAG, "writeFile, outfile = " + outPutPath + ", ret = " + ret);
    }

    private void createRenderManager() {
        if (bitmap == null || bitmap.isRecycled()) {
            ULog.e(TAG, "createRenderManager error, mBitmap is null or is recycled");
            return;
        }

        // The output size follows each new bitmap, while the target size is only filled in while
        // it is still zero.
        outputWidth = bitmap.getWidth();
        outputHeight = bitmap.getHeight();
        if (targetWidth == 0 || targetHeight == 0) {
            targetWidth = outputWidth;
            targetHeight = outputHeight;
        }

        ULog.i(TAG, "input: w =" + outputWidth + ", h = " + outputHeight);
        bitmapPipeline = PipelineFactory.fromBitmap(bitmap);
        renderManager = bitmapPipeline.setPreviewView(renderView)
                .setBackgroundColor(backgroundColor)
                .setListener(this);
        // This dereferences renderView, so the view must be set up through init before any bitmap
        // is given.
        if (renderView.getScaleType() == FitViewHelper.ScaleType.CENTER_INSIDE) {
            // Only in CENTER_INSIDE mode is the output fitted to the view's current size.
            resolveScale(renderView.getWidth(), renderView.getHeight(), 1003);
        }

    }

    private void finishCapture() {
        // Releases the capture state once the frame has been handled.
        renderManager.finishCapture();
    }

    @Override
    public void removePaintView(UPaintView paintView) {
        // Stickers built from the view are dropped before the base class removes the view itself.
        removeViewStickers(paintView);
        super.removePaintView(paintView);
    }

    @Override
    public void removeTextView(UTextView textView) {
        removeViewStickers(textView);
        super.removeTextView(textView);
    }

    private void removeViewStickers(View view) {
        // Every entry whose view equals the given view has its sticker removed.
        for (StickerEntry entry : viewStickers) {
            if (entry.view.equals(view)) {
                ULog.i(TAG, "remove paint view sticker");
                removeSticker(entry.sticker);
            }
        }
    }

}
