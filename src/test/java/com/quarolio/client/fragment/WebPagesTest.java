/*
 * Works the app's WebView pages through Robolectric's ShadowWebView, calling the listeners and
 * clients that the fragments installed, the way the WebView itself would. The wallet export runs
 * in this order. The keystore page loads, and a blob download makes the app load a javascript: URL
 * that reads the blob. The script's result comes back through the interface registered as Android,
 * and the app writes MyWallet.json to Downloads and posts a notification. The other tests check
 * three things: links that no app can open are consumed, geolocation is granted only to the
 * wallet's origin, and Back in the forum goes back inside the page.
 */
package com.quarolio.client.fragment;

import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.common.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The web pages: the wallet (drawer → wallet home → keystore) with its export, and the forum tile. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private AppTestSupport app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        activity = app.startMainActivity();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void walletKeystoreExportWritesMyWalletJsonAndNotifies() throws Exception {
        click(activity, R.id.wallet);
        click(activity, R.id.keystore_btn);
        WalletFragment wallet = (WalletFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_wallet");
        ShadowWebView web = shadowOf((WebView) wallet.getView().findViewById(R.id.webview));
        // The app passes its URL through Utility.updateUrlLanguage, so the expectation applies the
        // same rewrite.
        assertEquals(Utility.updateUrlLanguage("https://www.exchange.example/wallet_k/index/mainnet"), web.getLastLoadedUrl());

        // the page offers the keystore as a blob download: the app asks the page for its data
        web.getDownloadListener().onDownloadStart("blob:https://www.exchange.example/7d1f", "UA", "", "text/plain", 40);
        // A blob URL only resolves inside the page. The app therefore answers by loading a script
        // that converts the blob and calls back into the bridge with base64 data.
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(web.getLastLoadedUrl().contains("Android.getBase64FromBlobData(base64data)"));

        // the page's script hands the blob back to the bridge it was given as "Android"
        String keystore = "{\"version\":3,\"id\":\"wallet-1\",\"crypto\":{\"cipher\":\"aes-128-ctr\"}}";
        JavaScriptInterface bridge = (JavaScriptInterface) web.getJavascriptInterface("Android");
        // The bridge receives a data URL. The file it writes must hold the decoded bytes, without
        // the data:...;base64, prefix.
        bridge.getBase64FromBlobData("data:text/plain;base64,"
                + Base64.encodeToString(keystore.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MyWallet.json");
        assertEquals(keystore, new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The export notification is looked up under id 1, the id it was posted with.
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals(activity.getString(R.string.export_wallet_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.export_wallet_content) + " MyWallet.json",
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void linkNoAppOpensLeavesThePageAndOnlyTheWalletSiteGetsLocation() {
        // With checkActivities on, startActivity throws when no activity resolves the intent. A
        // true return from shouldOverrideUrlLoading shows the page stays put instead of trying to
        // load the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, R.id.business_platform);
        WebView platform = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(platform).getWebViewClient().shouldOverrideUrlLoading(platform, "mailto:help@portal-service.example"));

        click(activity, R.id.wallet);
        click(activity, R.id.keystore_btn);
        WebView wallet = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(wallet).getWebViewClient().shouldOverrideUrlLoading(wallet, "mailto:help@exchange.example"));

        List<String> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(wallet).getWebChromeClient();
        // Each callback records the origin and the decision. The wallet's origin must be allowed
        // and any other origin denied.
        chrome.onGeolocationPermissionsShowPrompt("https://www.exchange.example/", (origin, allow, retain) -> answers.add(origin + " " + allow));
        chrome.onGeolocationPermissionsShowPrompt("https://maps.other.example/", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(Arrays.asList("https://www.exchange.example/ true", "https://maps.other.example/ false"), answers);
    }

    @Test
    public void forumTileLoadsForumAndBackGoesBackInPage() {
        click(activity, R.id.ioexforum_btn);
        ForumFragment forum = (ForumFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_forum");
        WebView webView = forum.getView().findViewById(R.id.forum_webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals(Utility.updateUrlLanguage(Constants.URL_FORUM), web.getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:help@forum.example"));

        // Once the shadow reports that it can go back, Back must go to the WebView's history: one
        // goBack call, with the forum fragment still visible.
        web.setCanGoBack(true);
        activity.onBackPressed();
        settle();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(forum.isVisible());
    }
}
