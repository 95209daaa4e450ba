package unnamed;

import android.app.Dialog;

import se.synenia.media.reader.utils.PrenlyDialogBuilder;

/**
 * Small shared helpers of the reader's model.
 */
public final class CommonSupport {
    /**
     * A dialog button that only closes the dialog.
     */
    public static final PrenlyDialogBuilder.ButtonPressedListener defaultDialogAction = Dialog::dismiss;

    private CommonSupport() {
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
