/*
 * Previews, trims, crops, decorates and exports one source video. initVideo records the path, the
 * rotation-corrected output size and the duration, and must run before start or transcode. start
 * builds the preview player (scaler) and renderer on its first call, pause and resume toggle them,
 * and stop tears both down. Playback state reaches this class through onPrepared, onCompletion and
 * onDrawFrame, which loop playback inside trimTime. Reads and seeks of scaler are guarded by lock.
 * transcode builds a separate export pipeline with copies of the stickers and crop, and relays its
 * save callbacks to saveListener.
 */
package video.movieous.shortvideo.edit;

import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.io.IOException;

import video.movieous.engine.PipelineFactory;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.auth.AuthManager;
import video.movieous.engine.base.utils.ContextHolder;
import video.movieous.engine.base.utils.FileUtils;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.extra.RegionFilter;
import video.movieous.engine.extra.VideoProcessManager;
import video.movieous.engine.media.audio.AudioMixer;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.engine.pipeline.Pipeline;
import video.movieous.engine.pipeline.PipelinePlayer;
import video.movieous.engine.player.Player;
import video.movieous.engine.export.OffscreenVideoSaver.FrameTimeListener;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.USticker;
import video.movieous.shortvideo.UVideoPlayListener;
import video.movieous.shortvideo.base.BaseRecordManager;
import video.movieous.shortvideo.util.FileHelper;

public class VideoEditor extends BaseRecordManager implements UVideoSaveListener, FrameTimeListener, Player.CompletionListener, Player.PreparedListener {
    /**
     * Secondary player that start, pause, resume and stop drive in step with scaler; every use
     * checks it for null first.
     */
    private PipelinePlayer backgroundPlayer;
    private String videoPath;
    private boolean prepared;
    /**
     * Position of the previously drawn preview frame, used to detect the position jumping
     * backwards after a seek.
     */
    private long lastPositionMs;
    /**
     * Export time in whole seconds, written by onFrameTime and read by the sticker time
     * controllers during transcode.
     */
    private long currentTimeSec;
    private UVideoSaveListener saveListener;
    private UVideoPlayListener playListener;
    /**
     * Created lazily on a dedicated HandlerThread; stop removes its callbacks and release quits
     * its looper.
     */
    private Handler positionHandler;
    /**
     * Volatile because onCompletion reads it to decide whether to loop, while other methods write
     * it.
     */
    private volatile boolean playing;
    private boolean loop = true;
    /**
     * The most recent export pipeline, the one cancelTranscode cancels.
     */
    private Pipeline transcodeTask;
    /**
     * Preview pipeline from which both scaler and renderManager are built; stop clears it so the
     * next start builds a new one.
     */
    private Pipeline backgroundBuilder;
    /**
     * Overlay processor for export only, created by transcode when extraFilter has an input path.
     */
    private VideoProcessManager textureFilter;
    /**
     * Preview crop filter in normalized coordinates; transcode copies its region into a new
     * RegionFilter instead of reusing it.
     */
    private RegionFilter cropRegion;
    /**
     * Set by setTrimTime and cleared by onDrawFrame once a backward jump shows where the seek
     * actually landed.
     */
    private boolean seekPending;
    /**
     * Shared by the preview loop and transcodeTrimmed; onDrawFrame may lower its startTimeMs to
     * the position a seek really reached.
     */
    private UMediaTrimTime trimTime;
    /**
     * Guards scaler across stop, seekTo and getCurrentTimeMs, so readers see either a live player
     * or null.
     */
    private Object lock = new Object();
    protected int rotation;

