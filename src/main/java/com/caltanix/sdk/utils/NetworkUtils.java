/*
 * Builds one Volley request queue on the first add, with a disk cache in a "volley" folder of the
 * application's cache directory and an HttpURLConnection stack, and hands every request to it. The
 * first add reads the application from ContextConstantUtils, so it must be set by then.
 */
package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.caltanix.sdk.ContextConstantUtils;

import java.io.File;

/**
 * The SDK's one Volley request queue.
 */
public class NetworkUtils {

    /**
     * Null until the first add; add holds the class lock, so two threads never build two queues.
     */
    private static RequestQueue requestQueue;

    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            File cacheDir = new File(ContextConstantUtils.getApplication().getCacheDir(), "volley");
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            // Without start the queue accepts requests but never dispatches them.
            requestQueue.start();
        }
        requestQueue.add(request);
    }
}
