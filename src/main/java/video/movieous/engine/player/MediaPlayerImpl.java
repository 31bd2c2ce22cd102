/*
 * Adapts android.media.MediaPlayer to Player: most methods are inherited with matching signatures,
 * and the three listener setters wrap the framework callbacks so that listeners receive this
 * object as a Player.
 */
package video.movieous.engine.player;

import android.media.MediaPlayer;

public class MediaPlayerImpl extends MediaPlayer implements Player {
    @Override
    public void setPreparedListener(PreparedListener listener) {
        setOnPreparedListener(mediaPlayer -> listener.onPrepared(MediaPlayerImpl.this));
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        setOnCompletionListener(mediaPlayer -> listener.onCompletion(MediaPlayerImpl.this));
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        // The listener's boolean is passed back to MediaPlayer, where false means unhandled and
        // leads to the completion callback.
        setOnErrorListener((mediaPlayer, what, extra) -> listener.onError(MediaPlayerImpl.this, what, extra));
    }
}