    /**
     * 初始化素材路径
     */
    public void initVideo(UTextureView textureView, String inFilePath) {
        // TAG is set before init so its log lines carry this name.
        TAG = "VideoEditManager";
        // The view is bound before the file check, so it stays bound even when the file is
        // missing, and videoPath then keeps its previous value.
        init(textureView);
        if (!FileUtils.exists(inFilePath)) {
            ULog.e(TAG, "error: video file is not exist!");
            return;
        }
        videoPath = inFilePath;
        //MediaUtil.Metadata为视频的大小、时长、转向
        MediaUtil.Metadata metadata = MediaUtil.getMetadata(inFilePath);
        rotation = metadata.rotation;
        stickerDurationMs = metadata.duration;
        // A quarter-turn rotation swaps width and height: a 1920x1080 source with rotation 90
        // gives 90/90%2 = 1, so the output becomes 1080x1920. Rotation 180 gives 2%2 = 0 and keeps
        // the stored size.
        boolean wrongScreenOrientation = metadata.rotation / 90 % 2 != 0;
        outputWidth = wrongScreenOrientation ? metadata.height : metadata.width;
        outputHeight = wrongScreenOrientation ? metadata.width : metadata.height;

        ULog.i(TAG, "init: inFile = " + inFilePath + ", w = " + outputWidth + ", h = " + outputHeight + ", duration = " + stickerDurationMs);
    }

    /**
     * @param listener video save callback
     */
    public void setSaveListener(UVideoSaveListener listener) {
        saveListener = listener;
    }

    /**
     * @param listener         video play callback
     * @param positionInterval 更新播放进度的时间间隔
     */
    public void setPlayListener(UVideoPlayListener listener, int positionInterval) {
        playListener = listener;
        // Polling starts at once. A null listener or an interval of 0 or less schedules nothing,
        // and each call starts its own rescheduling chain, which runs until stop.
        postPositionUpdates(positionInterval);
    }

    /**
     * @param isLoop is looping
     */
    public void setLooping(boolean isLoop) {
        loop = isLoop;
    }

    public void start() {
        if (!FileUtils.exists(videoPath)) {
            ULog.e(TAG, "error: video file is not exist!");
            return;
        }
        // A null renderer means the first start or a start after stop; createPlayer builds both
        // scaler and renderManager.
        if (renderManager == null) {
            createPlayer();
            renderManager.setBackgroundColor(backgroundColor);
        }
        // Starting only when scaler is not already playing keeps a repeated start from disturbing
        // playback.
        if (!scaler.isPlaying()) {
            scaler.start();
        }
        startAudioPlay();

        if (backgroundPlayer != null && !backgroundPlayer.isPlaying()) {
            backgroundPlayer.start();
        }
        playing = true;
    }

    /**
     * Full teardown. Position polling is cancelled first, then renderer, player and background
     * player are released and nulled, so start rebuilds everything.
     */
    public synchronized void stop() {
        ULog.i(TAG, "stop +");
        if (positionHandler != null) {
            positionHandler.removeCallbacksAndMessages(null);
        }

        if (renderManager != null) {
            renderManager.stop();
            renderManager.release();
            renderManager = null;
        }
        // Releasing under lock keeps a concurrent seekTo or getCurrentTimeMs from using a player
        // that is mid-release.
        synchronized (lock) {
            if (scaler != null) {
                scaler.stop();
                scaler.release();
                scaler = null;
            }
        }
        backgroundBuilder = null;
        stopAudioPlay();

        if (backgroundPlayer != null) {
            backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }

        playing = false;

        ULog.i(TAG, "stop -");
    }

    public synchronized void resume() {
        // After stop, scaler is null and resume does nothing; start must be used to rebuild
        // playback.
        if (scaler == null) {
            return;
        }
        ULog.i(TAG, "resume");
        scaler.start();
        startAudioPlay();

        if (backgroundPlayer != null) {
            backgroundPlayer.start();
        }

        playing = true;
    }

    public synchronized void pause() {
        if (scaler == null) {
            return;
        }
        ULog.i(TAG, "pause +");

        scaler.pause();
        stopAudioPlay();


        if (backgroundPlayer != null) {
            backgroundPlayer.pause();
        }

        playing = false;


        ULog.i(TAG, " pause -");
    }

    @Override
    public void release() {
        super.release();

        // prepared is cleared so seekTo is ignored until playback is rebuilt and prepared again.
        if (scaler != null) {
            stop();
            prepared = false;
        }
        if (positionHandler != null) {
            // The looper is quit, but positionHandler keeps its reference.
            positionHandler.getLooper().quitSafely();
        }
    }

    public void seekTo(int ms) {
        synchronized (lock) {
            // Seeks in milliseconds are dropped with a warning until onPrepared or the first drawn
            // frame sets prepared.
            if (!prepared || scaler == null) {
                ULog.w(TAG, "seekTo: is not playing!");
                return;
            }
            ULog.d(TAG, "seekTo: " + ms);
            scaler.seekTo(ms);
        }
    }

