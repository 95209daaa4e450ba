package se.synenia.media.reader.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import autodispose2.ScopeProvider;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import se.synenia.media.reader.thread.EventBus;

/**
 * A fragment that gets its onEvent... events from creation to destruction; scope ends a
 * subscription at the lifecycle step that matches the one it was made in.
 */
public class BaseFragment extends Fragment {
    protected final ScopeProvider scope = AndroidLifecycleScopeProvider.from(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
