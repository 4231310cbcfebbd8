/*
 * Runs one POST request on a background thread and reports through a Handler using the MSG_*
 * codes. onPreExecute posts MSG_TASK_START. doInBackground checks connectivity, then calls
 * HttpManager.performPost and posts MSG_TASK_FINISHED with the response in the message Bundle
 * under KEY_HTTP_RESPONSE_PARCELABLE. Without a network it posts MSG_INTERNET_NOT_AVAILABLE
 * instead. Results reach callers only through these messages, since onPostExecute does nothing.
 */
package com.quarolio.client.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class HttpConnectionTask extends AsyncTask<Void, Void, HttpResponse> {
    public static final int MSG_TASK_START = 1;
    public static final int MSG_TASK_PROCESSING= 2;
    public static final int MSG_TASK_FINISHED = 3;
    public static final int MSG_INTERNET_NOT_AVAILABLE = 4;

    public static final String KEY_HTTP_RESPONSE_PARCELABLE = "httpResponseParcelable";

    private static final String TAG = "HttpConnectionTask";

    private Handler mHandler = null;
    /**
     * Held weakly so a running request does not keep a finished activity alive. If the context has
     * been collected, no request is made and no further message is sent.
     */
    private WeakReference<Context> mWeakContext = null;

    private String mUrl = null;
    private HashMap<String, String> mParameterMap = null;
    private boolean mIsInternetAvailable;
    

    public HttpConnectionTask(Context context, Handler handler, String url, HashMap<String, String> parameterMap) {
        mWeakContext = new WeakReference<Context>(context);
        mHandler = handler;
        mUrl = url;
        mParameterMap = parameterMap;
        mIsInternetAvailable = true;
    }

    /**
     * Executed before doInBackground
     */
    protected void onPreExecute() {
        sendMessage(MSG_TASK_START);
    }

    /**
     * Executed after onPreExecute. Performs the POST request.
     */
    protected HttpResponse doInBackground(Void... params) {
        HttpResponse httpResponse = null;

        Context context = mWeakContext.get();
        if (context != null) {
            boolean isGoodToGoInternet = isConnected();

            if (isGoodToGoInternet) {
                
                HttpManager httpManager = new HttpManager();
                httpResponse = httpManager.performPost(mUrl, mParameterMap);

                // Sent from the background thread; the Handler delivers it on the thread of its
                // own Looper.
                sendMessage(MSG_TASK_FINISHED, httpResponse);

            } else {
                // The Bundle still carries the key, with a null value, so receivers must check for
                // null before using the response.
                sendMessage(MSG_INTERNET_NOT_AVAILABLE, null);
            }
        }

        return httpResponse;
    }

    /**
     * Executed after doInBackground
     */
    protected void onPostExecute(HttpResponse parameter) {

    }
    
	private void sendMessage(int what, HttpResponse parameter) {
		// With no Handler the task still runs, but nothing is reported.
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = what;
			Bundle data = new Bundle();

			data.putParcelable(KEY_HTTP_RESPONSE_PARCELABLE, parameter);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

	private void sendMessage(int what) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = what;
			mHandler.sendMessage(msg);
		}
	}

    
    private boolean isConnected() {

        if (mWeakContext.get() != null) {
            // getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission and returns null
            // when there is no default network, which counts as offline.
            ConnectivityManager connectivityManager = (ConnectivityManager)mWeakContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                return true;
            }
        }
        
        return false;
    }
    
}
