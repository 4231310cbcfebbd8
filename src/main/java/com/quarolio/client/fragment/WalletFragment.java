/*
 * Shows a wallet web page inside a WebView and wires the page to the app. onCreateView takes the
 * page URL from the "bundle_wallet_url" argument, or a default. It loads that URL on first
 * creation and restores the saved WebView state on later creations, using the Bundle filled in
 * onPause. MainWebViewClient keeps same-origin http(s) links inside the view and hands other links
 * to outside apps. MainWebChromeClient answers geolocation prompts with the same origin test and
 * sends file-chooser requests to a system picker, whose result comes back through
 * onActivityResult. isWalletOriginUrl compares against mURL, so all these checks rely on
 * onCreateView having run first.
 */
package com.quarolio.client.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.common.Utility;

public class WalletFragment extends BaseFragment {

    private static final String TAG = "WalletFragment";
    private ProgressBar mProgressBar;
    private View mRootView;
    private WebView mWebView;
    /**
     * Reference URL for isWalletOriginUrl; it stays empty until onCreateView stores the argument
     * URL, without the language change applied to the first load.
     */
    private String mURL = "";
    private static SharedPreferences mUserInfoSP;
    /**
     * Pending page callbacks waiting for a file-chooser result. Each one is answered once in
     * onActivityResult and then cleared, so it is never invoked twice.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Request codes that let onActivityResult tell which pending callback a picker result belongs
     * to.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;
    private ValueCallback<Uri[]> mUploadMessage5;
    /**
     * Outlives the view while the fragment sits on the back stack. It is null on the first
     * onCreateView, which makes that call load the page fresh instead of restoring it.
     */
    private Bundle mWebViewBundle;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        // Resizing the window for the soft keyboard keeps focused form fields in the page visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (Constants.DBG) {
            Log.d(TAG, "onCreateView");
        }

        mWebView = (WebView) view.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);
        mWebView.setWebViewClient(new MainWebViewClient(mProgressBar));
        mWebView.setWebChromeClient(new MainWebChromeClient());
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Page scripts can call the exposed methods of JavaScriptInterface through the global name
        // "Android".
        mWebView.addJavascriptInterface(new JavaScriptInterface(getContext()), "Android");
        mWebView.clearCache(true);
        // Fully qualified because, inside this class, the simple name DownloadListener refers to
        // the empty nested class declared below.
        mWebView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                if (Constants.DBG) { Log.d(TAG, "Uri.parse(url): " + Uri.parse(url).toString());}
                if (Constants.DBG) { Log.d(TAG, "url: " + url);}
                // A download is not saved by a download manager: the URL is passed to
                // getBase64StringFromBlobUrl and the returned string is loaded into this same
                // WebView.
                mWebView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url));
            }
        });

        // Load page
        String url = getArguments().getString("bundle_wallet_url", "https://www.exchange.example/wallet_k/index/mainnet");
        mURL = url;
        // When the user comes back from the back stack, restoring the saved state keeps the page
        // history instead of reloading the start page.
        if (mWebViewBundle != null) {
            mWebView.restoreState(mWebViewBundle);
        } else {
            mWebView.loadUrl(Utility.updateUrlLanguage(url));
        }

        return view;
    }

    private boolean isWalletOriginUrl(String url) {
        Uri target = Uri.parse(url);
        Uri wallet = Uri.parse(mURL);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(wallet.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(wallet.getHost())
                && target.getPort() == wallet.getPort();
    }

    /**
     * This function is intended to display a simple dialog with basic messages
     * @param title show the message dialog title
     * @param message show the message in the dialog
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The confirm button has no action of its own; the AlertDialog closes itself when any
        // button is clicked.
        builder.setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing, dialog is dismissed
            }
        });

        builder.show();
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so the back key is consumed either way. With no page history left,
        // the fragment's back-stack entry is popped, returning to the screen that added it.
        if (mWebView.canGoBack()) {
            if (Constants.DBG) Log.d(TAG, "WalletFragment consumed back key => page back");
            mWebView.goBack();
            return true;
        } else {
            if (Constants.DBG) Log.d(TAG, "WalletFragment not consumed back key => no page back");
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == WalletFragment.FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // A cancelled pick, or a missing intent, delivers null so the page learns the chooser
            // has closed.
            Uri result = intent != null && resultCode == Activity.RESULT_OK ? intent.getData()
                    : null;
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == WalletFragment.FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessage5)
                return;
            // parseResult gives null on cancel. The field is cleared after delivery so a later
            // result cannot reach an already-answered callback.
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            mUploadMessage5.onReceiveValue(result);
            mUploadMessage5 = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new Bundle on every pause means onCreateView always restores the most recent page
        // state.
        mWebViewBundle = new Bundle();
        mWebView.saveState(mWebViewBundle);
        if (Constants.DBG) { Log.d(TAG, "onPause");}
    }

    /**
     * Shows the shared progress bar while a page loads and hides it when loading finishes.
     */
    private class MainWebViewClient extends WebViewClient {
        ProgressBar mProgressBar;

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            mProgressBar.setVisibility(View.GONE);
        }

        public MainWebViewClient(ProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // handling normal http/https links
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (Constants.DBG) { Log.d(TAG, "shouldOverrideUrlLoading normal http/https case: " + url);}
                if (!isWalletOriginUrl(url)) {
                    // pages outside the wallet site are opened in the browser
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // With no app to handle the link, it is only logged, and the tap has no
                        // visible effect.
                        Log.e(TAG, "No activity to open url: " + e);
                    }
                    return true;
                }
                view.clearCache(true);
                view.loadUrl(url);
                return false;
            }
            // handling other schemes and opening in another app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to open url: " + e);
                }
            } else {
                mWebView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url));
            }
            return true;
        }
    }

    private class DownloadListener {
    }

    private class MainWebChromeClient extends WebChromeClient {
        /**
         * The last argument, retain false, means the answer is not remembered, so every prompt is
         * checked against the origin again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Only the wallet site itself may use the phone's geolocation services (without
            // asking the user); other pages and frames are refused.
            callback.invoke(origin, isWalletOriginUrl(origin), false);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Only one chooser request is kept. An earlier unanswered callback receives null
            // before the new one replaces it.
            if (mUploadMessage5 != null) {
                mUploadMessage5.onReceiveValue(null);
                mUploadMessage5 = null;
            }
            mUploadMessage5 = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                WalletFragment.this.startActivityForResult(intent, WalletFragment.FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
            } catch (ActivityNotFoundException e) {
                // No activity is available to pick a file
                mUploadMessage5 = null;
                return false;
            }
            return true;
        }
    }
}
