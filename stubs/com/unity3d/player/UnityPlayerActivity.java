// Stand-in for Unity's player (see README, "Stand-ins").
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's player activity: a plain Activity that, like Unity's, makes itself
 * UnityPlayer.currentActivity in onCreate.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
