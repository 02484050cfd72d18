// Stand-in for the Reyun tracking SDK's attribution callback (the tracking service is not rebuilt here).
package com.reyun.tracking.utils;

public interface IAttributionQueryListener {
    void onComplete(int code, String result);
}
