/*
 * Keeps one registration per module name and runs every check on one background thread, so checks
 * run one after another in the order submitted. A check tries the module's domains in list order
 * and stops at the first that returns any HTTP response. It then posts the result to the main
 * looper. Registering a module again replaces its entry and starts a new check.
 */
package com.caltanix.sdk.domain;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds, for each module, the first of its domains that answers over HTTP (any status), off the
 * main thread, and tells the module on the main thread.
 */
public class CGDomainConnectivityChecker {

    private static final String LOG_TAG = CGDomainConnectivityChecker.class.getSimpleName();
    /**
     * Applied to both connect and read, so a silent domain can hold the single worker for about
     * two of these waits before the next domain is tried.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();

    /**
     * Every access synchronizes on the map itself. Checks receive the info object directly and
     * never read the map.
     */
    private final Map<String, CGDomainConnectivityInfo> infos = new HashMap<String, CGDomainConnectivityInfo>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static CGDomainConnectivityChecker getInstance() {
        return instance;
    }

    public void registerDomainConnectivityInfo(CGDomainConnectivityInfo info) {
        synchronized (infos) {
            infos.put(info.module, info);
        }
        // Runs outside the lock; the check only queues work on the executor.
        check(info);
    }

    /** Checks again the domains registered under this module; nothing happens for an unknown one. */
    public void retryCheckModuleDomain(String module) {
        CGDomainConnectivityInfo info;
        synchronized (infos) {
            info = infos.get(module);
        }
        if (info != null) {
            check(info);
        }
    }

    private void check(final CGDomainConnectivityInfo info) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when the list is empty or no domain answers, which becomes
                // FailToConnectInternet.
                String found = null;
                for (String domain : info.domains) {
                    if (answers(domain)) {
                        found = domain;
                        break;
                    }
                }
                // Copied to a final local so the main-thread Runnable can read it.
                final String successDomain = found;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs on the main thread with either a null error and the
                        // domain, or FailToConnectInternet and null.
                        info.callback.domainConnectivityCheckCallback(
                                successDomain == null ? CGError.FailToConnectInternet : null, successDomain, info.module);
                    }
                });
            }
        });
    }

    private static boolean answers(String domain) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(domain).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status, including error codes, counts as an answer. Only an exception, such as a
            // malformed URL, a timeout or no connection, makes the domain fail.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, domain + " does not answer: " + e);
            return false;
        }
    }
}