    @Override
    public int getCurrentTimeMs() {
        synchronized (lock) {
            if (scaler != null) {
                return scaler.getCurrentPosition();
            }
            return 0;
        }
    }


    /**
     * cancel transcode
     */
    public synchronized void cancelTranscode() {
        if (transcodeTask == null) {
            ULog.w(TAG, "cancelTranscode: fail, because no transcode task");
            return;
        }
        transcodeTask.cancel();
    }

    /**
     * 转码保存
     * @param outFile  保存的路径
     * @param trimTime  对应保存的音视频时间
     * @param listener  帧回调
     */
    public synchronized void transcode(final String outFile, UMediaTrimTime trimTime, final UVideoFrameListener listener) {
        ULog.i(TAG, "transcode +");
        // Checks run in order: authorization, then an empty path, each reported through
        // saveListener with an error code; a missing source file only logs and returns, with no
        // callback.
        if (!AuthManager.getInstance().isAuthorized()) {
            ULog.e(TAG, "unauthorized !");
            if (saveListener != null) {
                saveListener.onVideoSaveFail(20008);
            }
            return;
        }
        if (TextUtils.isEmpty(outFile)) {
            ULog.e(TAG, "Error: outFile is emplty");
            if (saveListener != null) {
                saveListener.onVideoSaveFail(20101);
            }
            return;
        }
        if (!FileUtils.exists(videoPath)) {
            ULog.e(TAG, "transcode error: no video file.");
            return;
        }

        // The parent directory of outFile is ensured before the pipeline writes to it.
        FileHelper.ensureParentDir(outFile);

        if (extraFilter.hasInputPath()) {
            // A new overlay processor is built for each export from the paths registered on
            // extraFilter, sized to the source output.
            textureFilter = new VideoProcessManager();
            textureFilter.addOverlayTask(extraFilter.getInputPath(), extraFilter.getOutputPath(), outputWidth, outputHeight);
        }

        // Sticker placements are recomputed from their views against the configured export size
        // before they are cloned below.
        updateStickersFromViews(config.getVideoWidth(), config.getVideoHeight(), false);

        this.trimTime = trimTime;
        // Resetting the clock keeps stickers from starting at the previous export's last time.
        currentTimeSec = 0;

        transcodeTask = PipelineFactory.create(Uri.parse(videoPath))
                .setTrimTime(trimTime)//视频时间
                .setBackgroundColor(backgroundColor)
                .setOptions(config.getOptions())
                .setVideoSaveListener(this)
                .setFrameTimeListener(this)
                .setAudioFrameListener(this)
                .setVideoFrameListener(new UVideoFrameListener() {
                    @Override
                    public void onSurfaceCreated() {
                        if (listener != null) {
                            listener.onSurfaceCreated();
                        }
                    }

                    @Override
                    public void onSurfaceChanged(int width, int height) {
                        if (listener != null) {
                            listener.onSurfaceChanged(width, height);
                        }
                    }

                    @Override
                    public void onSurfaceDestroyed() {
                        // The overlay processor is destroyed when the export surface goes away.
                        if (textureFilter != null) {
                            textureFilter.destroy();
                        }
                        if (listener != null) {
                            listener.onSurfaceDestroyed();
                        }
                    }

                    @Override
                    public int onDrawFrame(int texId, int texWidth, int texHeight) {
                        // The caller's listener draws first, and its output texture then feeds the
                        // overlay processor, whose size is set the first time it is not ready.
                        int result = texId;
                        if (listener != null) {
                            result = listener.onDrawFrame(texId, texWidth, texHeight);
                        }
                        if (textureFilter != null) {
                            if (!textureFilter.isReady()) {
                                textureFilter.setSize(texWidth, texHeight);
                            }
                            result = textureFilter.process(result);
                        }
                        return result;
                    }
                });

        if (stickers != null && !stickers.isEmpty()) {
            for (USticker sticker : stickers) {
                ULog.i(TAG, "add sticker");
                // Each export gets its own sticker copy, timed by currentTimeSec against the full
                // source duration, so preview stickers are not shared with the export pipeline.
                USticker newSticker = sticker.cloneSticker(sticker.getStickerType());
                newSticker.setTimeController(() -> (float) currentTimeSec, stickerDurationMs);
                transcodeTask.addFilter(newSticker.getStickerRender());
            }
        }
        if (cropRegion != null) {
            // Only the crop rectangle is carried over, into a fresh filter added after the
            // stickers.
            RegionFilter newRegion = new RegionFilter();
            newRegion.setRegion(cropRegion.getRegion());
            transcodeTask.addFilter(newRegion);
        }

        // Saving begins here, and progress, success, failure and cancel come back through this
        // class's save callbacks.
        transcodeTask.save(outFile, outputBuffer);
        ULog.i(TAG, "start transcode");
    }

