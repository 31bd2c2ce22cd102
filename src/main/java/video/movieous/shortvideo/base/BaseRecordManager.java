/*
 * Holds the state shared by recording managers: the recording config, the list of finished clips,
 * background music, stickers and the render chain that subclasses build into renderManager.
 * bindRecorder finds the RecordFilter in that chain and registers this object for its callbacks.
 * The recorder then reports through the listener methods at the end: a finished recording becomes
 * a clip, events go on to the user's listeners, and music is mixed into each audio frame.
 * combineClip copies a single clip or joins several into one output file. Overlay views are stored
 * as entries and are turned into image stickers only when updateStickersFromViews maps their
 * on-screen geometry into output coordinates.
 */
package video.movieous.shortvideo.base;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.URecordListener;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.auth.AuthManager;
import video.movieous.engine.base.utils.FileUtils;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.IdentityFilter;
import video.movieous.engine.core.VideoFilter;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.core.utils.ViewUtils;
import video.movieous.engine.extra.VideoProcessManager;
import video.movieous.engine.media.VideoCombiner;
import video.movieous.engine.media.audio.AudioMixer;
import video.movieous.engine.media.audio.player.AudioPlayer;
import video.movieous.engine.media.record.RecordFilter;
import video.movieous.engine.scale.ScaleHelper;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.USticker;
import video.movieous.shortvideo.record.RecordItem;
import video.movieous.shortvideo.record.StickerEntry;
import video.movieous.shortvideo.util.FileHelper;

public abstract class BaseRecordManager implements UAudioFrameListener, URecordListener, UVideoFrameListener {
    protected static String TAG = "BaseRecordManager";

    /**
     * Created in the constructor, so it is never null; it supplies the options, output path, video
     * size and audio format used below.
     */
    protected RecordConfig config;
    /**
     * Finished clips in recording order, created lazily by addClip; null and empty both count as
     * having no clips.
     */
    private LinkedList<RecordItem> recordItems;

    /**
     * Created only after the mixer accepts a music file, and set to loop; it plays the same file
     * that audioMixer mixes into the recorded audio.
     */
    private AudioPlayer audioPlayer;
    private UAudioFrameListener audioFrameListener;
    private UVideoFrameListener videoFrameListener;
    private URecordListener recordListener;

    /**
     * Created anew in each init call; in onDrawFrame it is always the last step, and
     * onSurfaceDestroyed destroys it.
     */
    protected VideoProcessManager extraFilter;
    /**
     * Taken lazily from renderView's parent in addView; overlay views are attached to it and
     * removeView needs it to be set.
     */
    protected ViewGroup container;
    /**
     * Every sticker that has been added, including stickers built from views that were never put
     * on the render chain.
     */
    protected List<USticker> stickers;
    /**
     * Pairs each overlay view with the sticker last built from it; that sticker is null until
     * updateStickersFromViews runs.
     */
    protected List<StickerEntry> viewStickers;
    /**
     * Built by subclasses; until then, the sticker, capture, scale and output-buffer calls do
     * nothing.
     */
    protected VideoFilter renderManager;

    protected AudioMixer audioMixer;
    protected RecordFilter recorder;
    /**
     * Opaque black in ARGB.
     */
    protected int backgroundColor = 0xFF000000;
    /**
     * Used as the duration of every sticker and view entry created here.
     */
    protected long stickerDurationMs;
    /**
     * Only told the new surface size by resolveScale, and only when it is not null.
     */
    protected ScaleHelper scaler;
    protected int outputWidth;
    protected int outputHeight;
    protected UTextureView renderView;
    /**
     * When empty, startRecord falls back to the config output path.
     */
    protected String recordFile;
    /**
     * Kept so the value is known even when renderManager did not exist at the time setOutputBuffer
     * was called.
     */
    protected ByteBuffer outputBuffer;


    public BaseRecordManager() {
        config = new RecordConfig();
    }

