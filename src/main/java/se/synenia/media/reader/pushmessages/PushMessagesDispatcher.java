/*
 * Fans each push event out to two providers: the Prenly provider, which always exists, and an
 * optional custom provider from CustomPushProviderFactory, which is called only when non-null.
 * Both are created lazily on first use from the shared repository. For lifecycle, token and
 * registration calls, Prenly goes first. For incoming messages, the custom provider goes first and
 * Prenly acts only when it declines. Startup also subscribes once to the repository's user info
 * stream and forwards each update to both providers.
 */
package se.synenia.media.reader.pushmessages;

import android.app.Application;
import android.content.Context;

import java.util.Set;

import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.functions.Functions;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.Repository;
import se.synenia.domain.model.UserWithLoginStatus;
import se.synenia.media.reader.service.NotificationUtils;

public final class PushMessagesDispatcher {
    
    @NotNull
    private final Repository repository;
    
    @NotNull
    private final Lazy prenlyPushProvider = LazyKt.lazy(new Function0<PrenlyPushMessagesProvider>() {
        @NotNull
        public final PrenlyPushMessagesProvider invoke() {
            return new PrenlyPushMessagesProvider(PushMessagesDispatcher.this.repository);
        }
    });
    
    @NotNull
    private final Lazy customPushMessageProvider = LazyKt.lazy(new Function0<PushMessagesProvider>() {
        @Nullable
        public final PushMessagesProvider invoke() {
            return CustomPushProviderFactory.INSTANCE.getCustomPushMessagesProvider(PushMessagesDispatcher.this.repository);
        }
    });
    
    /**
     * Non-null once watchUserInfoUpdated has subscribed; it prevents a second subscription if init
     * runs again.
     */
    private Disposable userInfoUpdateSubscription;
    
    private final PushMessagesProvider getCustomPushMessageProvider() {
        return (PushMessagesProvider) this.customPushMessageProvider.getValue();
    }
    
    private final PushMessagesProvider getPrenlyPushProvider() {
        return (PushMessagesProvider) this.prenlyPushProvider.getValue();
    }
    
    public PushMessagesDispatcher(@NotNull Repository repository) {
        this.repository = repository;
    }
    
    public final void onApplicationOnCreateInit(@NotNull Application applicationContext) {
        NotificationUtils.createNotificationsChannelIfNecessary(applicationContext);
        getPrenlyPushProvider().onApplicationOnCreateInit(applicationContext);
        PushMessagesProvider provider = getCustomPushMessageProvider();
        if (provider != null) {
            provider.onApplicationOnCreateInit(applicationContext);
        }
        // Subscribing last means that any update, even one emitted immediately, reaches providers
        // that have already run their init hook.
        this.watchUserInfoUpdated();
    }
    
    public final void onFirebaseTokenChanged(@NotNull String instanceId) {
        getPrenlyPushProvider().onFirebaseTokenChanged(instanceId);
        PushMessagesProvider provider = getCustomPushMessageProvider();
        if (provider != null) {
            provider.onFirebaseTokenChanged(instanceId);
        }
    }
    
    public final boolean onMessageReceived(@NotNull Context context, @NotNull RemoteMessage remoteMessage) {
        PushMessagesProvider provider = getCustomPushMessageProvider();
        // A false result, or no custom provider at all, hands the message to Prenly; a true result
        // means Prenly never sees it.
        boolean handled = provider != null ? provider.onMessageReceived(context, remoteMessage) : false;
        if (!handled) {
            getPrenlyPushProvider().onMessageReceived(context, remoteMessage);
        }
        // Always reports the message as handled, whatever either provider returned; Prenly's own
        // result is discarded.
        return true;
    }
    
    public final void registerForPushMessages() {
        getPrenlyPushProvider().registerForPushMessages();
        PushMessagesProvider provider = getCustomPushMessageProvider();
        if (provider != null) {
            provider.registerForPushMessages();
        }
    }
    
    public final void registerForSilentPushes(@NotNull Set<Integer> titleIds) {
        getPrenlyPushProvider().registerForSilentPushes(titleIds);
        PushMessagesProvider provider = getCustomPushMessageProvider();
        if (provider != null) {
            provider.registerForSilentPushes(titleIds);
        }
    }
    
    public final void unRegisterForPushMessages() {
        getPrenlyPushProvider().unRegisterForPushMessages();
        PushMessagesProvider provider = getCustomPushMessageProvider();
        if (provider != null) {
            provider.unRegisterForPushMessages();
        }
    }
    
    public final void unRegisterFromSilentPushes() {
        getPrenlyPushProvider().unRegisterFromSilentPushes();
        PushMessagesProvider provider = getCustomPushMessageProvider();
        if (provider != null) {
            provider.unRegisterFromSilentPushes();
        }
    }
    
    private void watchUserInfoUpdated() {
        if (this.userInfoUpdateSubscription == null) {
            Consumer onNext = new Consumer() {
                @Override
                public void accept(Object o) {
                    // RxJava calls this untyped overload of the raw Consumer; it casts each item
                    // to UserWithLoginStatus and forwards it to the typed overload below.
                    accept((UserWithLoginStatus) o);
                }

                public final void accept(@NotNull UserWithLoginStatus userInfo) {
                    PushMessagesDispatcher.this.getPrenlyPushProvider().onUserInfoUpdated(userInfo);
                    PushMessagesProvider provider = PushMessagesDispatcher.this.getCustomPushMessageProvider();
                    if (provider != null) {
                        provider.onUserInfoUpdated(userInfo);
                    }
                }
            };
            // The returned Disposable is stored only so that the null check above can tell whether
            // a subscription already exists.
            userInfoUpdateSubscription = repository.observeUserInfo().subscribe(onNext, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION);
        }
        
    }
}
