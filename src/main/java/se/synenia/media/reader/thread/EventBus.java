package se.synenia.media.reader.thread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * The app's event bus. A subscriber's public one-parameter methods named onEvent,
 * onEventMainThread, onEventBackgroundThread and onEventAsync receive each posted event that is an
 * instance of the parameter type: onEvent in the posting thread; onEventMainThread on the main
 * thread (at once when posted there, else queued on the main looper); onEventBackgroundThread off
 * the main thread (in the posting thread unless that is the main one); onEventAsync always in a
 * pool thread. Queued deliveries are dropped once the subscriber is unregistered. A sticky event is
 * kept, one per class, until removed, and is also handed to each subscriber that registers later.
 */
public final class EventBus {
    private static final EventBus defaultInstance = new EventBus();

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    private static final class Subscription {
        final Object subscriber;
        final Method method;
        final Class<?> eventType;
        volatile boolean active = true;

        Subscription(Object subscriber, Method method) {
            this.subscriber = subscriber;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
        }
    }

    public static EventBus getDefault() {
        return defaultInstance;
    }

    /**
     * Registering a subscriber twice changes nothing; one without handlers is accepted.
     */
    public synchronized void register(Object subscriber) {
        if (isRegistered(subscriber)) {
            return;
        }
        for (Method method : subscriber.getClass().getMethods()) {
            if (isHandler(method)) {
                method.setAccessible(true);
                Subscription subscription = new Subscription(subscriber, method);
                subscriptions.add(subscription);
                for (Object sticky : stickyEvents.values()) {
                    deliver(subscription, sticky);
                }
            }
        }
    }

    private static boolean isHandler(Method method) {
        switch (method.getName()) {
            case "onEvent":
            case "onEventMainThread":
            case "onEventBackgroundThread":
            case "onEventAsync":
                return method.getParameterTypes().length == 1 && !method.isBridge()
                        && !Modifier.isStatic(method.getModifiers());
            default:
                return false;
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (Subscription subscription : subscriptions) {
            if (subscription.subscriber == subscriber) {
                subscription.active = false;
                subscriptions.remove(subscription);
            }
        }
    }

    public boolean isRegistered(Object subscriber) {
        for (Subscription subscription : subscriptions) {
            if (subscription.subscriber == subscriber) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSubscriberForEvent(Class<?> eventClass) {
        for (Subscription subscription : subscriptions) {
            if (subscription.eventType.isAssignableFrom(eventClass)) {
                return true;
            }
        }
        return false;
    }

    public void post(Object event) {
        for (Subscription subscription : subscriptions) {
            deliver(subscription, event);
        }
    }

    public void postSticky(Object event) {
        stickyEvents.put(event.getClass(), event);
        post(event);
    }

    public boolean removeStickyEvent(Object event) {
        return stickyEvents.remove(event.getClass(), event);
    }

    private static void deliver(Subscription subscription, Object event) {
        if (!subscription.eventType.isInstance(event)) {
            return;
        }
        Runnable invocation = () -> invoke(subscription, event);
        switch (subscription.method.getName()) {
            case "onEventMainThread":
                if (Dispatch.isMainThread()) {
                    invocation.run();
                } else {
                    Dispatch.async.main(invocation);
                }
                break;
            case "onEventBackgroundThread":
                if (Dispatch.isMainThread()) {
                    Dispatch.async.bg(invocation);
                } else {
                    invocation.run();
                }
                break;
            case "onEventAsync":
                Dispatch.async.bg(invocation);
                break;
            default:
                invocation.run();
        }
    }

    /**
     * A handler's exception is logged, not passed on to the poster.
     */
    private static void invoke(Subscription subscription, Object event) {
        if (!subscription.active) {
            return;
        }
        try {
            subscription.method.invoke(subscription.subscriber, event);
        } catch (InvocationTargetException e) {
            Timber.e(e.getCause(), "%s failed on %s", subscription.method, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
