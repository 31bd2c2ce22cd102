package video.movieous.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Recording and export options by key, such as "video-width" or "cache-dir". A missing key, or a
 * value of another type, reads as the given default.
 */
public class UAVOptions {
    private final Map<String, Object> values = new HashMap<>();

    public UAVOptions setInteger(String key, int value) {
        values.put(key, value);
        return this;
    }

    public UAVOptions setString(String key, String value) {
        values.put(key, value);
        return this;
    }

    public int optInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public String optString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }
}
