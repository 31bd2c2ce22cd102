/*
 * An enum with one scale type, CENTER_INSIDE.
 */
package video.movieous.engine.core.env;

public class FitViewHelper {
    public enum ScaleType {
        CENTER_INSIDE
    }
}
