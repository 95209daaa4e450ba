package se.synenia.media.reader.base.ui.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.net.URL;

import se.synenia.media.reader.R;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;

/**
 * A dialog over the activity with the view its subclass makes, its texts in the app's font.
 */
public abstract class ModalDialog extends DialogFragment {
    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    public abstract String getDialogTag();

    /**
     * Shows the text as HTML (links clickable where the view has a link movement method); no text
     * hides the view.
     */
    public static void setTextViewHtmlText(TextView textView, @Nullable String html) {
        textView.setVisibility(TextUtils.isEmpty(html) ? View.GONE : View.VISIBLE);
        textView.setText(html == null ? null : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    public String wrapUrl(URL url, String linkText) {
        return "<a href=\"" + url + "\">" + linkText + "</a>";
    }

    /**
     * Sets the regular app font on every text and button of the dialog.
     */
    public void setTextViewFontDefault(@NonNull View dialog) {
        setFont(dialog, Font.LATO.getTypeface(requireContext(), FontWeight.REGULAR));
    }

    private static void setFont(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setFont(((ViewGroup) view).getChildAt(i), typeface);
            }
        }
    }

    public void initializeCloseButton(View dialog) {
        dialog.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getDialogTag());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View dialog = createView(inflater, container);
        setTextViewFontDefault(dialog);
        return dialog;
    }
}