    public void init(UTextureView textureView) {
        ULog.i(TAG, "init");
        renderView = textureView;
        extraFilter = new VideoProcessManager();
    }

    public void setAVOptions(UAVOptions avOptions) {
        config.setOptions(avOptions);
        // The recorder may not be bound yet; config keeps the options, and bindRecorder applies
        // them later.
        if (recorder != null) {
            recorder.setAVOptions(avOptions);
        }
    }

    public void setOutputBuffer(ByteBuffer output) {
        outputBuffer = output;
        if (renderManager != null) {
            renderManager.getOutputRender().setOutputBuffer(output);
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (renderManager != null) {
            renderManager.setBackgroundColor(backgroundColor);
        }
    }

    public void setVideoFrameListener(UVideoFrameListener listener, boolean isNativeMode) {
        // This listener sees each drawn texture first in onDrawFrame and may return a different
        // texture id.
        videoFrameListener = listener;
    }

    public void setAudioFrameListener(UAudioFrameListener listener) {
        audioFrameListener = listener;
    }

    public void setRecordListener(URecordListener listener) {
        recordListener = listener;
    }

    public abstract int getCurrentTimeMs();

    /**
     * Must follow renderManager's creation, or the sticker is logged and dropped. The time
     * controller reports seconds, so 2500 ms reads as 2.5.
     */
    public void addSticker(USticker sticker) {
        if (renderManager == null) {
            ULog.e(TAG, "please invoke addSticker() after start()!");
            return;
        }
        renderManager.addRender(sticker.getStickerRender());
        sticker.setTimeController(() -> getCurrentTimeMs() / 1000f, stickerDurationMs);
        addStickerToList(sticker);
    }

    /**
     * Records the sticker without adding its render, which is how stickers built from views
     * outside recording are kept.
     */
    protected void addStickerToList(USticker sticker) {
        if (stickers == null) {
            stickers = new ArrayList<>();
        }
        stickers.add(sticker);
    }

    public void removeSticker(USticker sticker) {
        if (renderManager == null || stickers == null || sticker == null) {
            return;
        }
        renderManager.removeRender(sticker.getStickerRender());
        stickers.remove(sticker);
    }

    public void addPaintView(UPaintView paintView) {
        ULog.i(TAG, "addPaintView");
        // Paint and text views start at 0 and last stickerDurationMs; they become visible stickers
        // only through updateStickersFromViews.
        addView(paintView, 0, stickerDurationMs);
    }

    public void removePaintView(UPaintView paintView) {
        ULog.i(TAG, "removePaintView");
        removeView(paintView);
    }

    public void addTextView(UTextView textView) {
        ULog.i(TAG, "addTextView");
        addView(textView, 0, stickerDurationMs);
    }

    public void removeTextView(UTextView textView) {
        ULog.i(TAG, "removeTextView");
        removeView(textView);
    }

    public void startPreview() {
        ULog.i(TAG, "startPreview");
    }

    public void stopPreview(boolean clearLastFrame) {
        ULog.i(TAG, "stopPreview");
    }

    public void removeLastClip() {
        removeLastClipInternal();
    }

    public void removeAllClips() {
        removeAllClipsInternal();
    }

    /**
     * The record listener is cleared first, so removing all clips, which deletes their files,
     * sends no clip-changed event to the user.
     */
    public void release() {
        ULog.i(TAG, "release");
        recordListener = null;
        removeAllClips();
        if (renderManager != null) {
            renderManager.release();
        }
        if (audioMixer != null) {
            audioMixer.release();
            audioMixer = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    public abstract boolean needsAudioPlayback();

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * The output file is chosen on each call: recordFile if it is non-empty, otherwise the config
     * path. Returns false when no recorder has been bound.
     */
    public boolean startRecord() {
        if (recorder != null) {
            recorder.setOutputFile(TextUtils.isEmpty(recordFile) ? config.getOutputPath() : recordFile);
            recorder.setVideoSize(config.getVideoWidth(), config.getVideoHeight());
            return recorder.startRecord();
        }
        return false;
    }

    public void stopRecord() {
        if (recorder != null) {
            recorder.stopRecord();
        }
    }

    public void captureVideoFrame(UBitmapOutputCallback callback, boolean withFilter) {
        if (renderManager != null) {
            renderManager.captureFrame(callback, withFilter);
        }
    }

    /**
     * An empty or null path removes the music by releasing the mixer and stopping the player.
     * Otherwise a mixer is created if needed. The player gets the file only if the mixer accepts
     * it, and playback starts only when the subclass asks for it.
     */
    public void setMusicFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            if (audioMixer != null) {
                audioMixer.release();
                audioMixer = null;
            }
            stopAudioPlay();
            return;
        }

        if (audioMixer == null) {
            initAudioMixer();
        }

        if (audioMixer.setMusicFile(filePath, true)) {
            initAudioPlayer();
            audioPlayer.setDataSource(filePath);
        }
        if (needsAudioPlayback()) {
            startAudioPlay();
        }
    }

    protected void startAudioPlay() {
        // Skips start when the player is already playing, so repeated calls do not restart it.
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            ULog.i(TAG, "startAudioPlay +");
            audioPlayer.start();
            ULog.i(TAG, "startAudioPlay -");
        }
    }

