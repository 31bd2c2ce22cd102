package video.movieous.shortvideo;

import android.content.Context;

import video.movieous.engine.base.utils.ContextHolder;

/**
 * The library's start: init(context) must run before any facade is initialised.
 */
public class UShortVideoEnv {
    public static void init(Context context) {
        ContextHolder.setContext(context.getApplicationContext());
    }

    static void checkEnv() {
        if (ContextHolder.getContext() == null) {
            throw new IllegalStateException("UShortVideoEnv.init(context) has not been called");
        }
    }
}
