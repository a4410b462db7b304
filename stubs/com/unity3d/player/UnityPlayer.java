// Stand-in for Unity's player (see README, "Stand-ins").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player (a host program, not rebuilt here): the current activity and the
 * message channel to the game's C# side. Each message is logged and kept in order, so the example
 * and the tests can read what the game received.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Each entry is {receiver, method, message}.
     */
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Unlike Unity, which calls the named method on a GameObject, this stub only logs and records
     * the message.
     */
    public static void UnitySendMessage(String receiver, String method, String message) {
        Log.i("UnityPlayer", receiver + "." + method + "(" + message + ")");
        synchronized (messages) {
            messages.add(new String[]{receiver, method, message});
        }
    }
}
