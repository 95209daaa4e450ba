/*
 * Turns a stream of values into a stream of DataResult values by converting the upstream with
 * DataResultConverter. It then runs an EventTransformerConsumer on each emitted result as a side
 * effect. The three providers are kept for that consumer, which is handed this transformer.
 */
package unnamed;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import se.synenia.domain.model.net.DataResult;

public final class EventTransformer<T> implements ObservableTransformer<T, DataResult<T>> {
   @NotNull
   public final EventBusProvider eventBusProvider;
   @NotNull
   public final UserManagerProvider userManagerProvider;
   @NotNull
   public final AnalyticsProvider analyticsProvider;

   @Override
   public final ObservableSource<DataResult<T>> apply(Observable<T> upstream) {
      Intrinsics.checkNotNullParameter(upstream, "upstream");
      // doOnNext does not change the items; the consumer sees each DataResult just before it moves
      // downstream.
      return upstream.to(new DataResultConverter<>()).doOnNext(new EventTransformerConsumer<>(this));
   }

   public EventTransformer(@NotNull EventBusProvider eventBusProvider, @NotNull UserManagerProvider userManagerProvider, @NotNull AnalyticsProvider analyticsProvider) {
      // Each provider is checked for null before it is stored, so a null argument throws here
      // rather than later inside the consumer.
      Intrinsics.checkNotNullParameter(eventBusProvider, "eventBusProvider");
      Intrinsics.checkNotNullParameter(userManagerProvider, "userManagerProvider");
      Intrinsics.checkNotNullParameter(analyticsProvider, "analyticsProvider");
      this.eventBusProvider = eventBusProvider;
      this.userManagerProvider = userManagerProvider;
      this.analyticsProvider = analyticsProvider;
   }
}
