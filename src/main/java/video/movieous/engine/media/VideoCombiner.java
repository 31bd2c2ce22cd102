/*
 * Runs the whole join on one new thread named after the class, so start returns at once.
 * onCombineProcessing follows each clip with its 1-based index and the clip count, and
 * onCombineFinished comes last with the success flag and the output path, which is passed even
 * when the join failed. combine holds the writer for the run and stops it on every exit, while
 * readTracks and copyTrack each open and release an extractor per call.
 */
package video.movieous.engine.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.muxer.MuxerWrapper;
import video.movieous.engine.media.util.MediaUtil;

/**
 * Joins clips into one MP4 on a thread of its own, without re-encoding: the tracks of the first
 * clip are copied from every clip in turn, each clip's times shifted to follow the previous clip's
 * end. Each track is read by an extractor of its own.
 */
public class VideoCombiner {
    private static final String TAG = "VideoCombiner";
    /**
     * One buffer of this size is allocated per copied track and reused for every sample of it.
     */
    private static final int MAX_SAMPLE_SIZE = 1024 * 1024;

    public interface CombineListener {
        void onCombineProcessing(int index, int sum);

        void onCombineFinished(boolean isSucceed, String file);
    }

    private final List<String> paths;
    private final String outputPath;
    private final CombineListener listener;

    public VideoCombiner(List<String> paths, String outputPath, CombineListener listener) {
        this.paths = paths;
        this.outputPath = outputPath;
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            boolean success = combine();
            ULog.i(TAG, "combine finished: " + success);
            if (listener != null) {
                listener.onCombineFinished(success, outputPath);
            }
        }, TAG).start();
    }

    private boolean combine() {
        MuxerWrapper writer = null;
        try {
            // The muxer is created before any clip is read; with an empty path list paths.get(0)
            // throws, and the catch below turns that into false.
            writer = new MuxerWrapper(new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            MediaUtil.TrackInfo tracks = readTracks(paths.get(0));
            // Only the first clip's formats decide the output tracks, so a track the first clip
            // lacks is skipped for every clip.
            if (tracks.videoFormat == null && tracks.audioFormat == null) {
                throw new IOException("no track in " + paths.get(0));
            }
            // The count is set before any track is added: 2 for a first clip with video and audio,
            // 1 for a first clip with only one of them.
            writer.setTrackCount((tracks.videoFormat != null ? 1 : 0) + (tracks.audioFormat != null ? 1 : 0));
            if (tracks.videoFormat != null) {
                writer.addTrack(MuxerWrapper.TrackType.VIDEO, tracks.videoFormat);
            }
            if (tracks.audioFormat != null) {
                writer.addTrack(MuxerWrapper.TrackType.AUDIO, tracks.audioFormat);
            }
            long offsetUs = 0;
            // Example: if the first clip's video ends at 5,000,000 µs and its audio at 5,020,000
            // µs, the second clip starts at 5,020,000 µs, after the longer track of the clip
            // before it.
            for (int i = 0; i < paths.size(); i++) {
                long endUs = offsetUs;
                if (tracks.videoFormat != null) {
                    // For each clip, video is copied wholly before audio, each through an
                    // extractor of its own.
                    endUs = Math.max(endUs, copyTrack(writer, paths.get(i), MuxerWrapper.TrackType.VIDEO, offsetUs));
                }
                if (tracks.audioFormat != null) {
                    endUs = Math.max(endUs, copyTrack(writer, paths.get(i), MuxerWrapper.TrackType.AUDIO, offsetUs));
                }
                offsetUs = endUs;
                if (listener != null) {
                    listener.onCombineProcessing(i + 1, paths.size());
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            ULog.e(TAG, "combine failed: " + e.getMessage());
            return false;
        } finally {
            // The writer is stopped on success and failure alike; if creating the muxer failed, it
            // is still null and there is nothing to stop.
            if (writer != null) {
                writer.stop();
            }
        }
    }

    private static MediaUtil.TrackInfo readTracks(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // The extractor only serves to read the formats and track indexes, and is released
            // before they are used.
            return MediaUtil.getTrackInfo(extractor);
        } finally {
            extractor.release();
        }
    }

    /**
     * Copies one track of a clip at offsetUs, and returns where the clip's track ends: its
     * duration, or its last sample's time where that is later.
     */
    private static long copyTrack(MuxerWrapper writer, String path, MuxerWrapper.TrackType type, long offsetUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            MediaUtil.TrackInfo tracks = MediaUtil.getTrackInfo(extractor);
            MediaFormat format = type == MuxerWrapper.TrackType.VIDEO ? tracks.videoFormat : tracks.audioFormat;
            if (format == null) {
                // A clip that lacks a track the first clip has stops the whole join here.
                throw new IOException("no " + type + " track in " + path);
            }
            extractor.selectTrack(type == MuxerWrapper.TrackType.VIDEO ? tracks.videoTrackIndex : tracks.audioTrackIndex);
            // The end starts at the offset plus the format's duration, or at the offset alone when
            // no duration is given, and is raised to any later sample time below.
            long endUs = offsetUs + (format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0);
            ByteBuffer buffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                // Each sample keeps its place in the clip, shifted by offsetUs: a sample at 40,000
                // µs in a clip at offset 5,020,000 µs is written at 5,060,000 µs, and the
                // extractor's sync flag becomes the codec key-frame flag.
                info.set(0, size, offsetUs + extractor.getSampleTime(),
                        (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                writer.writeSampleData(type, buffer, info);
                endUs = Math.max(endUs, info.presentationTimeUs);
                // Clearing sets the position back to 0, so the next read fills the buffer from its
                // start.
                buffer.clear();
                extractor.advance();
            }
            return endUs;
        } finally {
            extractor.release();
        }
    }
}