    public void transcodeTrimmed(final String outFile, final UVideoFrameListener listener) {
        // Uses the range last given to setTrimTime or transcode.
        transcode(outFile, trimTime, listener);
    }

    public void setTrimTime(UMediaTrimTime time) {
        trimTime = time;
        ULog.i(TAG, time == null ? "setTrimTime: trimTime is null!" : "setTrimTime: " + time.startTimeMs + " - " + time.endTimeMs);
        if (time != null) {
            // Only a start inside [0, duration) triggers a seek. seekPending is set even when
            // seekTo returns early because playback is not prepared.
            if (time.startTimeMs >= 0 && time.startTimeMs < stickerDurationMs) {
                seekTo(time.startTimeMs);
                seekPending = true;
            }
        }
    }

    public void setOverlayVideoFile(String mvFile, String maskFile) {
        ULog.i(TAG, "setOverlayVideoFile mv file: " + mvFile + ", mask file: " + maskFile);
        // The overlay is registered at the current output size, so initVideo must run first;
        // transcode later reads its paths back from extraFilter.
        extraFilter.addOverlayTask(mvFile, maskFile, outputWidth, outputHeight);
        ULog.i(TAG, "setOverlayVideoFile -");
    }

    public void undoCropRegion() {
        if (cropRegion != null) {
            if (renderManager != null) {
                ULog.i(TAG, "undoCropRegion");
                renderManager.removeFilter(cropRegion);
                // Undoing the crop restores the view to the source output ratio and the export to
                // the source size. cropRegion is cleared only when a renderer exists.
                applyAspectRatio(outputWidth * 1f / outputHeight);
                cropRegion = null;
                config.getOptions().setInteger("video-width", outputWidth).setInteger("video-height", outputHeight);
            }
        }
    }

    public void setCropRegion(int x, int y, int w, int h) {
        ULog.i(TAG, "setCropRegion：" + " x = " + x + ", y = " + y + ", w = " + w + ", h = " + h + ", " + outputWidth + "*" + outputHeight);

        // Pixel coordinates become fractions of the output size, and realW and realH hold the
        // right and bottom edges, not widths. For a 1080x1920 output with x=0, y=420, w=1080,
        // h=1080 this gives 0, 0.21875, 1 and 0.78125, with ratio 1.
        float invW = 1f / outputWidth;
        float invH = 1f / outputHeight;
        float realX = x * invW;
        float realY = y * invH;
        float realW = realX + w * invW;
        float realH = realY + h * invH;

        float ratio = w * 1f / h;

        // 归一化坐标必须落在 [0, 1] 范围内
        if (realX < 0f || realY < 0f || realW > 1f || realH > 1f || realX >= realW || realY >= realH) {
            ULog.e(TAG, "setCropRegion error: crop region beyond video range");
            return;
        }

        // An existing crop is removed before being re-added, so the renderer never holds it twice.
        if (cropRegion == null) {
            cropRegion = new RegionFilter();
        } else {
            renderManager.removeFilter(cropRegion);
        }

        cropRegion.setRegion(new RectF(realX, realY, realW, realH));
        // The crop is appended at the end of the filter list, so it applies after the filters
        // already there.
        renderManager.addFilter(renderManager.getFilters().size(), cropRegion);
        applyAspectRatio(ratio);

        // The export size becomes the crop size in pixels, and initAudioMixer then takes the base
        // path because options are set.
        UAVOptions options = config.getOptions();
        if (options == null) {
            options = new UAVOptions();
        }
        options.setInteger("video-width", w);
        options.setInteger("video-height", h);

        config.setOptions(options);
    }

