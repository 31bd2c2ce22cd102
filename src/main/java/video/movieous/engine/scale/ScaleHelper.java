package video.movieous.engine.scale;

import android.net.Uri;

import java.io.IOException;

import video.movieous.engine.base.utils.ContextHolder;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.player.MediaPlayerImpl;
import video.movieous.engine.player.Player;

/**
 * A media player on MediaPlayerImpl, through Player, that may be driven before it is prepared: a
 * start or a seek waits for prepared, and a stop prepares again so that the next start plays. It
 * may be opened again on another file. Subclasses that show a picture size it to the surface.
 */
public abstract class ScaleHelper {
    protected final Player player = new MediaPlayerImpl();
    private boolean prepared;
    private boolean startWhenPrepared;
    private boolean looping;
    private int seekWhenPreparedMs = -1;

    protected void open(Uri uri, Player.PreparedListener listener) {
        player.reset();
        player.setLooping(looping);
        prepared = false;
        player.setPreparedListener(preparedPlayer -> {
            prepared = true;
            if (seekWhenPreparedMs >= 0) {
                player.seekTo(seekWhenPreparedMs);
                seekWhenPreparedMs = -1;
            }
            if (listener != null) {
                listener.onPrepared(preparedPlayer);
            }
            if (startWhenPrepared) {
                start();
            }
        });
        try {
            player.setDataSource(ContextHolder.getContext(), uri);
            player.prepareAsync();
        } catch (IOException e) {
            ULog.e("ScaleHelper", "can not open " + uri + ": " + e.getMessage());
        }
    }

    /**
     * A player without a picture has no surface to size.
     */
    public void setSurfaceSize(int width, int height) {
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        player.setLooping(looping);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void start() {
        startWhenPrepared = !prepared;
        if (prepared) {
            player.start();
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared) {
            player.pause();
        }
    }

    public void stop() {
        startWhenPrepared = false;
        if (prepared) {
            prepared = false;
            player.stop();
            player.prepareAsync();
        }
    }

    public void release() {
        player.release();
    }

    public void seekTo(int positionMs) {
        if (prepared) {
            player.seekTo(positionMs);
        } else {
            seekWhenPreparedMs = positionMs;
        }
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }
}
