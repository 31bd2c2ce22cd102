package video.movieous.engine.base.utils;

import android.content.Context;

/**
 * Holds the application context that UShortVideoEnv.init was given.
 */
public class ContextHolder {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
