package video.movieous;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * Host set-up that several tests share: cameras, and media files that the extractor, the metadata
 * retriever and the media player know.
 */
public final class TestHost {
    public static final String VIDEO_MIME = "video/avc";
    public static final String AUDIO_MIME = "audio/raw";

    /**
     * Camera 0 faces back, camera 1 front, as in CameraInfo's constants.
     */
    public static void addCameras(int count) {
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 1 ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /**
     * The camera that a CameraRecordManager, held in the owner's field path, has open.
     */
    public static Camera openCamera(Object owner, String... fieldPath) {
        Object target = owner;
        for (String field : fieldPath) {
            target = ReflectionHelpers.getField(target, field);
        }
        return ReflectionHelpers.getField(target, "camera");
    }

    /**
     * Preview frames, intervalMs apart on the clock.
     */
    public static void previewFrames(Camera camera, int count, long intervalMs) {
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                idle(intervalMs);
            }
            shadowOf(camera).invokePreviewCallback(new byte[1]);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A file of the given tracks, each a mime type and its bytes, with metadata for the retriever
     * and the player.
     */
    public static String addMedia(File dir, String name, int width, int height, int rotation, int durationMs, Object... tracks)
            throws IOException {
        File file = new File(dir, name);
        file.createNewFile();
        DataSource source = DataSource.toDataSource(file.getPath());
        for (int i = 0; i < tracks.length; i += 2) {
            String mime = (String) tracks[i];
            MediaFormat format = mime.startsWith("video/") ? MediaFormat.createVideoFormat(mime, width, height)
                    : MediaFormat.createAudioFormat(mime, 44100, 1);
            format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
            ShadowMediaExtractor.addTrack(source, format, (byte[]) tracks[i + 1]);
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file.getPath();
    }

    public static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (seed + i);
        }
        return data;
    }
}
