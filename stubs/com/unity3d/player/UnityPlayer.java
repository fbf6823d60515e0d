// Stand-in for the Unity engine's UnityPlayer: the engine is not part of this project. It keeps the
// two members that the Java side reaches by reflection, and logs each message instead of handing it
// to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The game's activity; UnityPlayerActivity sets it when it is created. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String parameter) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + parameter);
    }
}