    protected void stopAudioPlay() {
        if (audioPlayer != null) {
            ULog.i(TAG, "stopAudioPlay +");
            audioPlayer.stop();
            ULog.i(TAG, "stopAudioPlay -");
        }
    }

    /**
     * Volume and seek calls need both the mixer and the player; before a music file is accepted,
     * they are logged and ignored.
     */
    private boolean isAudioReady() {
        boolean audioReady = audioMixer != null && audioPlayer != null;
        if (!audioReady) {
            ULog.e(TAG, "Error: something is null");
        }
        return audioReady;
    }

    public void setMusicVolume(float volume) {
        if (isAudioReady()) {
            audioMixer.setMusicVolume(volume);
            audioPlayer.setVolume(volume);
        }
    }

    public void setMusicPositionMs(int positionMs) {
        if (isAudioReady()) {
            // Both objects are moved to the same position.
            audioMixer.seekTo(positionMs);
            audioPlayer.seekTo(positionMs);
        }
    }

    public void setOriginVolume(float volume) {
        if (isAudioReady()) {
            // Only the mixer gets this volume, since the player plays the music alone.
            audioMixer.setOriginVolume(volume);
        }
    }

    public void setVolumes(float originVolume, float musicVolume) {
        if (isAudioReady()) {
            audioMixer.setVolumes(originVolume, musicVolume);
        }
    }

    /**
     * Fails with 20008 when unauthorized, and with 20101 for an empty output path or a failed copy
     * or combine. With no clips, it returns without calling the listener at all.
     */
    public void combineClip(String outputPath, UVideoSaveListener listener) {
        if (!AuthManager.getInstance().isAuthorized()) {
            ULog.e(TAG, "unauthorized!");
            if (listener != null) {
                listener.onVideoSaveFail(20008);
            }
            return;
        }

        if (TextUtils.isEmpty(outputPath)) {
            ULog.e(TAG, "Error: outFile is emplty");
            if (listener != null) {
                listener.onVideoSaveFail(20101);
            }
            return;
        }

        List<String> paths = getClipPaths();
        if (paths.size() == 0) {
            ULog.w(TAG, "No clip, please record clip first!");
            return;
        }
        // The output's parent directory is created before either the copy or the combine writes
        // there.
        FileHelper.ensureParentDir(outputPath);
        if (paths.size() == 1) {
            // a single clip is copied instead of combined
            boolean isSuccess = FileUtils.copyFile(new File(paths.get(0)), outputPath);
            if (listener != null && isSuccess) {
                listener.onVideoSaveSuccess(outputPath);
            } else if (listener != null) {
                listener.onVideoSaveFail(20101);
            }
            ULog.i(TAG, "onCombineFinished: success = " + isSuccess + ", file = " + outputPath);
        } else {
            // With a null listener, the combiner gets no callback. Progress is index times 10
            // divided by sum: clip 3 of 6 reports 5.0.
            new VideoCombiner(paths, outputPath, listener == null ? null : new VideoCombiner.CombineListener() {
                @Override
                public void onCombineProcessing(int index, int sum) {
                    listener.onVideoSaveProgress(index * 10f / sum);
                }

                @Override
                public void onCombineFinished(boolean isSucceed, String file) {
                    ULog.i(TAG, "onCombineFinished: success = " + isSucceed + ", file = " + outputPath);
                    if (isSucceed) {
                        listener.onVideoSaveSuccess(file);
                    } else {
                        listener.onVideoSaveFail(20101);
                    }
                }
            }).start();
        }
    }

