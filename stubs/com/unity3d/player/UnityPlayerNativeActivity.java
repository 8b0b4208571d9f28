package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity: the engine is not rebuilt, so this is a plain activity
 * that the project's launcher activity can extend and run.
 */
public class UnityPlayerNativeActivity extends Activity
{
}
