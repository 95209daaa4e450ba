package unnamed;

/**
 * Asks for a reporter that sends events to Firebase Analytics.
 */
public class FirebaseReporterConfiguration implements AnalyticsReporterConfiguration {
}
