/*
 * Stand-in for Unity's UnityPlayer, the host that loads this plug-in; Unity is not rebuilt here.
 * It holds only the field the plug-ins read: the game's activity, which the host sets. The plug-in's
 * jar leaves this class out, since Unity brings its own.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
