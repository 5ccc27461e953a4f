/*
 * Stand-in for the Unity engine's UnityPlayerActivity, which is not rebuilt here: a plain Activity
 * for GooglepayActivity to extend. The real one runs the game.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