    private void applyAspectRatio(float ratio) {
        // Ratios within 0.1 of the current one leave the layout unchanged.
        if (Math.abs(ratio - renderView.getAspectRatio()) < 0.1) {
            return;
        }
        ViewGroup parent = (ViewGroup) renderView.getParent();
        int finalW, finalH;

        // The view fills the parent's height when the target is narrower than the parent,
        // otherwise its width. In a 1080x1920 parent, ratio 0.5 gives 960x1920, and ratio 1 gives
        // 1080x1080.
        if (ratio < 1f * parent.getWidth() / parent.getHeight()) {
            finalH = parent.getHeight();
            finalW = (int) (ratio * finalH);
        } else {
            finalW = parent.getWidth();
            finalH = (int) (1f * finalW / ratio);
        }

        ViewGroup.LayoutParams params = renderView.getLayoutParams();
        params.height = finalH;
        params.width = finalW;
        renderView.setLayoutParams(params);
        renderView.setAspectRatio(ratio, finalW, finalH);
    }

    @Override
    public void setVolumes(float originVolume, float musicVolume) {
        super.setVolumes(originVolume, musicVolume);

        if (scaler != null) {
            // The source volume is applied to both channels of the preview player too.
            scaler.setVolume(originVolume, originVolume);
        }
    }