    private void initAudioPlayer() {
        if (audioPlayer != null) {
            return;
        }
        audioPlayer = new AudioPlayer();
        audioPlayer.setLooping(true);
    }

    protected void initAudioMixer() {
        audioMixer = new AudioMixer();
        // The mixer takes its sample rate and channel count from the config, so it should be
        // created after setAVOptions.
        audioMixer.init(config.getAudioSampleRate(), config.getAudioChannelCount(), 16, 8192);
    }

    protected String getRecordPath() {
        return config.getOutputPath();
    }

    protected int getPreviewWidth() {
        return config.getVideoWidth();
    }

    protected int getPreviewHeight() {
        return config.getVideoHeight();
    }

    /**
     * Needs renderManager to be set. If the chain holds several RecordFilters, the last one wins.
     * Registering this object routes recorder events through onAudioFrameAvailable and
     * onRecordFinish.
     */
    protected void bindRecorder() {
        for (IdentityFilter filter : renderManager.getFilters()) {
            if (filter instanceof RecordFilter) {
                recorder = (RecordFilter) filter;
                recorder.setAudioFrameListener(this);
                recorder.setRecordListener(this);
                recorder.setAVOptions(config.getOptions());
            }
        }
    }

    /**
     * Each entry's old sticker is removed and rebuilt from the view's current geometry. Views that
     * are detached or zero-sized are skipped, but only after their old sticker is gone. With
     * forRecording, the new sticker joins the render chain; otherwise it is only listed.
     */
    protected void updateStickersFromViews(int cameraWidth, int cameraHeight, boolean forRecording) {
        if (viewStickers == null || viewStickers.isEmpty()) {
            return;
        }
        for (StickerEntry entry : viewStickers) {
            removeSticker(entry.sticker);

            View view = entry.view;
            if (view == null || view.getParent() == null || view.getWidth() == 0 || view.getHeight() == 0) {
                ULog.e(TAG, "view is not added, discard");
                continue;
            }

            float previewX = renderView.getX();
            float previewY = renderView.getY();
            int previewWidth = renderView.getWidth();
            int previewHeight = renderView.getHeight();
            ULog.i(TAG, "preview: x = " + previewX + ", y = " + previewY + ", w = " + previewWidth + ", h = " + previewHeight);

            float viewRotation = view.getRotation();
            float viewX = view.getX();
            float viewY = view.getY();
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            ULog.i(TAG, "stickerView: x = " + viewX + ", y = " + viewY + ", w = " + viewWidth + ", h = " + viewHeight);

            float scaleX = view.getScaleX();
            float scaleY = view.getScaleY();

            // With a preview 540 wide and an output 1080 wide, the factor is 2, so a view 100 px
            // right of the preview's left edge gives stickerX 200.
            int stickerX = (int) ((viewX - previewX) * cameraWidth / previewWidth);
            // The y offset adds (1 - scaleY) times the height: a 200 px view at scaleY 0.5 moves
            // down 100 px before scaling.
            int stickerY = (int) ((viewY - previewY + (1 - scaleY) * viewHeight) * cameraHeight / previewHeight);
            // A 100 px view at scaleX 1.5 with a factor of 2 gives a sticker 300 px wide.
            int stickerWidth = (int) (viewWidth * scaleX * cameraWidth / previewWidth);
            int stickerHeight = (int) (viewHeight * scaleY * cameraHeight / previewHeight);
            USticker sticker = new USticker().init(USticker.StickerType.IMAGE, stickerWidth, stickerHeight)
                    .setDuration(0, (int) stickerDurationMs)
                    .setPosition(stickerX, stickerY)
                    .setAngle(-(int) viewRotation)
                    .setImage(ViewUtils.createBitmap(view, stickerWidth, stickerHeight));
            entry.sticker = sticker;
            if (forRecording) {
                addSticker(sticker);
            } else {
                addStickerToList(sticker);
            }
        }
    }

