/*
 * Bridges the Unity activity's lifecycle into SDKManager.
 */
package com.dradarex.u3dcore;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher Activity: Unity's player, handing its lifecycle to the IActivityLifecycle plugins.
 */
public class U3DActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super, so the Unity player exists before plugins see the activity.
        SDKManager.getInstance().onCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Runs before super, so plugins still get a live activity, after which SDKManager drops it
        // as current.
        SDKManager.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
