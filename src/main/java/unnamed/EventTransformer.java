package unnamed;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the event bus, user manager and analytics providers; the consumer built in apply receives
 * this instance.
 */
public final class EventTransformer<T> implements af1 {
   @NotNull
   public final EventBusProvider eventBusProvider;
   @NotNull
   public final UserManagerProvider userManagerProvider;
   @NotNull
   public final AnalyticsProvider analyticsProvider;

   @Override
   public final Object apply(xe1 upstream) {
      px3.w(upstream, "upstream");
      xe1 source = (xe1)upstream.D(new px3());
      EventTransformerConsumer consumer = new EventTransformerConsumer<>(this);
      // A null from the D call fails here with NullPointerException, before ff1 is built.
      Objects.requireNonNull(source);
      return new ff1<>(source, consumer, qf0.d, qf0.c);
   }

   public EventTransformer(@NotNull EventBusProvider eventBusProvider, @NotNull UserManagerProvider userManagerProvider, @NotNull AnalyticsProvider analyticsProvider) {
      px3.w(eventBusProvider, "eventBusProvider");
      px3.w(userManagerProvider, "userManagerProvider");
      px3.w(analyticsProvider, "analyticsProvider");
      this.eventBusProvider = eventBusProvider;
      this.userManagerProvider = userManagerProvider;
      this.analyticsProvider = analyticsProvider;
   }
}
