/*
 * Exports a wallet file from a WebView page to the device. getBase64StringFromBlobUrl turns a blob
 * URL into a javascript: URL. When that URL is loaded, it fetches the blob, reads it as a base64
 * data URL and hands the result to getBase64FromBlobData. The script calls this class under the
 * object name Android, so it must be registered with the WebView under that name. The callback
 * decodes the data, overwrites MyWallet.json in the public Downloads folder and, if the file
 * exists afterwards, posts a notification that opens that folder.
 */
package com.quarolio.client.fragment;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.quarolio.client.Constants;
import com.quarolio.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class JavaScriptInterface {
    private static final String TAG = "JavaScriptInterface";
    private Context mContext;

    private NotificationManager nm;

    /** Instantiate the interface and set the context */
    public JavaScriptInterface(Context c) {
        mContext = c;
    }

    /** Receives the base64 data URL of a blob from the web page and saves it */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        // Entry point for page script, which the platform calls on a WebView background thread
        // rather than the main thread. IOExceptions from the write are not caught here.
        convertBase64StringToJson(base64Data);
    }

    public static String getBase64StringFromBlobUrl(String blobUrl) {
        if (Constants.DBG) Log.d(TAG, "blobUrl:" + blobUrl);
        // Only URLs starting with blob are wrapped; any other input gives a script that just logs
        // to the console.
        if(blobUrl.startsWith("blob")){
            // The URL is embedded through toJsStringLiteral, so none of its characters can end the
            // quoted string. The base64 result comes back only on HTTP status 200.
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', "+ toJsStringLiteral(blobUrl) + ", true);" +
                    "xhr.setRequestHeader('Content-type','application/json');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blob = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blob);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            // The c < 128 test limits isLetterOrDigit to ASCII, so non-ASCII letters are escaped
            // too.
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == ':' || c == '/' || c == '.' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }

    private void convertBase64StringToJson(String base64EncodedString) throws IOException{
        String timeStamp = DateFormat.getDateTimeInstance().format(new Date());

        // The file name is fixed and the stream opens with append set to false, so each export
        // replaces the previous file.
        File dwldsPath = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/MyWallet.json");

        if (Constants.DBG) Log.d(TAG, "dwldsPath: " + dwldsPath);

        // Strips the header that readAsDataURL adds for a text/plain blob; a header for any other
        // type is left in place.
        byte[] jsonAsBytes = Base64.decode(base64EncodedString.replaceFirst("^data:text/plain;base64,", ""), Base64.DEFAULT);

        // try-with-resources closes the stream even if the write throws.
        try (FileOutputStream os = new FileOutputStream(dwldsPath, false)) {
            os.write(jsonAsBytes);
            os.flush();
        }

        // The notification is posted only when the file is present after writing.
        if (dwldsPath.exists()){
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // The content intent points at the Downloads folder itself, not at the file.
            Uri uri = Uri.parse(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath());
            Intent intent = new Intent();
            intent.setDataAndType(uri, "file/*");
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

            String notificationChannelId = "wallet_export_notification";

            // From API level O, notifications need a channel; creating it again with the same id
            // does not add a second channel, and importance comes from the channel. Earlier levels
            // take priority and sound from the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = mContext.getString(R.string.notification_upload_channel_name);
                NotificationChannel channel = new NotificationChannel(
                        notificationChannelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH
                );
                notificationManager.createNotificationChannel(channel);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(mContext.getString(R.string.export_wallet_title))
                        .setContentText(mContext.getString(R.string.export_wallet_content) + " MyWallet.json")
                        .setSubText(mContext.getString(R.string.download_complete))
                        .setChannelId(notificationChannelId)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                // Fixed id 1, so a later export replaces this notification instead of adding
                // another.
                notificationManager.notify(1, builder.build());
            } else {
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(mContext, notificationChannelId)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(mContext.getString(R.string.export_wallet_title))
                                .setContentText(mContext.getString(R.string.export_wallet_content) + " MyWallet.json")
                                .setSubText(mContext.getString(R.string.download_complete))
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(pendingIntent)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setAutoCancel(true);

                notificationManager.notify(1, builder.build());
            }
        }
    }
}
