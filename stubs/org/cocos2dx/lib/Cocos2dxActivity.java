// Plain stand-in for the cocos2d-x engine's activity, which no registry serves.
// It holds only what this project calls; with no GL thread here, a GL task runs at once.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public void runOnGLThread(final Runnable pRunnable) {
		pRunnable.run();
	}
}
