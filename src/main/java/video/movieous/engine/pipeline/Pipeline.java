/*
 * Chained setters only store their values. Nothing reaches a player or a saver until buildPlayer,
 * createInput or save reads them. Playback puts the URI, both listeners and looping into a new
 * PipelinePlayer, and createInput hands its SurfaceSource onward. Saving passes the URI's path,
 * the trim, options, background color, listeners, output buffer and filters, in the order they
 * were added. cancel reaches only the saver made by the latest save.
 */
package video.movieous.engine.pipeline;

import android.content.Context;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.PipelineFactory;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.core.Filter;
import video.movieous.engine.export.OffscreenVideoSaver;
import video.movieous.engine.media.codec.SurfaceSource;
import video.movieous.engine.player.Player;
import video.movieous.engine.view.UTextureView;

/**
 * A pipeline from a media file. Played, its source is a PipelinePlayer; saved, every call is
 * handed on to an OffscreenVideoSaver, built at save() so that each setting is in place before its
 * renderer is.
 */
public class Pipeline extends PipelineFactory.PipelineBuilder {
    private final Uri uri;
    private boolean looping;
    private Player.PreparedListener preparedListener;
    private Player.CompletionListener completionListener;
    /**
     * Stays null until buildPlayer or createInput; createInput returns the source of this player.
     */
    private PipelinePlayer player;

    private UMediaTrimTime trimTime;
    private UAVOptions options;
    private UVideoSaveListener saveListener;
    private OffscreenVideoSaver.FrameTimeListener frameTimeListener;
    private UAudioFrameListener audioFrameListener;
    private UVideoFrameListener videoFrameListener;
    /**
     * Kept in the order added; a filter added after a save reaches only later saves.
     */
    private final List<Filter> filters = new ArrayList<>();
    private OffscreenVideoSaver saver;

    public Pipeline(Uri uri) {
        super(null);
        this.uri = uri;
    }

    public Pipeline setOnPreparedListener(Player.PreparedListener listener) {
        preparedListener = listener;
        return this;
    }

    public Pipeline setOnCompletionListener(Player.CompletionListener listener) {
        completionListener = listener;
        return this;
    }

    public Pipeline setLooping(boolean looping) {
        this.looping = looping;
        return this;
    }

    @Override
    public Pipeline setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        return this;
    }

    /**
     * Each call makes a new player and replaces the stored one; looping is read here, so a later
     * setLooping does not reach this player.
     */
    public PipelinePlayer buildPlayer(UTextureView view) {
        player = new PipelinePlayer(uri, preparedListener, completionListener);
        player.setLooping(looping);
        return player;
    }

    /**
     * The builder of the renderer that shows this pipeline's player. The stand-in renderer needs no
     * context, and nothing is recorded without an output file.
     */
    public PipelineFactory.PipelineBuilder newRenderBuilder(Context context, boolean withVideo, boolean withAudio) {
        return this;
    }

    /**
     * The player's source. Without a player built for a view, one is built here and started.
     */
    @Override
    public SurfaceSource createInput(UTextureView view) {
        // Only a call with no player yet builds one and starts it; later calls return that same
        // source.
        if (player == null) {
            buildPlayer(view).start();
        }
        return player.getSource();
    }

    public Pipeline setTrimTime(UMediaTrimTime trimTime) {
        this.trimTime = trimTime;
        return this;
    }

    public Pipeline setOptions(UAVOptions options) {
        this.options = options;
        return this;
    }

    public Pipeline setVideoSaveListener(UVideoSaveListener listener) {
        saveListener = listener;
        return this;
    }

    public Pipeline setFrameTimeListener(OffscreenVideoSaver.FrameTimeListener listener) {
        frameTimeListener = listener;
        return this;
    }

    public Pipeline setAudioFrameListener(UAudioFrameListener listener) {
        audioFrameListener = listener;
        return this;
    }

    public Pipeline setVideoFrameListener(UVideoFrameListener listener) {
        videoFrameListener = listener;
        return this;
    }

    public Pipeline addFilter(Filter filter) {
        filters.add(filter);
        return this;
    }

    /**
     * Each call builds a fresh saver and replaces the last, so settings changed between saves
     * apply only to the next one; backgroundColor is the field that setBackgroundColor sets in the
     * superclass.
     */
    public void save(String outputPath, ByteBuffer outputBuffer) {
        saver = new OffscreenVideoSaver(uri.getPath())
                .setFrameTimeListener(frameTimeListener)
                .setOptions(options)
                .setBackgroundColor(backgroundColor)
                .setTrimTime(trimTime)
                .setSaveListener(saveListener)
                .setVideoFrameListener(videoFrameListener)
                .setAudioFrameListener(audioFrameListener)
                .setDataBuffer(outputBuffer);
        for (Filter filter : filters) {
            saver.addFilter(filter);
        }
        saver.save(outputPath);
    }

    /**
     * Does nothing before the first save.
     */
    public void cancel() {
        if (saver != null) {
            saver.cancel();
        }
    }
}
