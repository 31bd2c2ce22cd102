package video.movieous.engine.base.utils;

import java.io.File;

public class PathUtils {
    /**
     * A new file name, stamped with the current millisecond, in the app's files folder.
     */
    public static String getDefaultOutputPath() {
        File dir = new File(ContextHolder.getContext().getFilesDir(), "movieous");
        dir.mkdirs();
        return new File(dir, "movieous_record_" + System.currentTimeMillis() + ".mp4").getPath();
    }
}
