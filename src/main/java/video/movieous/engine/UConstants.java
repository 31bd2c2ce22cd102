package video.movieous.engine;

public class UConstants {
    public enum VIDEO_RECORD_SIZE_LEVEL {
        SIZE_240P, SIZE_360P, SIZE_480P, SIZE_720P, SIZE_1080P
    }

    /**
     * The landscape {width, height} of each size level, in the order of VIDEO_RECORD_SIZE_LEVEL.
     */
    public static int[][] VIDEO_ENCODE_SIZE = {
            {320, 240},
            {640, 360},
            {640, 480},
            {1280, 720},
            {1920, 1080},
    };

    public static VIDEO_RECORD_SIZE_LEVEL RECORD_SIZE_LEVEL = VIDEO_RECORD_SIZE_LEVEL.SIZE_480P;
}
