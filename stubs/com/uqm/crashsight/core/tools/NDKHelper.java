// Stand-in for CrashSight's native loader (not rebuilt here): the stand-in has no native library,
// so there is nothing to load and loading succeeds.
package com.uqm.crashsight.core.tools;

public class NDKHelper {

    public static boolean loadSO() {
        return true;
    }
}
