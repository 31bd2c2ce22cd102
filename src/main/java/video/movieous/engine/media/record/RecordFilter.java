/*
 * Records drawn frames and microphone audio into one MP4 while a recording runs. startRecord
 * builds the muxer wrapper, the encoders and the AudioRecord. draw feeds each frame to the video
 * encoder, then pulls the audio that is due by that frame's time. stopRecord sends end of stream
 * to each encoder, drains it and releases everything. draw, startRecord and stopRecord are
 * synchronized on the filter, so a frame is never encoded while a recording starts or stops, and
 * audio times come from the count of samples read rather than from a clock.
 */
package video.movieous.engine.media.record;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.URecordListener;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.IdentityFilter;
import video.movieous.engine.media.muxer.MuxerWrapper;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.shortvideo.base.RecordConfig;

/**
 * The recorder at the end of a pipeline's chain. While recording, each drawn frame is encoded at
 * the video size, and the microphone's audio up to that frame's time is read, handed to the audio
 * listener and encoded, all into one MP4. Times count from the first recorded frame.
 */
public class RecordFilter extends IdentityFilter {
    private static final String TAG = "RecordFilter";
    /**
     * 96 kbit/s for the AAC encoder.
     */
    private static final int AUDIO_BITRATE = 96 * 1000;

    /**
     * Holds defaults until setAVOptions; its values are read only when startRecord builds the
     * encoders.
     */
    private final RecordConfig config = new RecordConfig();
    /**
     * withVideo and withAudio are fixed for the filter's life and decide which encoders each
     * recording builds.
     */
    private final boolean withVideo;
    private final boolean withAudio;
    private String outputFile;
    private int videoWidth;
    private int videoHeight;
    private UAudioFrameListener audioFrameListener;
    private URecordListener recordListener;
    private MuxerWrapper writer;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private AudioRecord audioRecord;
    private ByteBuffer audioBuffer;
    /**
     * -1 until the first frame of a recording arrives; draw then stores that frame's timestamp as
     * the zero point.
     */
    private long firstFrameUs;
    /**
     * Counted in sample frames, one sample per channel, not in bytes; it is the audio clock that
     * readAudio compares with lastTimeUs.
     */
    private long samplesRead;
    /**
     * Time of the latest frame from the start of the recording; stopRecord also uses it as the
     * end-of-stream time and the clip's duration.
     */
    private long lastTimeUs;
    private boolean recording;

    public RecordFilter(String outputFile, boolean withVideo, boolean withAudio) {
        this.outputFile = outputFile;
        this.withVideo = withVideo;
        this.withAudio = withAudio;
    }

    public void setAVOptions(UAVOptions options) {
        config.setOptions(options);
    }

    /**
     * A file set while recording is not taken: the running recording keeps its file.
     */
    public synchronized void setOutputFile(String outputFile) {
        if (!recording) {
            this.outputFile = outputFile;
        }
    }

    /**
     * Must be set before startRecord when video is on: it sizes the encoder format and every
     * scaled frame.
     */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setAudioFrameListener(UAudioFrameListener listener) {
        audioFrameListener = listener;
    }

