package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import se.synenia.media.reader.thread.EventBus;

/**
 * One entry of the start page: makes its view in create and is told when the view or the entry
 * goes away. Components that listen to events register themselves.
 */
public abstract class StartPageComponent {

    /**
     * @param keyPrefix prefix of this entry's keys in savedInstanceState
     */
    public abstract View create(Context context, ViewGroup parent, StartPageView startPageView, Bundle savedInstanceState, String keyPrefix);

    public abstract void onDestroyView();

    public abstract void onDestroyEntry();

    /**
     * The component's content is no longer valid.
     */
    public abstract void invalidate();

    public abstract void onSaveInstanceState(Bundle outState, String keyPrefix);

    public abstract void hidePlaceholder();

    public abstract boolean shouldAddToScrollView();

    public abstract void setupContent();

    protected void registerOnEventBus() {
        EventBus.getDefault().register(this);
    }

    protected void unRegisterOnEventBus() {
        EventBus.getDefault().unregister(this);
    }
}
