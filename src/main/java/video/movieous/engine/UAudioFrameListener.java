package video.movieous.engine;

import java.nio.ByteBuffer;

/**
 * Receives each PCM buffer before it is encoded. The buffer may be changed in place.
 */
public interface UAudioFrameListener {
    void onAudioRecordFailed(int error);

    void onAudioFrameAvailable(ByteBuffer buffer, int size, long timestampUs);
}
