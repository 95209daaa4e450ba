package unnamed;

/**
 * The app's default analytics: Firebase.
 */
public class DefaultAnalyticsReporterConfiguration extends FirebaseReporterConfiguration {
}
