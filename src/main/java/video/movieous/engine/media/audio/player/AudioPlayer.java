package video.movieous.engine.media.audio.player;

import android.net.Uri;

import video.movieous.engine.scale.ScaleHelper;

/**
 * Plays a music file so that the user hears it.
 */
public class AudioPlayer extends ScaleHelper {
    public void setDataSource(String path) {
        open(Uri.parse(path), null);
    }

    public void setVolume(float volume) {
        setVolume(volume, volume);
    }
}
