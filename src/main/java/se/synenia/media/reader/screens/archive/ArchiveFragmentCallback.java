/*
 * Adapts two ArchiveFragment callbacks to one RxJava Consumer. The kind given at construction
 * picks the static forwarder for each value: 0 sends title-selector actions, and any other kind
 * sends filter item clicks.
 */
package se.synenia.media.reader.screens.archive;

import io.reactivex.rxjava3.functions.Consumer;

public final class ArchiveFragmentCallback implements Consumer {
    public final int kind;
    public final ArchiveFragment fragment;
    @Override
    public final void accept(final Object value) {
        switch(kind) {
            case 0: ArchiveFragment.forwardOpenTitleSelector(fragment, (ArchiveViewModel.OpenTitleSelectorAction) value); break;
            default: ArchiveFragment.forwardFilterItemClicked(fragment, (Integer) value); break;
        }
    }

    public ArchiveFragmentCallback(final ArchiveFragment fragment, final int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