    private boolean hasClips() {
        return recordItems != null && !recordItems.isEmpty();
    }

    private void addClip(String path, long duration) {
        if (recordItems == null) {
            recordItems = new LinkedList<>();
        }
        RecordItem item = new RecordItem();
        item.path = path;
        item.duration = duration;
        recordItems.add(item);
        notifyClipChanged();
    }

    /**
     * The last clip's file is deleted and the clip is removed from the list before listeners hear
     * the new total.
     */
    private void removeLastClipInternal() {
        if (hasClips()) {
            ULog.i(TAG, "removeLastClipInternal");
            RecordItem item = recordItems.get(recordItems.size() - 1);
            if (item != null) {
                item.delete();
                recordItems.remove(item);
            }
            notifyClipChanged();
        }
    }

    private void removeAllClipsInternal() {
        if (hasClips()) {
            ULog.i(TAG, "removeAllClipsInternal");
            // Every clip file is deleted before the list is cleared, so no file stays behind
            // untracked.
            for (RecordItem item : recordItems) {
                item.delete();
            }
            recordItems.clear();
            notifyClipChanged();
        }
    }

    private void notifyClipChanged() {
        // Sends the summed duration and clip count, which onClipChanged forwards to the record
        // listener.
        onClipChanged(getClipsDurationMs(), getClipCount());
    }

    private List<String> getClipPaths() {
        List<String> clipPaths = new ArrayList<>();
        if (hasClips()) {
            for (int i = 0; i < recordItems.size(); i++) {
                clipPaths.add(i, recordItems.get(i).path);
            }
        }
        return clipPaths;
    }

    /**
     * A detached view is attached to the preview's parent and measured with unspecified specs. An
     * earlier entry for the same view is replaced, its sticker removed.
     */
    private void addView(View view, long startTimeMs, long durationMs) {
        if (view == null) {
            ULog.e(TAG, "addView error : view is null");
            return;
        }
        if (container == null) {
            // The preview view's parent is cast to ViewGroup.
            container = (ViewGroup) renderView.getParent();
        }
        if (view.getParent() == null) {
            container.addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }

        if (viewStickers == null) {
            viewStickers = new LinkedList<>();
        }

        if (!viewStickers.isEmpty()) {
            StickerEntry entry = findViewSticker(view);
            if (entry != null) {
                removeSticker(entry.sticker);
                viewStickers.remove(entry);
            }
        }

        StickerEntry entry = new StickerEntry(view, startTimeMs, (int) durationMs);
        viewStickers.add(entry);
    }

    /**
     * Needs the container that an earlier addView set. It detaches the view, then drops the entry
     * and its sticker from both the render chain and the list.
     */
    private void removeView(View view) {
        if (container == null || view == null || viewStickers == null) {
            ULog.w(TAG, "something is null, can not remove this view.");
            return;
        }
        StickerEntry entry = findViewSticker(view);
        if (entry == null) {
            ULog.w(TAG, "removeView failed: this view is not find");
            return;
        }
        container.removeView(view);
        viewStickers.remove(entry);
        removeSticker(entry.sticker);

        if (stickers != null) {
            // removeSticker returns early when renderManager is null, so the list is also cleaned
            // here.
            stickers.remove(entry.sticker);
            ULog.i(TAG, "mViewList: " + viewStickers.size() + ", mStickerList: " + stickers.size());
        }
    }

