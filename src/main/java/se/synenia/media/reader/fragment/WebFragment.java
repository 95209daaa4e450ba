/*
 * Shows a URL as a full-screen WebView with JavaScript on. The headers sent with the request are
 * built from the user manager and a stored list of header entries.
 */
package se.synenia.media.reader.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.CustomTabUtil;

/**
 * A web page as a tab (the app config's custom page), sent with the extra headers it names;
 * links open within it.
 */
public class WebFragment extends Fragment {
    private static final String ARG_HEADERS = "extra_http_headers";
    private static final String ARG_URL = "url";

    public static WebFragment newInstance(List<String> extraHttpHeaders, String url) {
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because Bundle stores only that type; a null list
        // throws here.
        args.putStringArrayList(ARG_HEADERS, new ArrayList<>(extraHttpHeaders));
        args.putString(ARG_URL, url);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // The headers are rebuilt each time the view is created, so they reflect the user's state
        // at that moment.
        webView.loadUrl(requireArguments().getString(ARG_URL),
                CustomTabUtil.INSTANCE.createHeaders(UserManager.INSTANCE, requireArguments().getStringArrayList(ARG_HEADERS)));
        return webView;
    }
}
