/*
 * Looks at each server call result and reports two failures. An unreachable server posts a
 * no-connection event. A refused token (401 or 403, as DataResultConverter sorts them) goes to
 * analytics, but only while a user is logged in.
 */
package unnamed;

import io.reactivex.rxjava3.functions.Consumer;

import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.net.DataResult;

/**
 * Tells the app of failed server calls: no connection, or a token the server refused.
 */
public final class EventTransformerConsumer<T> implements Consumer<DataResult<T>> {
   private final EventTransformer<T> transformer;

   public EventTransformerConsumer(EventTransformer<T> transformer) {
      this.transformer = transformer;
   }

   @Override
   public void accept(DataResult<T> result) {
      // A successful result has no error, so it matches neither check and nothing is posted.
      if (result.error instanceof HttpError.ServerUnreachableError) {
         transformer.eventBusProvider.postNoInternetConnectionAutoDetermine();
      } else if (result.error instanceof HttpError.AccessDeniedError && transformer.userManagerProvider.isLoggedIn()) {
         transformer.analyticsProvider.apiTokenInvalid();
      }
   }
}