    private StickerEntry findViewSticker(View view) {
        StickerEntry find = null;
        if (viewStickers != null && !viewStickers.isEmpty()) {
            for (StickerEntry entry : viewStickers) {
                // Matches by identity, not equals.
                if (entry.view == view) {
                    find = entry;
                    ULog.i(TAG, "getViewSticker: find view sticker: " + view.toString());
                    break;
                }
            }
        }
        return find;
    }

    public void resolveScale(int width, int height, int scaleType) {
        if (renderManager == null || renderManager.getOutputRender() == null) {
            ULog.w(TAG, "resolveScale: RenderManager is null");
            return;
        }
        if (scaler != null) {
            scaler.setSurfaceSize(width, height);
        }
        // Scales from the stored output size to the new surface size.
        renderManager.setScaleMode(outputWidth, outputHeight, width, height, scaleType);
    }

    public int getClipCount() {
        return hasClips() ? recordItems.size() : 0;
    }

    /**
     * Sums the durations of all clips; it returns 0 when there are none.
     */
    public int getClipsDurationMs() {
        int sum = 0;
        if (hasClips()) {
            for (RecordItem item : recordItems) {
                sum += item.duration;
            }
        }
        return sum;
    }

    @Override
    public void onRecordStart() {
        ULog.i(TAG, "record start");
        if (recordListener != null) {
            recordListener.onRecordStart();
        }
    }

    @Override
    public void onRecordStop() {
        ULog.i(TAG, "record stop");
        if (recordListener != null) {
            recordListener.onRecordStop();
        }
    }

    @Override
    public void onRecordFinish(String path, long duration) {
        // The clip is added first, so the user sees onClipChanged before onRecordFinish, and by
        // then the count already includes the new clip.
        addClip(path, duration);

        if (recordListener != null) {
            recordListener.onRecordFinish(path, duration);
        }

        ULog.i(TAG, "record finish: path = " + path + ", duration = " + duration + "ms");
    }

    @Override
    public void onClipChanged(long durationMs, int clipCount) {
        if (recordListener != null) {
            recordListener.onClipChanged(durationMs, clipCount);
        }
    }

    @Override
    public void onSurfaceCreated() {
        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(int newWidth, int newHeight) {
        // Zero sizes are ignored entirely; not even the user listener is told.
        if (newWidth == 0 || newHeight == 0) {
            return;
        }
        //resolve scale
        if (renderManager != null && renderView.getScaleType() == FitViewHelper.ScaleType.CENTER_INSIDE) {
            resolveScale(newWidth, newHeight, 1003);
        }
        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceChanged(newWidth, newHeight);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceDestroyed();
        }
        // The user listener is told before the extra filter is destroyed.
        extraFilter.destroy();
    }

    @Override
    public int onDrawFrame(int texId, int texWidth, int texHeight) {
        // The user listener runs first and the extra filter then processes its output. The
        // filter's size is set from the first frame that finds it not ready.
        int newTexId = texId;
        if (videoFrameListener != null) {
            newTexId = videoFrameListener.onDrawFrame(newTexId, texWidth, texHeight);
        }

        if (!extraFilter.isReady()) {
            extraFilter.setSize(texWidth, texHeight);
        }
        return extraFilter.process(newTexId);
    }

    @Override
    public void onAudioRecordFailed(int error) {
        if (audioFrameListener != null) {
            audioFrameListener.onAudioRecordFailed(error);
        }
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer directBuffer, int size, long pts) {
        // The user listener sees the frame before any music is mixed in.
        if (audioFrameListener != null) {
            audioFrameListener.onAudioFrameAvailable(directBuffer, size, pts);
        }
        if (audioMixer != null) {
            // Mixes in place: the same buffer is input and output, so the music lands in the data
            // the recorder holds.
            audioMixer.mix(directBuffer, directBuffer, size);
        }
    }
}
