package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's player activity, which hosts the game: a plain Activity. */
public class UnityPlayerActivity extends Activity {
}
