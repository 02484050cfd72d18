// Stand-in for the CrashSight platform layer (not rebuilt here): the activity it works in is
// the engine's current activity, as with the Unity plug-in.
package com.uqm.crashsight.core.api;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class CrashSightPlatform {

    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
}
