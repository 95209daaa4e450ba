package unnamed;

/**
 * Names an analytics reporter that the app should build.
 */
public interface AnalyticsReporterConfiguration {
}
