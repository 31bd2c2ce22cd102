/*
 * Re-encodes one video file into an MP4 off screen, passing each decoded frame through a filter
 * chain before it is encoded again. The constructor reads the duration, the track formats and the
 * rotation-corrected size through a MediaExtractor. The fluent setters then set options, trim,
 * listeners and filters, and save or saveAsync runs doSave on a TaskExecutor task. doSave builds
 * the renderer if addFilter has not already done so, and creates a VideoTrack (plus an AudioTrack
 * when the source has audio) that share one MuxerWrapper. It polls them until they finish or
 * cancel() sets the flag, and releases the extractor at the end without recreating it.
 */
package video.movieous.engine.export;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.task.TaskExecutor;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.Filter;
import video.movieous.engine.core.IdentityFilter;
import video.movieous.engine.core.VideoFilter;
import video.movieous.engine.media.codec.AudioTrack;
import video.movieous.engine.media.muxer.MuxerWrapper;
import video.movieous.engine.media.codec.SurfaceSource;
import video.movieous.engine.media.codec.Track;
import video.movieous.engine.media.codec.VideoFrameCallback;
import video.movieous.engine.media.codec.VideoTrack;
import video.movieous.engine.media.util.MediaUtil;

@TargetApi(18)
public class OffscreenVideoSaver {
    private String path;
    private MediaExtractor extractor;
    private long durationUs;
    private MediaUtil.TrackInfo trackInfo;
    private VideoFilter renderer;
    private UVideoSaveListener saveListener;
    private UVideoFrameListener videoFrameListener;
    private int videoWidth;
    private int videoHeight;
    private int backgroundColor = Color.BLACK;
    private long lastProgressPermille;
    private UMediaTrimTime trimTime;
    private SurfaceSource surfaceSource;
    private UAVOptions options;
    private UAudioFrameListener audioFrameListener;
    private FrameTimeListener frameTimeListener;
    private boolean cancelled;
    private ByteBuffer dataBuffer;

    public OffscreenVideoSaver(String path) {
        this.path = path;
        // The metadata duration is in milliseconds and is scaled to microseconds, e.g. 12,500 ms
        // becomes 12,500,000 µs; it is the denominator for progress until a trim replaces it.
        durationUs = MediaUtil.getMetadata(path).duration * 1000L;
        readTrackInfo();
    }

    public OffscreenVideoSaver setFrameTimeListener(FrameTimeListener frameTimeListener) {
        this.frameTimeListener = frameTimeListener;
        return this;
    }

    public OffscreenVideoSaver setOptions(UAVOptions options) {
        this.options = options;
        return this;
    }

    public OffscreenVideoSaver setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public OffscreenVideoSaver setTrimTime(UMediaTrimTime trim) {
        if (trim == null) {
            return this;
        }

        // A rejected trim returns silently and keeps any earlier trim. It is rejected when the end
        // is not positive, the end is at or before the start, the start is negative, or the start
        // is at or past the duration. On a 10 s clip, 2000–5000 ms is kept and a start of 12000 ms
        // is dropped; an end past the duration is not checked.
        long startTime = trim.startTimeMs * 1000;
        long endTime = trim.endTimeMs * 1000;
        if (endTime <= 0 || endTime <= startTime ||
                startTime < 0 || startTime >= durationUs) {
            return this;
        }

        this.trimTime = trim;
        return this;
    }

    public OffscreenVideoSaver setSaveListener(UVideoSaveListener listener) {
        this.saveListener = listener;
        return this;
    }

    public OffscreenVideoSaver setVideoFrameListener(UVideoFrameListener listener) {
        this.videoFrameListener = listener;
        return this;
    }

    public OffscreenVideoSaver setAudioFrameListener(UAudioFrameListener listener) {
        this.audioFrameListener = listener;
        return this;
    }

    public OffscreenVideoSaver setDataBuffer(ByteBuffer dataBuffer) {
        this.dataBuffer = dataBuffer;
        return this;
    }

