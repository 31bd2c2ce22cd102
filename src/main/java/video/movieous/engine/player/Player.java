/*
 * Playback contract whose methods match the signatures of android.media.MediaPlayer, so
 * MediaPlayerImpl satisfies most of it by inheritance. The listener interfaces pass back the
 * Player instead of a framework object. Call order follows MediaPlayer's states: set a data
 * source, prepareAsync, wait for onPrepared, then start.
 */
package video.movieous.engine.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

public interface Player {
    void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    /**
     * The position is in milliseconds, as in MediaPlayer.seekTo.
     */
    void seekTo(int position);

    int getCurrentPosition();

    void release();

    void reset();

    void setLooping(boolean looping);

    void setVolume(float left, float right);

    void setPreparedListener(PreparedListener listener);

    void setCompletionListener(CompletionListener listener);

    void setErrorListener(ErrorListener listener);

    void setSurface(Surface surface);

    interface PreparedListener {
        void onPrepared(Player player);
    }

    interface CompletionListener {
        void onCompletion(Player player);
    }

    interface ErrorListener {
        /**
         * Returning true marks the error as handled; false lets MediaPlayer go on to call the
         * completion listener.
         */
        boolean onError(Player player, int what, int extra);
    }
}
