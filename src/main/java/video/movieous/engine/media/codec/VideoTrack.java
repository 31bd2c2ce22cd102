package video.movieous.engine.media.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import video.movieous.engine.media.muxer.MuxerWrapper;

/**
 * Reports each decoded frame's time to the callback, whose renderer draws the frame, and encodes
 * the frame as it came.
 */
public class VideoTrack extends Track {
    private final VideoFrameCallback callback;

    public VideoTrack(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, MuxerWrapper muxer, VideoFrameCallback callback) {
        super(extractor, trackIndex, outputFormat, muxer, MuxerWrapper.TrackType.VIDEO);
        this.callback = callback;
    }

    @Override
    protected void onDecoded(ByteBuffer data, int size, long timeUs) {
        callback.onFrame(timeUs);
    }
}
