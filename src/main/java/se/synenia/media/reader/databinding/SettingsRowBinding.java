/*
 * Wraps one settings row with its label, status text and arrow. It has no inflate, because rows
 * are bound from views already inflated inside another layout.
 */
package se.synenia.media.reader.databinding;

import android.view.View;
import android.widget.TextView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/settings_row.
 */
public final class SettingsRowBinding {
    private final View rootView;
    public final TextView text;
    public final TextView status;
    public final View arrow;

    private SettingsRowBinding(View rootView) {
        this.rootView = rootView;
        text = rootView.findViewById(R.id.text);
        status = rootView.findViewById(R.id.status);
        arrow = rootView.findViewById(R.id.arrow);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Accepts any View as root, so no cast can fail. Missing children simply leave their fields
     * null.
     */
    public static SettingsRowBinding bind(View root) {
        return new SettingsRowBinding(root);
    }
}
