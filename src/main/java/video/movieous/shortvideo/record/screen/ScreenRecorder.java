/*
 * Records the screen into an MPEG-4 file with a single H.264 video track. A MediaProjection
 * mirrors the screen into a VirtualDisplay, which draws onto the encoder's input surface; the
 * MediaCodec runs in callback mode and passes each encoded buffer to a MuxerWrapper over a
 * MediaMuxer. The calls must come in this order: prepare, requestScreenRecord, onActivityResult
 * forwarded from the host activity, startRecord, then stopRecord. stopRecord tears down the
 * display, projection, encoder and muxer and then prepares a fresh encoder, so each new recording
 * needs a new projection grant.
 */
package video.movieous.shortvideo.record.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.URecordListener;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.muxer.MuxerWrapper;
import video.movieous.shortvideo.base.RecordConfig;
import video.movieous.shortvideo.util.FileHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ScreenRecorder {

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;

    private int screenDensity;
    private Surface inputSurface;
    private RecordConfig config;
    private Activity activity;
    private String outputPath;
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private MuxerWrapper trackWriter;
    private MediaProjectionManager projectionManager;
    private URecordListener recordListener;
    /**
     * True only when prepareEncoder created and configured the encoder; canRecord requires it.
     */
    private boolean prepared;

    public void prepare(Activity activity, String outputPath, UAVOptions options) {
        this.activity = activity;
        this.outputPath = outputPath;
        // The density of the activity's display, reused for the virtual display in startRecord.
        screenDensity = activity.getResources().getDisplayMetrics().densityDpi;
        config = new RecordConfig();
        config.setOptions(options);
        prepared = prepareEncoder(
                config.getVideoWidth(),
                config.getVideoHeight(),
                config.getVideoBitrate(),
                config.getVideoFps(),
                config.getVideoKeyframeInterval());
    }

    public void setRecordListener(URecordListener recordListener) {
        this.recordListener = recordListener;
    }

    private boolean canRecord() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ULog.e("ScreenRecordManager", "failed to requestScreenRecord, Android version < LOLLIPOP !");
            return false;
        }

        if (!prepared || activity == null) {
            ULog.e("ScreenRecordManager", "please invoke prepare method first!");
        }
        // Recording needs both a successful prepare and an activity; the log above only explains a
        // false result.
        return prepared && activity != null;
    }

    public void requestScreenRecord() {
        if (!canRecord()) {
            return;
        }
        ULog.i("ScreenRecordManager", "requestScreenRecord +");
        // The manager is kept for onActivityResult, which turns the user's answer into a
        // MediaProjection, so onActivityResult must come after this call.
        projectionManager
                = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        // onActivityResult checks for this same request code and ignores results of any other
        // request.
        activity.startActivityForResult(captureIntent, 2019);
        ULog.i("ScreenRecordManager", "requestScreenRecord -");
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ULog.i("ScreenRecordManager", "onActivityResult +");
        if (requestCode != 2019 || data == null) {
            ULog.e("ScreenRecordManager", "param error, screen recorder init failed!");
            return false;
        }
        // resultCode is passed through unchecked; a refused request shows up only as a null data
        // intent or a null projection.
        projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null) {
            ULog.e("ScreenRecordManager", "something is wrong, screen recorder init failed!");
            return false;
        }
        // Keeps the screen on while the projection is held.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ULog.i("ScreenRecordManager", "onActivityResult -");
        return true;
    }

    public void startRecord() {
        if (!canRecord()) {
            return;
        }
        startMuxer();
        // startMuxer leaves muxer null when the output file can't be created, and in that case
        // recording does not start.
        if (muxer == null) {
            return;
        }
        // The encoder is started before the virtual display exists, so its input surface is
        // accepting frames when the display begins drawing.
        encoder.start();
        // The display uses the output video size rather than the screen size, and the auto-mirror
        // flag copies the main screen's content into it.
        virtualDisplay = projection.createVirtualDisplay(
                "ScreenRecordManager-display", config.getVideoWidth(), config.getVideoHeight(),
                screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
        ULog.i("ScreenRecordManager", "created virtual display: " + virtualDisplay);
    }

    public void stopRecord() {
        ULog.i("ScreenRecordManager", "stopRecord +");
        // The display is released first so nothing more is drawn into the encoder; the projection
        // is then stopped, ahead of the encoder and the muxer.
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (projection != null) {
            projection.stop();
        }
        encoder.stop();
        stopMuxer();
        // The used encoder is released and a new one prepared, so that the next recording can
        // start once a new projection is granted.
        encoder.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
        // Reuses the saved activity, path and options, so the next recording writes to the same
        // path unless prepare is called again with another one.
        prepare(activity, outputPath, config.getOptions());
        ULog.i("ScreenRecordManager", "stopRecord -");
    }

    private void startMuxer() {
        try {
            FileHelper.ensureParentDir(outputPath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            trackWriter = new MuxerWrapper(muxer);
            // Only one track is declared, matching the single video track added in
            // onOutputFormatChanged.
            trackWriter.setTrackCount(1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopMuxer() {
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    private boolean prepareEncoder(int width, int height, int videoBitrate, int videoFps, int videoKeyframeInterval) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface color format, because frames arrive through createInputSurface rather than
        // through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFps);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, videoFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoKeyframeInterval);

        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The callback has to be set before configure, which puts the codec in asynchronous mode.
        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                ULog.v("ScreenRecordManager", "onInputBufferAvailable : " + codec.getCodecInfo());
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                ULog.v("ScreenRecordManager", "onOutputBufferAvailable : " + info.toString());
                // Each encoded buffer is written to the video track and then handed back to the
                // codec, which would otherwise run out of output buffers; the false flag is used
                // because there is no output surface to render to.
                trackWriter.writeSampleData(MuxerWrapper.TrackType.VIDEO, codec.getOutputBuffer(index), info);
                codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                ULog.e("ScreenRecordManager", "onError : " + e.getMessage());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                ULog.i("ScreenRecordManager", "onOutputFormatChanged : " + format.getString(MediaFormat.KEY_MIME));
                if (trackWriter != null) {
                    // The track is added from the codec's actual output format, which carries the
                    // codec-specific data the muxer needs, and this callback arrives before the
                    // first encoded sample.
                    trackWriter.addTrack(MuxerWrapper.TrackType.VIDEO, codec.getOutputFormat());
                }
            }
        });
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start; the virtual
        // display draws onto it.
        inputSurface = encoder.createInputSurface();
        ULog.i("ScreenRecordManager", "prepareEncoder is OK");
        return true;
    }
}
