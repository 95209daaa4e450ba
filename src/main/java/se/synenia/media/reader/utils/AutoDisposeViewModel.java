/*
 * Gives a view model its own two-state lifecycle for AutoDispose. A BehaviorSubject starts at
 * CREATED and moves to CLEARED in onCleared. The corresponding-events function tells AutoDispose
 * that anything bound while CREATED ends at CLEARED, so bound streams are disposed when the view
 * model is cleared.
 */
package se.synenia.media.reader.utils;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import autodispose2.lifecycle.CorrespondingEventsFunction;
import autodispose2.lifecycle.LifecycleEndedException;
import autodispose2.lifecycle.LifecycleScopeProvider;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * A view model that is an AutoDispose scope: what is bound to it is disposed when it is cleared.
 */
public abstract class AutoDisposeViewModel extends AndroidViewModel implements LifecycleScopeProvider<AutoDisposeViewModel.Event> {
    public enum Event {
        CREATED,
        CLEARED
    }

    /**
     * Binding after clearing throws LifecycleEndedException here, so AutoDispose refuses to start
     * a stream on a finished scope.
     */
    private static final CorrespondingEventsFunction<Event> CORRESPONDING_EVENTS = event -> {
        if (event == Event.CREATED) return Event.CLEARED;
        throw new LifecycleEndedException("The view model is cleared");
    };

    private final BehaviorSubject<Event> lifecycle = BehaviorSubject.createDefault(Event.CREATED);

    public AutoDisposeViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public Observable<Event> lifecycle() {
        // hide() keeps callers from pushing events into the subject.
        return lifecycle.hide();
    }

    @Override
    public CorrespondingEventsFunction<Event> correspondingEvents() {
        return CORRESPONDING_EVENTS;
    }

    @Override
    public Event peekLifecycle() {
        return lifecycle.getValue();
    }

    @Override
    protected void onCleared() {
        // Emitted before super.onCleared(), so streams bound to this scope are disposed before the
        // base class's clearing runs.
        lifecycle.onNext(Event.CLEARED);
        super.onCleared();
    }
}
