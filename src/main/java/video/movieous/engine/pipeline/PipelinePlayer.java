package video.movieous.engine.pipeline;

import android.net.Uri;
import android.view.Surface;

import video.movieous.engine.media.codec.SurfaceSource;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.engine.player.Player;
import video.movieous.engine.scale.ScaleHelper;

/**
 * Plays a video into the surface of a pipeline's source. While it plays, the source's frames come
 * on a frame clock; the source has the video's size as shown, with a 90 or 270 degree rotation
 * swapping width and height.
 */
public class PipelinePlayer extends ScaleHelper {
    private static final int FRAME_RATE = 20;

    private final SurfaceSource source = new SurfaceSource();

    public PipelinePlayer(Uri uri, Player.PreparedListener preparedListener, Player.CompletionListener completionListener) {
        MediaUtil.Metadata metadata = MediaUtil.getMetadata(uri.getPath());
        boolean rotated = metadata.rotation / 90 % 2 != 0;
        source.setSize(rotated ? metadata.height : metadata.width, rotated ? metadata.width : metadata.height);
        player.setCompletionListener(completedPlayer -> {
            source.stopFrameClock();
            if (completionListener != null) {
                completionListener.onCompletion(completedPlayer);
            }
        });
        open(uri, preparedListener);
        player.setSurface(new Surface(source.getSurfaceTexture()));
    }

    public SurfaceSource getSource() {
        return source;
    }

    @Override
    public void setSurfaceSize(int width, int height) {
        source.getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    @Override
    public void start() {
        super.start();
        if (isPlaying()) {
            source.startFrameClock(FRAME_RATE);
        }
    }

    @Override
    public void pause() {
        super.pause();
        source.stopFrameClock();
    }

    @Override
    public void stop() {
        source.stopFrameClock();
        super.stop();
    }

    @Override
    public void release() {
        source.release();
        super.release();
    }
}
