// Stand-in for the Unity engine's UnityPlayerActivity (the engine itself is not part of this
// project): an activity that shows the engine's player view and keeps it in mUnityPlayer.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unity's UnityPlayerActivity also passes pause, resume and window focus to the player; this one
 * passes only create and destroy.
 */
public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
