package unnamed;

/**
 * The user's session as the repository sees it.
 */
public interface UserManagerProvider {
   boolean isLoggedIn();
}
