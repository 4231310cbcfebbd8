/*
 * Static helpers used across the client: hex digests of strings, permission and service checks,
 * file name and size formatting, keyboard control, network and device details, and QR bitmaps. The
 * class keeps one piece of state, a process-wide counter that hands out notification ids. Each
 * helper stands alone, and none needs another call first.
 */
package com.quarolio.client.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class Utility {
    /**
     * Side of the QR bitmap in pixels; the encoder is asked for a square of this size.
     */
    private static final int QR_CODE_SIZE = 512;
    /**
     * Units for getFileSize, each 1024 times the one before. TB is the largest, so sizes beyond it
     * are still shown in TB.
     */
    private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB"};
    /**
     * Starts at 0, so incrementAndGet makes the first id 1. Ids stay unique across threads until
     * the int wraps.
     */
    private static final AtomicInteger sNotificationId = new AtomicInteger();

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String encryptMD5(String text) {
        return digest("MD5", text);
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes. */
    public static String encryptSHA256(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            // Hashes the UTF-8 bytes, so the same text gives the same digest on every device,
            // whatever its default charset.
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns a signed byte such as -1 into 255, which prints as ff. %02x pads
                // to two digits, so an MD5 gives 32 characters and a SHA-256 gives 64.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and SHA-256, so only an unknown algorithm name
            // ends up here.
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted. With no permissions passed the loop is
            // skipped and the answer is true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** A throw-away token for the usage servers, which ask for one but get no login token. */
    public static String getFakeToken() {
        // Uses millisecond time, so two calls in the same millisecond return the same token.
        return encryptMD5(String.valueOf(System.currentTimeMillis()));
    }

    /** A transaction id of the given carrier id, new on every call. */
    public static String getFakeTransId(String id) {
        // nanoTime is appended to the id, so the result changes from call to call for the same id.
        return encryptMD5(id + System.nanoTime());
    }

    /** The extension of the file name in a path, without the dot; "" if it has none. */
    public static String getFilenameExtension(String path) {
        String name = getFileNameInPath(path);
        // Searches only the name part, so a dot in a folder name (a.b/c) gives "", and so does a
        // trailing dot.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileNameInPath(String path) {
        // With no slash the index is -1, so the whole path is the name; a path ending in / gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Bytes below 1024 as "n B", larger sizes in KB, MB, GB or TB with at most one decimal. */
    public static String getFileSize(long size) {
        // Negative sizes also land here and print as bytes.
        if (size < 1024) {
            return size + " B";
        }
        double value = size;
        int unit = -1;
        // Divides until the value is below 1024 or the unit is TB. 1536 becomes 1.5 with unit 0
        // (KB); 5,242,880 becomes 5 with unit 1 (MB). unit starts at -1 because any size of 1024
        // or more is divided at least once.
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // US symbols keep the decimal point a dot in every locale, and 0.# drops a zero decimal,
        // giving 1.5 KB but 5 MB.
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + " " + SIZE_UNITS[unit];
    }

    /** Cuts the text at the last separator: "/X-Cloud/a/b" and "/" give "/X-Cloud/a". */
    public static String removeAfter(String text, String separator) {
        int index = text.lastIndexOf(separator);
        // Without the separator the text comes back unchanged.
        return index < 0 ? text : text.substring(0, index);
    }

    /** A single folder name: not blank, not "." or "..", none of \ / : * ? " < > | or control characters. */
    public static boolean isValidFileName(String name) {
        // trim makes a name of only spaces count as blank; spaces around other characters are
        // kept.
        if (name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            // Characters below 0x20 are the control characters; the string holds the forbidden
            // path characters.
            if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles rather than shows, so if the keyboard is already up this call can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static boolean isFragmentVisible(AppCompatActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is found but not added, or is hidden, counts as not visible.
        return fragment != null && fragment.isVisible();
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Walks every running service the system lists and matches on the fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null and the answer is false.
        return info != null && info.isConnected();
    }

    /** Adds the device language as the "lang" query parameter, e.g. lang=zh-TW. */
    public static String updateUrlLanguage(String url) {
        // The separator depends on whether a ? appears anywhere: a?x=1 gets &lang=, while a gets
        // ?lang=.
        return url + (url.contains("?") ? "&" : "?") + "lang=" + Locale.getDefault().toLanguageTag();
    }

    public static String getDeviceName() {
        // Checked ignoring case, so the maker is not repeated when the model name already starts
        // with it; otherwise maker and model are joined with a space.
        if (Build.MODEL.toLowerCase(Locale.US).startsWith(Build.MANUFACTURER.toLowerCase(Locale.US))) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The first IPv4 address of a network interface that is not loopback; "" if there is none. */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // A 4-byte address is IPv4. Loopback addresses are skipped, and the first
                    // match in interface order wins.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the result is the empty string, the same as when no address is found.
            e.printStackTrace();
        }
        return "";
    }

    /** The device's ANDROID_ID: the hardware serial is not readable by apps since Android 10. */
    public static String getDeviceSerialNumber(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getNotificationId() {
        return sNotificationId.incrementAndGet();
    }

    /** Asks the media scanner to index the file at the path. */
    public static void alternativeScan(String path, Context context) {
        // No MIME type and no callback are given, so the scanner works out the type and the caller
        // is not told when scanning ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra detail; only whether the package is known matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Bitmap createQRCode(String text) throws WriterException {
        // A WriterException from the encoder, for example for text too long for a QR code, goes to
        // the caller.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Fills row by row: pixel (x, y) sits at y * width + x, with set modules black and
                // all others white.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the array holds the rows back to back.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
