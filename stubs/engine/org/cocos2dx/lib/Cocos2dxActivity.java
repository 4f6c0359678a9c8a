/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which is not part of this project:
 * a plain Activity, so that the game's AppActivity can start without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Unlike the Cocos2d-x class, this sets up no engine view in onCreate.
 */
public class Cocos2dxActivity extends Activity {
}
