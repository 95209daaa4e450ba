/*
 * Singleton hook whose only method returns null for every repository, so PushMessagesDispatcher
 * treats the custom provider as absent and sends all push work to the Prenly provider.
 */
package se.synenia.media.reader.pushmessages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.Repository;

public final class CustomPushProviderFactory {
    
    @NotNull
    public static final CustomPushProviderFactory INSTANCE = new CustomPushProviderFactory();
    
    private CustomPushProviderFactory() {
    
    }
    
    @Nullable
    public final PushMessagesProvider getCustomPushMessagesProvider(@NotNull Repository repository) {
        return null;
    }
}