    @Override
    protected void initAudioMixer() {
        // With options set, for example by setCropRegion, the base mixer setup is used.
        // Otherwise the audio format comes from the source's audio track.
        if (config.getOptions() != null) {
            super.initAudioMixer();
        } else {
            if (!FileUtils.exists(videoPath)) {
                ULog.e(TAG, "error: video file is not exist!");
                return;
            }
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(videoPath);
            } catch (IOException e) {
                e.printStackTrace();
                // On a read failure the extractor is released and no mixer is created here.
                extractor.release();
                return;
            }
            MediaUtil.TrackInfo trackInfo = MediaUtil.getTrackInfo(extractor);
            extractor.release();
            if (trackInfo != null && trackInfo.audioFormat != null) {
                // Missing keys fall back to 44100 Hz and 2 channels through getAudioInt.
                int audioSampleRate = getAudioInt(trackInfo, MediaFormat.KEY_SAMPLE_RATE, 44100);
                int audioChannelCount = getAudioInt(trackInfo, MediaFormat.KEY_CHANNEL_COUNT, 2);
                audioMixer = new AudioMixer();
                audioMixer.init(audioSampleRate, audioChannelCount, 16, 8192);
            } else {
                super.initAudioMixer();
            }
        }
    }

    @Override
    public void setOriginVolume(float volume) {
        super.setOriginVolume(volume);
        if (scaler != null) {
            scaler.setVolume(volume, volume);
        }
    }

    @Override
    public void onVideoSaveSuccess(String path) {
        ULog.i(TAG, "save success, file: " + path);
        if (saveListener != null) {
            saveListener.onVideoSaveSuccess(path);
        }
    }

    @Override
    public void onVideoSaveProgress(float percent) {
        if (saveListener != null) {
            saveListener.onVideoSaveProgress(percent);
        }
    }

    @Override
    public void onVideoSaveFail(final int error) {
        if (saveListener != null) {
            saveListener.onVideoSaveFail(error);
        }
    }

    @Override
    public void onVideoSaveCancel() {
        if (saveListener != null) {
            saveListener.onVideoSaveCancel();
        }
    }

    @Override
    public void onPrepared(Player player) {
        ULog.i(TAG, "onPrepared");
        // Enables seekTo.
        prepared = true;
        if (playListener != null) {
            playListener.onPrepared();
        }
    }

    @Override
    public synchronized void onCompletion(Player player) {
        ULog.i(TAG, "onCompletion");
        if (playListener != null) {
            playListener.onCompletion();
        }
        // The preview pipeline is built without looping, so looping happens here: back to the trim
        // start if one is set, then resume. When loop is off or playback was paused, playback
        // stays ended.
        if (loop && playing) {
            if (trimTime != null) {
                seekTo(trimTime.startTimeMs);
            }
            resume();
        }
    }

    @Override
    public synchronized boolean needsAudioPlayback() {
        // True only while scaler exists and plays; position polling and onDrawFrame use it as
        // their gate.
        return scaler != null && scaler.isPlaying();
    }

    private int getAudioInt(MediaUtil.TrackInfo trackInfo, String key, int defaultValue) {
        try {
            // Any failure reading the key, such as a missing key, returns the default.
            return trackInfo.audioFormat.getInteger(key);
        } catch (Exception e) {
            ULog.w(TAG, "can not get value, use default: " + key + ": " + defaultValue);
        }
        return defaultValue;
    }

    private void createVideoBuilder() {
        ULog.i(TAG, "createVideoBuilder");
        // The preview pipeline reports prepared and completion events to this class and does not
        // loop by itself.
        backgroundBuilder = PipelineFactory.create(Uri.parse(videoPath))
                .setOnPreparedListener(this)
                .setOnCompletionListener(this)
                .setBackgroundColor(backgroundColor)
                .setLooping(false);

        scaler = backgroundBuilder.buildPlayer(renderView);
    }

    /**
     * 创建出编辑器
     */
    private void createPlayer() {
        createVideoBuilder();
        // The renderer must come from the builder made just above, so createVideoBuilder has to
        // run first.
        renderManager = backgroundBuilder
                .newRenderBuilder(ContextHolder.getContext(), true, true)
                .setPreviewView(renderView)
                .setListener(this);
        renderManager.getOutputRender().setOutputBuffer(outputBuffer);
        if (renderView.getScaleType() == FitViewHelper.ScaleType.CENTER_INSIDE) {
            // Only the CENTER_INSIDE scale type adjusts scaling here, using the view's current
            // size.
            resolveScale(renderView.getWidth(), renderView.getHeight(), 1003);
        }
        bindRecorder();
    }

    private synchronized void startPositionThread() {
        // The thread lives until release quits its looper.
        HandlerThread thread = new HandlerThread("position");
        thread.start();
        positionHandler = new Handler(thread.getLooper());
    }

    private void postPositionUpdates(final int positionInterval) {
        if (playListener == null || positionInterval <= 0) {
            return;
        }

        if (positionHandler == null) {
            startPositionThread();
        }

        // Progress is reported only while the player is playing, but the chain keeps rescheduling.
        // Only stop removes it.
        if (needsAudioPlayback()) {
            // Progress is reported from the polling thread, not the main thread.
            int position = getCurrentTimeMs();
            playListener.onPositionChanged(position);
        }

        positionHandler.postDelayed(() -> postPositionUpdates(positionInterval), positionInterval);
    }

    @Override
    public int onDrawFrame(int texId, int texWidth, int texHeight) {
        // Frames arriving while nothing plays are returned unprocessed.
        if (!needsAudioPlayback()) {
            ULog.w(TAG, "no isPlaying, discard this frame!");
            return texId;
        }
        // The first drawn frame also counts as prepared, so seekTo works even if onPrepared has
        // not fired yet.
        if (!prepared) {
            prepared = true;
        }

        if (trimTime != null) {
            long ms = getCurrentTimeMs();
            if (seekPending) {
                // A backward jump below the requested start means the seek landed earlier than
                // asked, and the start moves there. With start 5000, previous frame 9000 and a
                // landing at 4800, startTimeMs becomes 4800. A landing at or after 5000 leaves
                // seekPending set.
                if (ms < lastPositionMs && trimTime.startTimeMs > ms) {
                    seekPending = false;
                    trimTime.startTimeMs = (int) ms;
                    ULog.i(TAG, "check trim start time: " + ms);
                }
            }
            lastPositionMs = ms;
            // Reaching the trim end seeks back to its start, so the preview loops inside the trim
            // window.
            if (ms >= trimTime.endTimeMs) {
                seekTo(trimTime.startTimeMs);
            }
        }

        return super.onDrawFrame(texId, texWidth, texHeight);
    }

    @Override
    public void onFrameTime(long timeUs) {
        // Integer division keeps whole seconds only, so 2,500,000 µs becomes 2.
        currentTimeSec = timeUs / 1000L / 1000L;
    }
}
