package unnamed;

/**
 * Failures of the repository that the app reports.
 */
public interface AnalyticsProvider {
   void apiTokenInvalid();

   void purchaseResourceIdNotValid(int responseCode);

   void purchaseProductNotFound(int responseCode);
}
