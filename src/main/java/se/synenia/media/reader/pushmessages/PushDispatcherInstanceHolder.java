/*
 * Holds one process-wide PushMessagesDispatcher, created on first request using double-checked
 * locking. The volatile read skips the lock once the instance exists. The second check inside the
 * lock stops two racing threads from each creating one.
 */
package se.synenia.media.reader.pushmessages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.Repository;

public final class PushDispatcherInstanceHolder {
    @Nullable
    private static volatile PushMessagesDispatcher INSTANCE;
    @NotNull
    public static final Companion Companion = new Companion();
    
    public static final class Companion {
        @NotNull
        public final PushMessagesDispatcher pushMessagesDispatcher(@NotNull Repository repository) {
            PushMessagesDispatcher dispatcher = PushDispatcherInstanceHolder.INSTANCE;
            if (dispatcher == null) {
                synchronized (this) {
                    dispatcher = PushDispatcherInstanceHolder.INSTANCE;
                    if (dispatcher == null) {
                        dispatcher = new PushMessagesDispatcher(repository);
                        PushDispatcherInstanceHolder.INSTANCE = dispatcher;
                    }
                }
            }
            return dispatcher;
        }
        
        private Companion() {
        }
    }
}
