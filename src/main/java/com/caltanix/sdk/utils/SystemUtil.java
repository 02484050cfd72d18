package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * Facts about the system around the game, and the in-app web page dialog.
 */
public class SystemUtil {

    /** Shows the page in a dialog over the activity; back closes it. */
    public static void showWebViewDialog(Activity activity, String url) {
        WebView webView = new WebView(activity);
        // Keeps link navigation inside this view instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }

    public static boolean isAppInstall(String packageName) {
        try {
            ContextConstantUtils.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) ContextConstantUtils.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The time now, in ms since the epoch, as the SDK stamps its events. */
    public static long getAppLiveTime() {
        // Wall-clock time, so it jumps when the device clock is changed.
        return System.currentTimeMillis();
    }

    /** When the game was first installed, in ms since the epoch; 0 when it cannot be read. */
    public static long getFirstInstallTime(Context context) {
        try {
            // Asks about the game's own package, so flags 0 are enough.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The application's manifest meta-data of that name, or null. */
    public static String getMetaData(String key) {
        try {
            Context context = ContextConstantUtils.getApplication();
            // Without GET_META_DATA, metaData would stay null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // getString gives null for a missing key, and also for a value that is not a string,
            // such as a numeric meta-data value.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
