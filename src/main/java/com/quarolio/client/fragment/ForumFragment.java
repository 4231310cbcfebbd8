/*
 * Shows the forum page in an embedded WebView with a progress bar, and keeps the page and its
 * history when the view is rebuilt. onCreateView sets up the WebView. It then either restores the
 * history that onPause saved into mWebViewBundle or loads the forum URL after Utility adjusts its
 * language. ForumWebViewClient shows the bar while a page loads and hands non-web links to other
 * apps. The host sends the back key here through onBackPressed.
 */
package com.quarolio.client.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.common.Utility;

/**
 * The forum web page (Home tile, tag "tag_forum").
 */
public class ForumFragment extends BaseFragment {

    private static final String TAG = "ForumFragment";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Lives on the fragment rather than on the view, so a view created again for the same fragment
     * instance resumes the saved page instead of reloading the start URL.
     */
    private Bundle mWebViewBundle;

    public ForumFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forum, container, false);

        mWebView = (WebView) rootView.findViewById(R.id.forum_webview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.forum_progress_bar);
        mProgressBar.setVisibility(View.INVISIBLE);
        mWebView.setWebViewClient(new ForumWebViewClient());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Null only before the first onPause of this instance, so the start URL is loaded just
        // once per fragment.
        if (mWebViewBundle != null) {
            mWebView.restoreState(mWebViewBundle);
        } else {
            mWebView.loadUrl(Utility.updateUrlLanguage(Constants.URL_FORUM));
        }

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the WebView had history to step back through; false leaves the
        // back key to the caller.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // A fresh Bundle on every pause, so a later restore always gets the latest page rather
        // than an older one.
        mWebViewBundle = new Bundle();
        mWebView.saveState(mWebViewBundle);
    }

    private class ForumWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only http and https stay inside the WebView. Any other scheme, such as mailto: or
            // tel:, goes to whichever app handles ACTION_VIEW. Returning true keeps the WebView
            // from trying to load it, even when no such app exists and only a log line is written.
            if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {
                // some other protocol/app instead of http
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to open url: " + e);
                }
                return true;
            }
            if (Constants.DBG) Log.d(TAG, "shouldOverrideUrlLoading: " + url);
            return false;
        }
    }
}