    /**
     * The renderer is built once, on the first filter, and it reads the options size, dataBuffer
     * and videoFrameListener at that moment. setOptions, setDataBuffer and setVideoFrameListener
     * must therefore come before the first addFilter to take effect.
     */
    public OffscreenVideoSaver addFilter(Filter filter) {
        initRenderer();
        renderer.addFilter(filter);
        return this;
    }

    private void readTrackInfo() {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);

            trackInfo = MediaUtil.getTrackInfo(extractor);

            // Without a video track, width and height stay 0 and doSave later returns early.
            if (null == trackInfo || null == trackInfo.videoFormat) {
                return;
            }

            int width = trackInfo.videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = trackInfo.videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int degrees = 0;

            // The rotation comes from the format key when present, otherwise from the retriever. A
            // missing or unparsable value throws a RuntimeException (a null string gives
            // NumberFormatException), which is caught and leaves degrees at 0.
            if (trackInfo.videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                degrees = trackInfo.videoFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                try {
                    retr.setDataSource(path);
                    degrees = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    retr.release();
                }
            }

            // XOR swap for quarter-turn rotations, so the stored size is the displayed one, e.g.
            // 1920x1080 with 90 degrees becomes 1080x1920.
            if (degrees == 90 || degrees == 270) {
                width ^= height;
                height ^= width;
                width ^= height;
            }

            videoWidth = width;
            videoHeight = height;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the chain once: a SurfaceSource at the output size, a VideoFilter fed by it, an
     * IdentityFilter as the first filter, and dataBuffer as the output render's target.
     */
    private void initRenderer() {
        if (renderer != null) {
            return;
        }

        surfaceSource = new SurfaceSource();
        surfaceSource.setSize(getVideoWidth(), getVideoHeight());

        renderer = new VideoFilter();
        renderer.setVideoFrameListener(videoFrameListener);
        renderer.surfaceCreated(null, null);
        renderer.setSurfaceSource(surfaceSource);

        renderer.addFilter(new IdentityFilter());

        renderer.getOutputRender().setOutputBuffer(dataBuffer);
    }

