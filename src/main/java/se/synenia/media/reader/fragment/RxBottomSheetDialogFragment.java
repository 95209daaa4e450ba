package se.synenia.media.reader.fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import autodispose2.ScopeProvider;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

/**
 * A bottom sheet whose scope ends a subscription at the lifecycle step that matches the one it
 * was made in.
 */
public class RxBottomSheetDialogFragment extends BottomSheetDialogFragment {
    protected final ScopeProvider scope = AndroidLifecycleScopeProvider.from(this);
}
