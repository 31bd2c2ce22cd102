package video.movieous.engine.media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the muxer once every expected track has its format. Samples that arrive before that are
 * kept and written, in order, when it starts.
 */
public class MuxerWrapper {
    public enum TrackType {
        VIDEO, AUDIO
    }

    private static final long TIMEOUT_US = 10000;

    private final MediaMuxer muxer;
    private final Map<TrackType, Integer> tracks = new EnumMap<>(TrackType.class);
    private final List<Object[]> pendingSamples = new ArrayList<>();
    private int trackCount = 2;
    private boolean started;

    public MuxerWrapper(MediaMuxer muxer) {
        this.muxer = muxer;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    /**
     * 1 writes video only, 0 video and audio.
     */
    public void setMode(int mode) {
        setTrackCount(mode == 1 ? 1 : 2);
    }

    public synchronized void addTrack(TrackType type, MediaFormat format) {
        tracks.put(type, muxer.addTrack(format));
        if (tracks.size() < trackCount) {
            return;
        }
        muxer.start();
        started = true;
        for (Object[] sample : pendingSamples) {
            writeSampleData((TrackType) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
        }
        pendingSamples.clear();
    }

    /**
     * Codec config buffers are skipped: the muxer takes them from the track's format.
     */
    public synchronized void writeSampleData(TrackType type, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        if (started) {
            muxer.writeSampleData(tracks.get(type), data, info);
            return;
        }
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        data.position(info.offset).limit(info.offset + info.size);
        copy.put(data).flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        pendingSamples.add(new Object[]{type, copy, copyInfo});
    }

    /**
     * Writes what the encoder has ready, waiting up to 10 ms for it when wait is set. Returns true
     * once the encoder reports the end of its stream.
     */
    public boolean drain(MediaCodec encoder, TrackType type, boolean wait) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, wait ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(type, encoder.getOutputFormat());
            } else if (index >= 0) {
                writeSampleData(type, encoder.getOutputBuffer(index), info);
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
        }
    }

    /**
     * Stops the muxer if it started, and releases it.
     */
    public synchronized void stop() {
        if (started) {
            muxer.stop();
        }
        muxer.release();
    }
}
