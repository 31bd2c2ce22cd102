package video.movieous.shortvideo.util;

import java.io.File;

public class FileHelper {
    /**
     * Makes the folder that the file goes in.
     */
    public static void ensureParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
