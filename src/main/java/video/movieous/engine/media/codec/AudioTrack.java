/*
 * Plugs the audio listener into Track's decode-then-encode step: Track calls onDecoded with the
 * decoded PCM bytes, positioned at their offset and limited to their size, then queues that same
 * buffer to the encoder. Any change the listener makes in place is what gets encoded.
 */
package video.movieous.engine.media.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.media.muxer.MuxerWrapper;

/**
 * Hands each decoded PCM buffer to the audio listener, which may change it, before encoding it.
 */
public class AudioTrack extends Track {
    private UAudioFrameListener audioFrameListener;

    public AudioTrack(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, MuxerWrapper muxer) {
        super(extractor, trackIndex, outputFormat, muxer, MuxerWrapper.TrackType.AUDIO);
    }

    public void setAudioFrameListener(UAudioFrameListener listener) {
        audioFrameListener = listener;
    }

    @Override
    protected void onDecoded(ByteBuffer data, int size, long timeUs) {
        // With no listener, the buffer is encoded unchanged; timeUs already counts from the trim
        // start.
        if (audioFrameListener != null) {
            audioFrameListener.onAudioFrameAvailable(data, size, timeUs);
        }
    }
}
