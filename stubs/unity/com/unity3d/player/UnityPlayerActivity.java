// Stand-in for the Unity engine's activity (host, not rebuilt).
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity: a plain launcher activity on which the game's screen
 * would run.
 */
public class UnityPlayerActivity extends Activity {
}
