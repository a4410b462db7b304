/*
 * Game events that SDKManager forwards along with its current activity, which may be null; the
 * empty defaults let a plugin handle only the events it wants.
 */
package com.dradarex.u3dcore.interfaces;

import android.app.Activity;

public interface IGameLogic {
    default void onAgreePrivacy(Activity activity, boolean isAgree) {
    }

    default void onCreateRole(Activity activity, String userData) {
    }

    default void onChangeName(Activity activity, String userData) {
    }

    default void onPlayerLevelUp(Activity activity, String userData) {
    }

    default void onEnterGame(Activity activity, String userData) {
    }
}
