/*
 * Hosts one WebView that shows a web platform page, with JavaScript, DOM storage and a script
 * bridge enabled, and hands page-triggered downloads to the system DownloadManager. The web view
 * client shows the progress bar while a page loads and sends links with other schemes to other
 * apps. The chrome client opens the system file picker, and onActivityResult passes the picked
 * files back to the page. WebView state is saved into mWebViewBundle on every pause and restored
 * when the view is rebuilt, so the start page loads only while no saved state exists. Back presses
 * step through page history before the host handles them.
 */
package com.quarolio.client.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.common.Utility;

public class BusinessPlatformFragment extends BaseFragment {

    private static final String TAG = "BPFragment";

    /**
     * Request codes that let onActivityResult tell picker results apart; onShowFileChooser uses
     * the 5174 code.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;

    private static SharedPreferences mUserInfoSP;


    private View mRootView;

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Holds the WebView's saved history for as long as this fragment object lives; onPause fills
     * it and onCreateView reads it.
     */
    private Bundle mWebViewBundle;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser, or null while no picker is open; it is answered
     * once, either when a newer request replaces it or in onActivityResult.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
    private String mURL = "";

    public BusinessPlatformFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_business_platform, container, false);

        // Resizes the window when the soft keyboard opens, so page input fields stay in view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);          //android:windowSoftInputMode="adjustResize"
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if(Constants.DBG){
            Log.d(TAG,"onCreateView");
        }

        mWebView = (WebView) rootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Stays hidden until the first onPageStarted makes it visible.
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

        // Exposes a JavaScriptInterface object to page scripts as the global "Android", so scripts
        // can call into the app.
        mWebView.addJavascriptInterface(new JavaScriptInterface(getContext()), "Android");

        // Clears the cache, including files on disk, before the first load so the page is fetched
        // fresh.
        mWebView.clearCache(true);

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));
                // Sends the WebView's cookies for this URL and its user agent, so the server sees
                // the same session that the page had.
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                request.allowScanningByMediaScanner();
                // guessFileName takes the name from Content-Disposition and falls back to the URL
                // path and mime type; for example, "attachment; filename=report.pdf" gives
                // report.pdf.
                String fileName = URLUtil.guessFileName(url, contentDisposition,
                        mimetype);
                if(Constants.DBG)Log.d(TAG,"fileName:{} " + fileName);
                // Saves the file to the public Downloads directory, and the notification stays
                // after the download completes.
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager manager = (DownloadManager) getActivity()
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue returns at once; the id is only logged, so nothing here tracks when the
                // download finishes.
                long downloadId = manager.enqueue(request);
                if(Constants.DBG)Log.d(TAG, "downloadId:{} " + downloadId);
            }
        });


        // State saved in onPause brings back the earlier history instead of reloading the start
        // page.
        if (mWebViewBundle != null) {
            mWebView.restoreState(mWebViewBundle);
        } else {
            mWebView.loadUrl(Utility.updateUrlLanguage("https://www.ioex.vip"));
        }

        return rootView;
    }


    /**
     * Shows an alert with one button; its listener is empty, so the button only closes the dialog.
     */
    private void showMessageDialog(String title, String message) {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(title);

        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(getResources().getString(R.string.btn_confirm),

                new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                    }

                });

        alertDialog.show();
    }


    /**
     * Returns true when it used the back press to go back in WebView history, and false so the
     * caller can handle it instead.
     */
    @Override
    public boolean onBackPressed() {
        if (mWebView.canGoBack()) {
            if(Constants.DBG)Log.d(TAG, "BusinessPlatformFragment consumed back key => page back");
            mWebView.goBack();
            return true;
        } else {
            if(Constants.DBG)Log.d(TAG, "BusinessPlatformFragment not consumed back key => no page back");
            return false;
        }
    }


    private class MainWebViewClient extends WebViewClient {

        ProgressBar mProgressBar;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs on every page start, so a chain of redirects may show the bar several times
            // before onPageFinished hides it.
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            mProgressBar.setVisibility(View.GONE);
        }

        public MainWebViewClient(ProgressBar pb) {
            mProgressBar = pb;
        }

        /**
         * Links with other schemes, such as mailto: or tel:, go out as an ACTION_VIEW intent, and
         * returning true keeps the WebView from loading them. If no app handles the scheme, the
         * failure is only logged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {
                // some other protocol/app instead of http
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to open url: " + e);
                }
                return true;
            } else {
                if(Constants.DBG){
                    Log.d(TAG,"shouldOverrideUrlLoading normal http/https case");
                }
                view.clearCache(true);
                view.loadUrl(url);
                return false;
            }
        }
    }

    private class MainWebChromeClient extends WebChromeClient {


        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Grants location to the asking origin for this request only; the false third argument
            // means the grant is not remembered.
            callback.invoke(origin, true, false);
        }

        //for Android 5.0+
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // A callback still pending from an earlier picker is answered with null, so that
            // request is closed before the new one is stored.
            if (mUploadMessage5 != null) {
                mUploadMessage5.onReceiveValue(null);
                mUploadMessage5 = null;
            }
            mUploadMessage5 = filePathCallback;
            // createIntent builds the picker intent from the input element's accepted types and
            // its multiple-selection setting.
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
            } catch (ActivityNotFoundException e) {
                // Clears the stored callback and returns false to tell WebView that no picker was
                // shown.
                mUploadMessage5 = null;
                return false;
            }
            return true;
        }
    }

    /**
     * Delivers picker results to the callback stored for the matching request code, then clears
     * that callback so a later picker starts fresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessage5)
                return;
            // parseResult gives null when the user cancels, or an array of the chosen Uris; null
            // tells the page that nothing was picked.
            mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mUploadMessage5 = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(Constants.DBG){
            Log.d(TAG,"onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A new bundle on each pause keeps only the latest state.
        mWebViewBundle = new Bundle();
        mWebView.saveState(mWebViewBundle);

        if(Constants.DBG){
            Log.d(TAG,"onPause");
        }
    }
}
