package video.movieous.engine.base.auth;

/**
 * Stand-in for the licence service. It always refuses, and nothing can change that.
 */
public class AuthManager {
    private static final AuthManager INSTANCE = new AuthManager();

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    public boolean isAuthorized() {
        return false;
    }
}
