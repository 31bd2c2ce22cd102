/*
 * Holds recording parameters read from a UAVOptions key/value set, and falls back to built-in
 * defaults when no options are set or a key is absent. setOptions stores the options and at once
 * re-reads the size level. The width and height getters use that level to pick a row of the encode
 * size table, and they swap its two columns by screen orientation. Every getter goes through
 * getInt or getString, which return the default while options is null.
 */
package video.movieous.shortvideo.base;

import android.content.res.Configuration;
import android.media.AudioFormat;
import android.text.TextUtils;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UConstants;
import video.movieous.engine.base.utils.ContextHolder;
import video.movieous.engine.base.utils.PathUtils;
import video.movieous.shortvideo.util.FileHelper;

/**
 * 拍摄配置
 */
public class RecordConfig {
    /**
     * May stay null, in which case every getter returns its default.
     */
    private UAVOptions options;
    /**
     * Its ordinal selects the row of VIDEO_ENCODE_SIZE used for the width and height.
     */
    private UConstants.VIDEO_RECORD_SIZE_LEVEL sizeLevel = UConstants.RECORD_SIZE_LEVEL;
    /**
     * 暂时无使用
     */
    private long timeoutMs = 15 * 1000L;

    public void setOptions(UAVOptions options) {
        this.options = options;
        // Re-read here so the width and height follow the new options; an absent key keeps the
        // current level.
        sizeLevel = readSizeLevel();
    }

    public UAVOptions getOptions() {
        return options;
    }

    public UConstants.VIDEO_RECORD_SIZE_LEVEL readSizeLevel() {
        int index = getInt("record-size-level", sizeLevel.ordinal());
        // The stored integer indexes values() directly, so a number outside its range throws
        // ArrayIndexOutOfBoundsException.
        sizeLevel = UConstants.VIDEO_RECORD_SIZE_LEVEL.values()[index];
        return sizeLevel;
    }

    public int getVideoWidth() {
        boolean portrait = ContextHolder.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // In portrait the row's second column is the width: a row of {1280, 720} gives width 720
        // and height 1280.
        return getInt("video-width", portrait ? UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][1] : UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][0]);
    }

    public int getVideoHeight() {
        boolean portrait = ContextHolder.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return getInt("video-height", portrait ? UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][0] : UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][1]);
    }

    public int getVideoFps() {
        return getInt("video-fps", 20);
    }

    public int getVideoBitrate() {
        return getInt("video-bitrate", 1000000);
    }

    public int getVideoKeyframeInterval() {
        return getInt("video-keyframe-interval", 1);
    }

    public int getAudioSampleRate() {
        return getInt("audio-sample-rate", 44100);
    }

    public int getAudioChannelConfig() {
        return getInt("audio-channel-config", AudioFormat.CHANNEL_IN_MONO);
    }

    /**
     * Any mask other than stereo, unknown ones included, counts as one channel.
     */
    public int getAudioChannelCount() {
        int config = getAudioChannelConfig();
        switch (config) {
            case AudioFormat.CHANNEL_IN_STEREO:
                return 2;
            case AudioFormat.CHANNEL_IN_MONO:
            default:
                return 1;
        }
    }

    public String getOutputPath() {
        String path = getString("cache-dir", null);
        if (!TextUtils.isEmpty(path)) {
            // A file name is appended only so that the cache directory itself gets created;
            // cache-dir is joined without a separator, so it must end with one.
            FileHelper.ensureParentDir(path + "1.mp4");
            // Includes the current milliseconds, so each call returns a new file name.
            return path + "movieous_rececord_" + System.currentTimeMillis() + ".mp4";
        }
        // Used when cache-dir is absent or empty.
        return PathUtils.getDefaultOutputPath();
    }

    private int getInt(String key, int defaultValue) {
        if (options == null) {
            return defaultValue;
        } else {
            return options.optInt(key, defaultValue);
        }
    }

    private String getString(String key, String defaultValue) {
        if (options == null) {
            return defaultValue;
        } else {
            return options.optString(key, defaultValue);
        }
    }
}