    /**
     * Reads from the source audio format; any exception, such as for an absent key, yields the
     * default.
     */
    private int getFormatInt(String key, int defaultValue) {
        try {
            return trackInfo.audioFormat.getInteger(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private VideoTrack createVideoTrack(MediaFormat outputFormat, MuxerWrapper muxer) {
        // Each decoded frame's pts is first handed to frameTimeListener and then stamped on
        // surfaceSource, and the track takes its SurfaceTexture from the same surfaceSource.
        return new VideoTrack(extractor, trackInfo.videoTrackIndex, outputFormat, muxer, new VideoFrameCallback() {
            @Override
            public void onFrame(long pts) {
                if (frameTimeListener != null) {
                    frameTimeListener.onFrameTime(pts);
                }
                surfaceSource.updateTimestamp(pts);
            }

            @Override
            public SurfaceTexture getSurfaceTexture() {
                return surfaceSource.getSurfaceTexture();
            }
        });
    }

    private AudioTrack createAudioTrack(MediaFormat outputFormat, MuxerWrapper muxer) {
        return new AudioTrack(extractor, trackInfo.audioTrackIndex, outputFormat, muxer);
    }

    /**
     * Option defaults: 96 kbps audio, 1 Mbps video, 20 fps and AVC Baseline; width and height
     * default to the rotation-corrected source size.
     */
    private int getAudioBitrate() {
        return options != null ? options.optInt("audio-bitrate", 96 * 1000) : 96 * 1000;
    }

    private int getVideoWidth() {
        return options != null ? options.optInt("video-width", videoWidth) : videoWidth;
    }

    private int getVideoHeight() {
        return options != null ? options.optInt("video-height", videoHeight) : videoHeight;
    }

    private int getVideoBitrate() {
        return options != null ? options.optInt("video-bitrate", 1000 * 1000) : 1000 * 1000;
    }

    private int getVideoFps() {
        return options != null ? options.optInt("video-fps", 20) : 20;
    }

    private int getVideoProfile() {
        return options != null ? options.optInt("video-profile", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) : MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
    }

    /**
     * Each track's position is divided by durationUs and capped at 1; with audio, the two are
     * averaged. It is reported only after a rise of more than 10 permille: from a last value of
     * 250, 0.262 gives 12 and is reported, while 0.258 gives 8 and is not.
     */
    private void reportProgress(Track videoTrack, Track audioTrack) {
        float videoProgress = 0;
        float audioProgress = 0;
        if (videoTrack != null) {
            videoProgress = Math.min(1, (float) videoTrack.getCurrentTimeUs() / durationUs);
        }

        if (audioTrack != null) {
            audioProgress = Math.min(1, (float) audioTrack.getCurrentTimeUs() / durationUs);
        }

        if (saveListener != null) {
            float progress = audioTrack == null ? videoProgress : (videoProgress + audioProgress) / 2;
            if (progress * 1000 - lastProgressPermille > 10) {
                saveListener.onVideoSaveProgress(progress);
                lastProgressPermille = (long) (progress * 1000);
            }
        }
    }

    /**
     * Only sets the flag; the save loops check it between process() calls and doSave then reports
     * onVideoSaveCancel.
     */
    public synchronized void cancel() {
        ULog.i("OffscreenVideo", "cancelSave");
        cancelled = true;
    }

    public void save(String outputPath) {
        // A zero width or height from the options is replaced by the source size inside doSave.
        saveAsync(outputPath, getVideoWidth(), getVideoHeight());
    }

    /**
     * An IOException from doSave, such as from creating the MediaMuxer, becomes onVideoSaveFail
     * with code 20101.
     */
    public synchronized void saveAsync(final String outputPath, final int width, final int height) {
        // Cleared when the save is asked for, so a cancel issued before the task starts still
        // stops it.
        cancelled = false;
        TaskExecutor.execute(new TaskExecutor.Task("", 0L, "") {
            @Override
            public void onRun() {
                try {
                    doSave(outputPath, width, height);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (saveListener != null) {
                        saveListener.onVideoSaveFail(20101);
                    }
                }
            }
        });
    }

    private void doSave(final String outputPath, int width, int height) throws IOException {
        // No video track: the extractor is released and no listener callback is made.
        if (null == trackInfo || null == trackInfo.videoFormat) {
            extractor.release();
            return;
        }

        ULog.i("OffscreenVideo", "save video, width = " + width + ", height = " + height + ", output = " + outputPath);
        // If either dimension is zero, both fall back to the rotation-corrected source size.
        if (width == 0 || height == 0) {
            width = videoWidth;
            height = videoHeight;
        }

        initRenderer();
        renderer.surfaceChanged(null, width, height);
        // Maps the source size onto the output size using scale mode 1003.
        renderer.setScaleMode(videoWidth, videoHeight, width, height, 1003);
        renderer.setBackgroundColor(backgroundColor);
        renderer.prepare();

        MediaFormat outputFormat = MediaUtil.createVideoFormat(
                width,
                height,
                getVideoBitrate(),
                getVideoFps(),
                getVideoProfile(),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        // The keyframe interval is overridden only when options exist, defaulting to 1 there.
        if (options != null) {
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, options.optInt("video-keyframe-interval", 1));
        }

        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MuxerWrapper muxerWrapper = new MuxerWrapper(muxer);

        Track audioTrack = null;
        Track videoTrack;

        // Video-only and audio-with-video outputs use different muxer modes (1 and 0).
        if (null == trackInfo.audioFormat) {
            muxerWrapper.setMode(1);
            videoTrack = createVideoTrack(outputFormat, muxerWrapper);
            videoTrack.start();
            // With a trim, durationUs becomes the trimmed length so that progress covers only that
            // span. The extractor seeks to the sync frame at or before the start, and the track is
            // given the trim window.
            if (trimTime != null && trimTime.endTimeMs > 0) {
                durationUs = trimTime.getDuration() * 1000;
                extractor.seekTo(trimTime.startTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                videoTrack.setTrimTime(trimTime);
            }

            // cancelled is checked again after process() so that a cancel skips the progress
            // report. When process() reports no work, the loop sleeps 10 ms instead of spinning.
            while (!videoTrack.isFinished() && !cancelled) {
                boolean decodeVideo = videoTrack.process();

                if (cancelled) {
                    break;
                }

                reportProgress(videoTrack, null);
                if (!decodeVideo) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignore) {
                    }
                }
            }

            renderer.release();
            videoTrack.release();
        } else {
            // Sample rate, channel mask and count come from the source audio, falling back to
            // 44100 Hz stereo with 2 channels.
            MediaFormat audioFormat = MediaUtil.createAudioFormat(
                    getFormatInt(MediaFormat.KEY_SAMPLE_RATE, 44100),
                    getFormatInt(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO),
                    getFormatInt(MediaFormat.KEY_CHANNEL_COUNT, 2),
                    getAudioBitrate()
            );

            muxerWrapper.setMode(0);
            videoTrack = createVideoTrack(outputFormat, muxerWrapper);
            audioTrack = createAudioTrack(audioFormat, muxerWrapper);

            videoTrack.start();
            audioTrack.start();
            ((AudioTrack) audioTrack).setAudioFrameListener(audioFrameListener);

            if (trimTime != null && trimTime.endTimeMs > 0) {
                durationUs = trimTime.getDuration() * 1000;
                ULog.i("OffscreenVideo", "mExtractor seekTo: " + trimTime.startTimeMs + ", duration = " + trimTime.getDuration());
                // A start of 0 needs no seek; a positive start seeks, advances one sample and
                // seeks again, and both tracks are given the trim.
                if (trimTime.startTimeMs > 0) {
                    extractor.seekTo(trimTime.startTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    extractor.advance();
                    extractor.seekTo(trimTime.startTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }

                videoTrack.setTrimTime(trimTime);
                audioTrack.setTrimTime(trimTime);
            }

            while ((!videoTrack.isFinished() || !audioTrack.isFinished()) && !cancelled) {
                // Short-circuit: audio is processed only on passes where video reported no work,
                // and done is true only when neither did, which triggers the 10 ms sleep.
                boolean done = !videoTrack.process() && !audioTrack.process();

                if (cancelled) {
                    break;
                }

                reportProgress(videoTrack, audioTrack);

                if (done) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignore) {
                    }
                }
            }

            renderer.release();
            ULog.i("OffscreenVideo", "videoTrack release");
            videoTrack.release();

            ULog.i("OffscreenVideo", "audioTrack release");
            audioTrack.release();
        }

        ULog.i("OffscreenVideo", "muxer stop");
        // Cancellation outranks the muxer result: a cancelled save reports cancel even if stop
        // succeeded, otherwise success or fail depends on whether stop worked.
        boolean written = true;
        try {
            muxer.stop();
        } catch (IllegalStateException e) {
            // MediaMuxer refuses to stop before its track was added, as after an early cancel.
            written = false;
        }

        ULog.i("OffscreenVideo", "muxer release");
        muxer.release();

        ULog.i("OffscreenVideo", "extractor release");
        extractor.release();

        ULog.i("OffscreenVideo", "stop save task");
        if (saveListener != null) {
            if (cancelled) {
                saveListener.onVideoSaveCancel();
            } else if (written) {
                saveListener.onVideoSaveSuccess(outputPath);
            } else {
                saveListener.onVideoSaveFail(20101);
            }
        }
    }

    /**
     * Receives the pts of every decoded video frame, just before it is stamped on the surface.
     */
    public interface FrameTimeListener {
        void onFrameTime(long timeUs);
    }
}
