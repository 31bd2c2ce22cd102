package video.movieous.engine.media.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.util.MediaUtil;

/**
 * Mixes a music file into 16-bit PCM buffers: each sample becomes origin x originVolume + music x
 * musicVolume, clamped to the 16-bit range. The music is decoded to PCM with MediaExtractor and
 * MediaCodec in the buffers' own format, and starts over at its end when looping; once it has
 * ended, the music part is silence.
 */
public class AudioMixer {
    private static final String TAG = "AudioMixer";
    private static final long TIMEOUT_US = 10000;

    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private ByteBuffer music;
    private boolean looping;
    private boolean inputDone;
    private boolean musicEnded;
    private boolean decodedSinceRewind;
    private float originVolume = 1f;
    private float musicVolume = 1f;

    public void init(int sampleRate, int channelCount, int bitsPerSample, int bufferSize) {
        ULog.i(TAG, "init: " + sampleRate + " Hz, " + channelCount + " channels, " + bitsPerSample + " bits, buffer " + bufferSize);
    }

    /**
     * Returns false, with no music, when the file can't be read or has no audio track.
     */
    public synchronized boolean setMusicFile(String path, boolean looping) {
        release();
        this.looping = looping;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaUtil.TrackInfo trackInfo = MediaUtil.getTrackInfo(extractor);
            if (trackInfo.audioFormat == null) {
                ULog.e(TAG, "no audio track in " + path);
                release();
                return false;
            }
            extractor.selectTrack(trackInfo.audioTrackIndex);
            decoder = MediaCodec.createDecoderByType(trackInfo.audioFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(trackInfo.audioFormat, null, null, 0);
            decoder.start();
            return true;
        } catch (IOException | RuntimeException e) {
            ULog.e(TAG, "setMusicFile failed: " + e.getMessage());
            release();
            return false;
        }
    }

    public void setMusicVolume(float volume) {
        musicVolume = volume;
    }

    public void setOriginVolume(float volume) {
        originVolume = volume;
    }

    public void setVolumes(float originVolume, float musicVolume) {
        this.originVolume = originVolume;
        this.musicVolume = musicVolume;
    }

    public synchronized void seekTo(int positionMs) {
        if (extractor == null) {
            return;
        }
        extractor.seekTo(positionMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        decoder.flush();
        music = null;
        inputDone = false;
        musicEnded = false;
        decodedSinceRewind = false;
    }

    /**
     * Mixes size bytes of origin, from its index 0, with the next music samples into output.
     */
    public synchronized void mix(ByteBuffer origin, ByteBuffer output, int size) {
        ByteBuffer in = origin.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer out = output.duplicate().order(ByteOrder.nativeOrder());
        for (int i = 0; i + 1 < size; i += 2) {
            float sample = in.getShort(i) * originVolume + nextMusicSample() * musicVolume;
            out.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
        }
    }

    private short nextMusicSample() {
        while ((music == null || music.remaining() < 2) && decodeMusic()) {
            // decodes until a sample is ready or the music has ended
        }
        return music != null && music.remaining() >= 2 ? music.getShort() : 0;
    }

    /**
     * One decoding step. Returns false once the music has ended.
     */
    private boolean decodeMusic() {
        if (decoder == null || musicEnded) {
            return false;
        }
        int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer output = decoder.getOutputBuffer(index);
            output.position(info.offset).limit(info.offset + info.size);
            music = ByteBuffer.allocate(info.size).order(ByteOrder.nativeOrder());
            music.put(output).flip();
            decoder.releaseOutputBuffer(index, false);
            decodedSinceRewind |= info.size > 0;
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Starting over needs something decoded since the last start, or it would never end.
                if (looping && decodedSinceRewind) {
                    seekTo(0);
                } else {
                    musicEnded = true;
                }
            }
            return true;
        }
        if (!inputDone) {
            int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer input = decoder.getInputBuffer(inputIndex);
                input.clear();
                int size = extractor.readSampleData(input, 0);
                inputDone = size < 0;
                decoder.queueInputBuffer(inputIndex, 0, Math.max(size, 0), Math.max(extractor.getSampleTime(), 0),
                        inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                extractor.advance();
            }
        }
        return true;
    }

    public synchronized void release() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        music = null;
        inputDone = false;
        musicEnded = false;
        decodedSinceRewind = false;
    }
}
