/*
 * Shows in a WebView, with JavaScript on, the URL passed as the WEBURL argument.
 */
package com.valteza.gansu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads the page named by the WEBURL argument.
 */
public class NoticeWebFragment extends Fragment {
    /**
     * Argument key for the URL to load.
     */
    public static final String WEBURL = "webUrl";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // JavaScript is enabled for every page loaded in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        // links stay in this screen
        webView.setWebViewClient(new WebViewClient());
        // Without arguments the WebView stays blank.
        if (getArguments() != null) {
            webView.loadUrl(getArguments().getString(WEBURL));
        }
        return webView;
    }
}
