/*
 * Static helpers for media work. They find a file's first video and audio tracks, read its
 * rotation, size and duration, and build H.264 and AAC encoder formats. queueInput feeds a byte
 * buffer into a codec's input. Its callers pass a drain callback that keeps the codec's output
 * moving whenever no input buffer is free, so feeding can't stall on a full codec.
 */
package video.movieous.engine.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.nio.ByteBuffer;

public class MediaUtil {
    /**
     * How long queueInput waits for a free input buffer before it drains and retries.
     */
    private static final long TIMEOUT_US = 10000;

    public static class TrackInfo {
        public MediaFormat videoFormat;
        public MediaFormat audioFormat;
        /**
         * -1 means the file has no track of that kind.
         */
        public int videoTrackIndex = -1;
        public int audioTrackIndex = -1;
    }

    public static class Metadata {
        public int rotation;
        public int width;
        public int height;
        /**
         * Milliseconds, as the retriever reports it.
         */
        public long duration;
    }

    /**
     * The first video and the first audio track, found by their mime types.
     */
    public static TrackInfo getTrackInfo(MediaExtractor extractor) {
        TrackInfo info = new TrackInfo();
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // A track without a mime type is skipped rather than matched.
            if (mime == null) {
                continue;
            }
            if (mime.startsWith("video/") && info.videoFormat == null) {
                info.videoFormat = format;
                info.videoTrackIndex = i;
            } else if (mime.startsWith("audio/") && info.audioFormat == null) {
                info.audioFormat = format;
                info.audioTrackIndex = i;
            }
        }
        return info;
    }

    /**
     * Rotation, size and duration (ms) from the file's metadata; what it lacks reads as 0.
     */
    public static Metadata getMetadata(String path) {
        Metadata metadata = new Metadata();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            metadata.rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            metadata.width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            metadata.height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            metadata.duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return metadata;
    }

    private static int parseInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static MediaFormat createVideoFormat(int width, int height, int bitrate, int fps, int profile, int colorFormat) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // A key frame about every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    public static MediaFormat createAudioFormat(int sampleRate, int channelMask, int channelCount, int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return format;
    }

    /**
     * Queues data into the codec from its position to its limit, in as many input buffers as it
     * takes, all at the same time. flags go with the last piece; an empty buffer queues them alone,
     * as for the end of stream. drain runs after each piece, so the codec's input buffers come free.
     */
    public static void queueInput(MediaCodec codec, ByteBuffer data, long timeUs, int flags, Runnable drain) {
        // A do-while, so an empty buffer still queues one zero-size piece that carries the flags.
        do {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            // No input buffer within the timeout: drain so one comes free, then retry with data
            // untouched.
            if (index < 0) {
                drain.run();
                continue;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // For example, 10,000 bytes into 4,096-byte input buffers go as pieces of 4,096, 4,096
            // and 1,808, with the flags only on the last.
            int size = Math.min(data.remaining(), input.remaining());
            int limit = data.limit();
            // The limit is narrowed so that put copies just this piece, then restored so the rest
            // stays readable.
            data.limit(data.position() + size);
            input.put(data);
            data.limit(limit);
            codec.queueInputBuffer(index, 0, size, timeUs, data.hasRemaining() ? 0 : flags);
            drain.run();
        } while (data.hasRemaining());
    }
}