    public void setRecordListener(URecordListener listener) {
        recordListener = listener;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * Returns false when already recording or when any part of the setup throws.
     */
    public synchronized boolean startRecord() {
        if (recording) {
            return false;
        }
        try {
            writer = new MuxerWrapper(new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            // The muxer starts only once this many encoders have reported their output format, so
            // with both on, neither track is written until both formats are in.
            writer.setTrackCount((withVideo ? 1 : 0) + (withAudio ? 1 : 0));
            if (withVideo) {
                videoEncoder = startEncoder(MediaUtil.createVideoFormat(videoWidth, videoHeight, config.getVideoBitrate(), config.getVideoFps(),
                        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888));
            }
            if (withAudio) {
                int sampleRate = config.getAudioSampleRate();
                int channelConfig = config.getAudioChannelConfig();
                audioEncoder = startEncoder(MediaUtil.createAudioFormat(sampleRate, channelConfig, config.getAudioChannelCount(), AUDIO_BITRATE));
                // At least 8192 bytes even when the minimum the platform reports is smaller; the
                // direct buffer below gets the same size.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), 8192);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                audioBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
                audioRecord.startRecording();
            }
        } catch (IOException | RuntimeException e) {
            // release frees whatever was built before the failure, the muxer included, and
            // recording stays false.
            ULog.e(TAG, "startRecord failed: " + e.getMessage());
            release();
            return false;
        }
        // Reset for each recording so times and sample counts start again from zero.
        firstFrameUs = -1;
        samplesRead = 0;
        lastTimeUs = 0;
        recording = true;
        if (recordListener != null) {
            recordListener.onRecordStart();
        }
        return true;
    }

    /**
     * The encoder has no input surface, so all of its input goes through queueInput's byte
     * buffers.
     */
    private static MediaCodec startEncoder(MediaFormat format) throws IOException {
        MediaCodec encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    @Override
    public synchronized void draw(Bitmap frame, long timestampUs) {
        if (!recording) {
            return;
        }
        if (firstFrameUs < 0) {
            firstFrameUs = timestampUs;
        }
        // For example, a first frame at 5,000,000 µs and the next at 5,033,000 µs give 0 and then
        // 33,000.
        lastTimeUs = timestampUs - firstFrameUs;
        if (videoEncoder != null) {
            // Every frame is scaled to the set video size, whatever the incoming bitmap's size.
            Bitmap scaled = Bitmap.createScaledBitmap(frame, videoWidth, videoHeight, true);
            ByteBuffer pixels = ByteBuffer.allocate(scaled.getByteCount());
            scaled.copyPixelsToBuffer(pixels);
            // Rewinds to position 0 with the limit at the byte count, so queueInput sends exactly
            // the copied pixels.
            pixels.flip();
            // The drain does not wait; it only writes output that is ready so that input buffers
            // come free.
            MediaUtil.queueInput(videoEncoder, pixels, lastTimeUs, 0, () -> writer.drain(videoEncoder, MuxerWrapper.TrackType.VIDEO, false));
        }
        if (audioRecord != null) {
            // Audio is read after the frame is queued, catching the microphone up to this frame's
            // time.
            readAudio();
        }
    }

    /**
     * Reads the samples that are due by lastTimeUs.
     */
    private void readAudio() {
        int sampleRate = audioRecord.getSampleRate();
        // Two bytes per sample, as the record is 16-bit PCM; stereo makes 4 bytes per sample
        // frame.
        int frameBytes = 2 * audioRecord.getChannelCount();
        // For example, at 44,100 Hz with lastTimeUs 100,000 and 2,000 samples already read, 4,410
        // − 2,000 = 2,410 are due.
        long due = lastTimeUs * sampleRate / 1000000 - samplesRead;
        while (due > 0) {
            audioBuffer.clear();
            // Each read is capped at the buffer's capacity, so a large backlog takes several
            // passes of the loop.
            int read = audioRecord.read(audioBuffer, (int) Math.min(due * frameBytes, audioBuffer.capacity()));
            // A zero or negative result is reported to the listener; samplesRead is unchanged, so
            // the same samples fall due again on the next frame.
            if (read <= 0) {
                if (audioFrameListener != null) {
                    audioFrameListener.onAudioRecordFailed(read);
                }
                return;
            }
            // Time of the chunk's first sample: 44,100 samples read at 44,100 Hz gives 1,000,000
            // µs.
            long timeUs = samplesRead * 1000000 / sampleRate;
            if (audioFrameListener != null) {
                audioFrameListener.onAudioFrameAvailable(audioBuffer, read, timeUs);
            }
            // The read leaves the position at 0 and the limit at capacity after clear, so the
            // limit is set to the bytes read for queueInput.
            audioBuffer.position(0).limit(read);
            MediaUtil.queueInput(audioEncoder, audioBuffer, timeUs, 0, () -> writer.drain(audioEncoder, MuxerWrapper.TrackType.AUDIO, false));
            samplesRead += read / frameBytes;
            due -= read / frameBytes;
        }
    }

    /**
     * Ends both streams and closes the file; the clip's duration is the last recorded frame's time.
     */
    public synchronized void stopRecord() {
        if (!recording) {
            return;
        }
        // Once this is false, later draws return at once.
        recording = false;
        // Video is ended and drained fully before audio; a track that is off has a null encoder
        // and is skipped.
        finish(videoEncoder, MuxerWrapper.TrackType.VIDEO);
        finish(audioEncoder, MuxerWrapper.TrackType.AUDIO);
        release();
        if (recordListener != null) {
            recordListener.onRecordStop();
            // lastTimeUs / 1000 gives the duration in milliseconds.
            recordListener.onRecordFinish(outputFile, lastTimeUs / 1000);
        }
    }

    private void finish(MediaCodec encoder, MuxerWrapper.TrackType type) {
        if (encoder == null) {
            return;
        }
        // The empty buffer carries only the end-of-stream flag; the loop below does the draining.
        MediaUtil.queueInput(encoder, ByteBuffer.allocate(0), lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM, () -> { });
        // Each pass waits up to 10 ms for output and logs, until the encoder's end-of-stream
        // buffer is written.
        while (!writer.drain(encoder, type, true)) {
            ULog.i(TAG, "waiting for the end of the " + type + " stream");
        }
    }

    private void release() {
        // Each resource is nulled after release, so a second call skips it and the next
        // startRecord builds it again.
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (writer != null) {
            // Stops the muxer only if it started, then releases it.
            writer.stop();
            writer = null;
        }
    }
}
