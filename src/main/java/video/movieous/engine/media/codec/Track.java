package video.movieous.engine.media.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.media.muxer.MuxerWrapper;
import video.movieous.engine.media.util.MediaUtil;

/**
 * Re-encodes one track of an extractor that it may share with another track: it takes only the
 * samples of its own track index, decodes them, hands each decoded buffer to onDecoded and
 * encodes it into the muxer. With a trim time, samples before the start are dropped, the input
 * ends after the end, and the output times count from the start.
 */
public abstract class Track {
    private final MediaExtractor extractor;
    private final int trackIndex;
    private final MediaFormat outputFormat;
    private final MuxerWrapper muxer;
    private final MuxerWrapper.TrackType type;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private MediaCodec encoder;
    private long startUs;
    private long endUs = Long.MAX_VALUE;
    private long durationUs;
    private long currentTimeUs;
    private boolean inputDone;
    private boolean decoderDone;
    private boolean finished;

    protected Track(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, MuxerWrapper muxer, MuxerWrapper.TrackType type) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.outputFormat = outputFormat;
        this.muxer = muxer;
        this.type = type;
    }

    public void start() throws IOException {
        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = inputFormat.getLong(MediaFormat.KEY_DURATION);
        }
        extractor.selectTrack(trackIndex);
        decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
        encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    public void setTrimTime(UMediaTrimTime trimTime) {
        startUs = trimTime.startTimeMs * 1000L;
        endUs = trimTime.endTimeMs * 1000L;
    }

    /**
     * One step, from the encoder's output back to the extractor, so that what is ready moves out
     * first. Returns whether anything moved.
     */
    public boolean process() {
        if (finished) {
            return false;
        }
        finished = muxer.drain(encoder, type, false);
        boolean moved = finished | drainDecoder();
        int sampleTrack = extractor.getSampleTrackIndex();
        if (sampleTrack == trackIndex || sampleTrack < 0) {
            moved |= feedDecoder();
        }
        return moved;
    }

    private boolean feedDecoder() {
        if (inputDone) {
            // Samples past the trim end are skipped, so that a shared extractor reaches the other
            // track's samples.
            return extractor.getSampleTrackIndex() == trackIndex && extractor.advance();
        }
        int index = decoder.dequeueInputBuffer(0);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = decoder.getInputBuffer(index);
        input.clear();
        int size = extractor.readSampleData(input, 0);
        long timeUs = extractor.getSampleTime();
        if (size < 0 || timeUs > endUs) {
            inputDone = true;
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            decoder.queueInputBuffer(index, 0, size, timeUs, extractor.getSampleFlags());
            extractor.advance();
        }
        return true;
    }

    private boolean drainDecoder() {
        if (decoderDone) {
            return false;
        }
        int index = decoder.dequeueOutputBuffer(info, 0);
        if (index < 0) {
            return index != MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        long timeUs = info.presentationTimeUs - startUs;
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            decoderDone = true;
            currentTimeUs = Math.max(currentTimeUs, durationUs);
            MediaUtil.queueInput(encoder, ByteBuffer.allocate(0), currentTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM, () -> { });
        } else if (info.size > 0 && timeUs >= 0) {
            currentTimeUs = timeUs;
            ByteBuffer output = decoder.getOutputBuffer(index);
            output.position(info.offset).limit(info.offset + info.size);
            onDecoded(output, info.size, timeUs);
            MediaUtil.queueInput(encoder, output, timeUs, 0, () -> muxer.drain(encoder, type, false));
        }
        decoder.releaseOutputBuffer(index, false);
        return true;
    }

    /**
     * Each decoded buffer, at its output time, before it is encoded.
     */
    protected abstract void onDecoded(ByteBuffer data, int size, long timeUs);

    public boolean isFinished() {
        return finished;
    }

    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public void release() {
        decoder.release();
        encoder.release();
    }
}
